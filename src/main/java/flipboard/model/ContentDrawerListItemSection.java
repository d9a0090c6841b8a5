/*
 * Abstract drawer item for sections that keeps service, unread count, verification and image data
 * in fields and serves them through the base-class getters, falling back to the base behaviour
 * when the title suffix or image URL is null.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public String service;
    public String sectionTitle;
    public String remoteid;
    public int unreadCount;
    public String imageURL;
    public String titleSuffix;
    public boolean enumerated;
    public boolean verified;
    /**
     * Mapped to the JSON name private, which Java cannot use as an identifier.
     */
    @SerializedName("private") public boolean _private;

    @Override
    public String getTitleSuffix() {
        if (titleSuffix == null) {
            return super.getTitleSuffix();
        }
        return titleSuffix;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String getIcon() {
        if (imageURL == null) {
            return super.getIcon();
        }
        return imageURL;
    }

}
