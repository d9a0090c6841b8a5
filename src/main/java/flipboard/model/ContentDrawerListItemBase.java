package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * A row of the content drawer: a section, a service folder or a guide switch.
 */
public abstract class ContentDrawerListItemBase extends BaseModel {
    public String title;
    public String description;
    public String icon;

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
