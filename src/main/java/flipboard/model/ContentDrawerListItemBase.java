package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * A row of the content drawer: a section, a service folder or a guide switch.
 */
public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    /** Whether the row shows its icon clipped to a circle, as for an avatar. */
    public boolean clipRound;

    public String getTitleSuffix() {
        return null;
    }

    public String getService() {
        return null;
    }

    public boolean isVerified() {
        return false;
    }

    public int getUnreadCount() {
        return 0;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return title;
    }

    public boolean isFolder() {
        return false;
    }

    public abstract int getItemType();
}
