package flipboard.model;

import flipboard.iterators.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a service's list of sections: a "feed" to open, or a "folder" holding its children or
 * named by the page key that loads them.
 */
public class SectionListItem extends ContentDrawerListItemSection {
    public String type;
    public String pageKey;
    public List<SectionListItem> children;

    public String getTitle() {
        return title;
    }

    public List<ContentDrawerListItem> getChildren() {
        return children == null ? new ArrayList<ContentDrawerListItem>() : new ArrayList<ContentDrawerListItem>(children);
    }

    @Override
    public boolean isFolder() {
        return "folder".equals(type);
    }

    @Override
    public int getItemType() {
        return 1;
    }

    /** The row as JSON, which a folder's screen reads back. */
    @Override
    public String toString() {
        return Json.toJson(this);
    }
}
