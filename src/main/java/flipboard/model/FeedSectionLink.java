/*
 * Describes a link to another section, such as an author, magazine, topic or profile, identified
 * by a type string and a remoteid. The isType checks compare case-sensitively, while equals and
 * hashCode ignore case, so two links differing only in case are equal and hash alike.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.iterators.BaseModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FeedSectionLink extends BaseModel {
    public static final String LINK_TYPE_FEATURE = "feature";

    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_MORE_STORIES_USER = "moreStoriesUser";
    public static final String TYPE_SUBSECTION = "subsection";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_TEXT_LINK = "textLink";
    public static final String TYPE_COMMUNITY = "community";
    public static final String TYPE_BOARD = "board";

    /**
     * Source-only marker for String parameters meant to hold one of the TYPE_ constants; it has no
     * members and is not checked at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public String title;
    public String type;
    public String remoteid;
    public String topicTag;
    public String feedType;
    public String sourceURL;
    public String service;
    public String userID;
    public String subhead;
    public String shortSummary;
    public int[] referringTextLoc;
    public String referringText;

    public Image image;
    public String imageURL;

    public String description;
    public String linkType;
    public String username;
    public String verifiedType;
    public boolean isFollowingAuthor;
    @SerializedName("private") public boolean _private;
    public boolean canAddToFlipboard = true;
    /**
     * Transient, so this display state is left out by default serialization.
     */
    public transient int linkColor;
    public transient boolean bold; // whether this link is meant to be styled bold or not

    public boolean isType(@Type String type) {
        // A null type never matches, and the match is exact: "Author" does not pass
        // isType(TYPE_AUTHOR) even though equals would ignore the case.
        return this.type != null && this.type.equals(type);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    public String getImage() {
        // A direct imageURL wins over the wrapped Image; null when neither is set.
        if (imageURL != null) {
            return imageURL;
        }
        if (image != null) {
            return image.getImage();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FeedSectionLink)) {
            return false;
        }

        FeedSectionLink feedSectionLink = (FeedSectionLink) obj;
        // Both ids must be present on this link; a link with a null type or remoteid equals only
        // itself, through the identity check above.
        return type != null &&
                remoteid != null &&
                type.equalsIgnoreCase(feedSectionLink.type) &&
                remoteid.equalsIgnoreCase(feedSectionLink.remoteid);
    }

    /**
     * Matches equals(): type and remoteid hashed ignoring case, or the identity hash when either
     * is null.
     */
    @Override
    public int hashCode() {
        if (type == null || remoteid == null) {
            return super.hashCode();
        }
        int hash = 0;
        // The '/' keeps type and remoteid apart, and folding each char upper then lower mirrors
        // equalsIgnoreCase, so "Magazine/AB" and "magazine/ab" hash the same.
        for (char c : (type + '/' + remoteid).toCharArray()) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
        }
        return hash;
    }
}
