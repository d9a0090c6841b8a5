/*
 * Model of one activity entry of an item, with its author's details and section links.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.iterators.BaseModel;

/**
 * One like, share or comment of an item.
 */
public class Commentary extends BaseModel {
    public String service;
    public String text;
    public String type;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    /**
     * Starts as an empty list rather than null when the object is made with new.
     */
    public List<FeedSectionLink> sectionLinks = new ArrayList<>();
}
