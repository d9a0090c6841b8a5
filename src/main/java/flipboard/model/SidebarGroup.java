package flipboard.model;

import java.util.List;

import flipboard.iterators.BaseModel;

/**
 * A titled group of items shown beside a section's feed.
 */
public class SidebarGroup extends BaseModel {
    public String title;
    public String usageType;
    public List<FeedItem> items;

    /** A group of magazines. */
    public boolean isMagazineUsageType() {
        return "magazines".equals(usageType);
    }
}
