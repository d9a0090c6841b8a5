/*
 * Plain data holder for a feed section's metadata: author, images, ids, magazine settings,
 * subsections, metrics and contributors. Only getImage adds logic, unwrapping the section image to
 * its URL.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedSection {
    public String authorUsername;
    public String description;
    public Image image;
    public Image tileImage;
    public Image brick;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public String userid;
    public String socialId;
    public String partnerId;
    /**
     * Child topics of this section, null until assigned.
     */
    public List<TopicInfo> subsections;
    public String feedType;
    public String remoteid;
    public String service;
    public String title;
    public String authorDescription;
    public String authorDisplayName;
    public String magazineTarget;
    public String campaignTarget;
    public String joinTarget;
    public String magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public boolean dynamicFeed;
    /** Which ad network units serve ads in this section. */
    public AdHints adHints;
    public String ecommerceCheckoutURL;
    public String boardId;
    public String noContentDisplayStyle;
    public boolean showLogotypeImage;
    public String verifiedType;
    public Note reason;
    /**
     * Stored under the name private, a Java keyword, through Gson's SerializedName.
     */
    @SerializedName("private") public boolean _private;
    /**
     * Starts true while the other flags here start false, so it stays on until assigned false.
     */
    public boolean canAddToFlipboard = true;
    public String type;
    public Author author;
    public String contentService;
    public AdHints adhints;
    public Image authorImage;
    public boolean isMember = false;
    public boolean isBlockingAuthor;
    public boolean enumerated;
    public TopicInfo rootTopic;
    public Image topicImage;
    public FeedSectionLink profileSectionLink;
    public List<Metric> metrics;
    public FeedItem metaItem;
    /** A magazine's contributors, as the feed's metadata lists them. */
    public List<Commentary> contributors;

    public boolean isDynamicFeed() {
        return dynamicFeed;
    }

    public void setDynamicFeed(boolean dynamicFeed) {
        this.dynamicFeed = dynamicFeed;
    }

    public String getImage() {
        // A section without an image yields null instead of failing; otherwise the URL comes from
        // Image.getImage().
        return image != null ? image.getImage() : null;
    }
}
