package flipboard.model;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    public String subtitle;
    public String description;
    public String text;
    public String excerptText;
    public String sourceURL;
    public String sourceAMPURL;
    public String sourceDomain;
    public String h264URL;
    public String videoSiteURL;
    public String videoEmbedHTML;
    public String audioURL;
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
    /** A VAST video ad's video. */
    public Vast vast;
    public AdHints adhints;
    public String dfp_unit_id;
    public List<DfpAdSize> dfp_ad_sizes;
    public String callToActionText;
    public boolean canShareLink = true;
    public boolean canShare = true;
    public boolean canLike = true;
    public boolean canReply = true;
    public boolean hideCaretIcon;
    /** The ad network's own ad behind a synthetic native ad item. */
    public transient com.facebook.ads.NativeAd facebookNativeAd;
    public transient com.google.android.gms.ads.formats.m dfpUnifiedNativeAd;
    public Customizer customizer;
    public Map<String, Object> additionalUsage;
    public List<FeedItem> crossPosts;
    /** Whether the item was picked for the user rather than found by them. */
    public boolean preselected;
    /** Images and texts laid over the item's pages. */
    public List<OverlayCustomizations> overlayCustomizations;
    public CommentaryResult.Item commentary = new CommentaryResult.Item();
    /** Whether the user likes the item. */
    public boolean liked;
    /** Whether the user shared the item with a service. */
    public boolean shared;
    private transient List<CommentaryChangedObserver> commentaryObservers;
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

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public static class Customizer extends BaseModel {
        public Customizations customizations;
    }

    public static class Customizations extends BaseModel {
        public String title;
        public String text;
        public CustomizationsRenderHints itemRenderHints;
    }

    /** The remote id of the section the item comes from, as the server names it. */
    public String getSectionID() {
        return section != null ? section.remoteid : null;
    }

    public void setShared() {
        shared = true;
    }

    /** Told when the item's likes, shares or comments change. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public synchronized void addObserver(CommentaryChangedObserver observer) {
        if (commentaryObservers == null) {
            commentaryObservers = new ArrayList<>();
        }
        commentaryObservers.add(observer);
    }

    public synchronized void removeObserver(CommentaryChangedObserver observer) {
        if (commentaryObservers != null) {
            commentaryObservers.remove(observer);
        }
    }

    public void notifyCommentaryChanged() {
        List<CommentaryChangedObserver> observers;
        synchronized (this) {
            observers = commentaryObservers == null ? null : new ArrayList<>(commentaryObservers);
        }
        if (observers != null) {
            for (CommentaryChangedObserver observer : observers) {
                observer.onCommentaryChanged(this);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getService() {
        return service;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public List<FeedItem> getInlineItems() {
        return inlineItems;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    /** In seconds. */
    public long getDateCreated() {
        return dateCreated;
    }

    public boolean canLike(ConfigService service) {
        return canLike && service.supportsLike;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean getCanShareLink() {
        return canShareLink;
    }

    /** Whether the item has likes, shares or comments. */
    public boolean hasAnyActivity() {
        return commentary.commentCount > 0 || !commentary.commentary.isEmpty();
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

    public boolean isNativeAd() {
        return "native-ad".equals(type);
    }

    public boolean isNativeAdx() {
        return "native-adx".equals(type);
    }

    public boolean isMraidAd() {
        return "mraid".equals(type);
    }

    public boolean isMraidAdx() {
        return "mraid-adx".equals(type);
    }

    public boolean isDfpRedirect() {
        return "dfp-redirect".equals(type);
    }

    /** A VAST video ad. */
    public boolean isVideoAd() {
        return isVideo() && vast != null;
    }

    public boolean isStoryBoard() {
        return "storyboard".equals(type);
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

    public void setStrippedExcerptText(String text) {
        excerptText = text;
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
     * The title as plain text, its markup dropped.
     */
    public String getStrippedTitle() {
        return title == null ? null : Html.fromHtml(title).toString().trim();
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
