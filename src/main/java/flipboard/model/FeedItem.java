package flipboard.model;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.iterators.BaseModel;
import flipboard.service.FLAdManager;

/**
 * An item of a feed as the server sends it: an article, image, video, status, album, group of
 * items, or a link to a section.
 */
public class FeedItem extends BaseModel {
    public String id;
    public String type;
    public String remoteid;
    public String feedType;
    public String service;
    public String userid;
    public String contentService;
    public String contentType;
    public String partnerID;
    public String articlePartnerID;
    public long dateCreated;
    public String contentQuality;
    public boolean canSaveImage = true;
    public String language;
    public String plainText;
    public List<TopicInfo> relatedTopics = new ArrayList<>();
    public transient FLAdManager.AdHolder adHolder;

    public String title;
    public String description;
    public String text;
    public String excerptText;
    public String sourceURL;
    public String sourceAMPURL;
    public String sourceDomain;
    public String h264URL;
    public String videoSiteURL;
    public String videoEmbedHTML;
    public String captionText;

    public Image posterImage;
    public Image inlineImage;
    public Image image;
    public Image authorImage;

    public FeedSectionLink detailSectionLink;
    public FeedSectionLink authorSectionLink;
    public List<FeedSectionLink> sectionLinks;
    public String authorDisplayName;
    public String authorUsername;

    public List<FeedItem> items;
    public List<FeedItem> inlineItems;
    public List<FeedItem> similarItems;
    public List<FeedItem> referredByItems;
    public FeedItem refersTo;
    public FeedItem originalFlip;

    public FeedSection section;
    public Ad flintAd;
    public String clickValue;
    public List<String> clickTrackingUrls;
    public AdMetricValues adMetricValues;
    public Customizer customizer;
    public Map<String, Object> additionalUsage;
    public List<FeedItem> crossPosts;
    /** Whether the item was picked for the user rather than found by them. */
    public boolean preselected;
    /** Images and texts laid over the item's pages. */
    public List<OverlayCustomizations> overlayCustomizations;
    public CommentaryResult.Item commentary = new CommentaryResult.Item();
    private transient long activityExpiresAt;
    /** The magazine page (flipmag) that shows the article in the app, if there is one. */
    public String sourceMagazineURL;
    /** An RSS item's text, the base of its links, its style classes and its feed's title. */
    public String rssText;
    public String rssBaseURL;
    public String rssCustomClasses;
    public String feedTitle;
    /** The section whose items are related stories for this one. */
    public FeedSectionLink moreStoriesSectionLink;
    /** Whether reading the item counts against its service's allowance of free articles. */
    public boolean meteringEnabled;
    /** Whether the item keeps a read state, and whether the user has read it. */
    public boolean canRead;
    public transient boolean read;
    public boolean canReply;

    /** Told when the item's likes, shares or comments change. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    private final transient List<CommentaryChangedObserver> observers = new CopyOnWriteArrayList<>();

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public void addObserver(CommentaryChangedObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        observers.remove(observer);
    }

    private void notifyCommentaryChanged() {
        for (CommentaryChangedObserver observer : observers) {
            observer.onCommentaryChanged(this);
        }
    }

    public static class Customizer extends BaseModel {
        public Customizations customizations;
    }

    public static class Customizations extends BaseModel {
        public String title;
        public String text;
        public CustomizationsRenderHints itemRenderHints;
    }

    public String getItemActivityId() {
        return id;
    }

    /**
     * Items have likes, shares and comments; groups and section links don't.
     */
    public boolean canFetchActivity() {
        return id != null && !isGroup() && !isSection();
    }

    public boolean shouldFetchActivity(long now) {
        return now >= activityExpiresAt;
    }

    /**
     * The activity fetched for this item, fresh until expiresAt.
     */
    public void setActivity(CommentaryResult.Item activity, long expiresAt) {
        commentary = activity;
        activityExpiresAt = expiresAt;
        notifyCommentaryChanged();
    }

    public void setNewCommentary(CommentaryResult.Item newCommentary) {
        commentary = newCommentary;
        notifyCommentaryChanged();
    }

    public boolean isPost() {
        return "post".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    /** An item shown over several pages, each with its own overlays. */
    public boolean isMultiPage() {
        return "multipage".equals(type);
    }

    public boolean isAlbum() {
        return "album".equals(type);
    }

    public boolean isGoogleReaderItem() {
        return "googlereader".equals(service);
    }

    /** Whether the item reached the feed through a social service rather than the app itself. */
    public boolean hasSocialContext() {
        return service != null && !"flipboard".equals(service);
    }

    public boolean isVideoAd() {
        return "video-ad".equals(type);
    }

    public boolean isMraidAdxFullBleed() {
        return "mraid-adx".equals(type);
    }

    public boolean isGroup() {
        return "group".equals(type);
    }

    public boolean isSection() {
        return "section".equals(type);
    }

    public boolean isFlipmagItem() {
        return "flipmag".equals(contentType);
    }

    public boolean isRssItem() {
        return "rss".equals(contentType);
    }

    /**
     * The first of the item's section links that is a topic, or null.
     */
    public FeedSectionLink getTopicSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isTopic()) {
                    return link;
                }
            }
        }
        return null;
    }

    public boolean isAMP() {
        return getSourceAMPURL() != null;
    }

    /**
     * The item's own image, else its inline image, else its video's poster.
     */
    public Image getAvailableImage() {
        return image != null ? image : inlineImage != null ? inlineImage : posterImage;
    }

    public String getSourceAMPURL() {
        return sourceAMPURL;
    }

    /**
     * The excerpt as plain text, its markup dropped.
     */
    public String getStrippedExcerptText() {
        return excerptText == null ? null : Html.fromHtml(excerptText).toString().trim();
    }

    /**
     * The item this one stands for: what it refers to, or itself.
     */
    public FeedItem getPrimaryItem() {
        return refersTo != null ? refersTo : this;
    }

    /**
     * The end of the chain of items that refer to another.
     */
    public FeedItem findOriginal() {
        FeedItem item = this;
        while (item.refersTo != null) {
            item = item.refersTo;
        }
        return item;
    }

    /**
     * The first inline video that plays in the app: an h264 file or a YouTube video.
     */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (inline.isVideo() && (inline.h264URL != null || "youtube.com".equals(inline.sourceDomain))) {
                    return inline;
                }
            }
        }
        return null;
    }

    /**
     * The server's usage properties of this item, or of the item it refers to.
     */
    public Map<String, Object> findAdditionalUsage() {
        for (FeedItem item = this; item != null; item = item.refersTo) {
            if (item.additionalUsage != null) {
                return item.additionalUsage;
            }
        }
        return null;
    }
}
