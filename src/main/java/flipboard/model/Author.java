package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * The author of a magazine or section.
 */
public class Author extends BaseModel {
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public FeedSectionLink authorSectionLink;
}
