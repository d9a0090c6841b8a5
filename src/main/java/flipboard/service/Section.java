package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.FeedSectionLink;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.toolbox.events.EventBus;

/**
 * A section the user can open: its entry in the table of contents (info), what the server says
 * of it (meta), and its items.
 */
public class Section {
    public static final String TYPE_MAGAZINE = "magazine";

    private final TocSection info;
    private final FeedSection meta = new FeedSection();

    /**
     * What happens to the section's items while its feed loads.
     */
    public abstract static class ItemEvent {
        public static final class LoadStarted extends ItemEvent {
            public final boolean isLoadMore;

            public LoadStarted(boolean isLoadMore) {
                this.isLoadMore = isLoadMore;
            }
        }

        public static final class ItemAdded extends ItemEvent {
            public final FeedItem item;

            public ItemAdded(FeedItem item) {
                this.item = item;
            }
        }

        public static final class ItemsLoaded extends ItemEvent {}

        public static final class LoadFinished extends ItemEvent {}

        public static final class LoadFailed extends ItemEvent {
            public final Throwable error;

            public LoadFailed(Throwable error) {
                this.error = error;
            }
        }
    }

    public final EventBus<ItemEvent> itemEventBus = new EventBus<>();
    /** The key of the next page of the feed; null before the first load. */
    public String pageKey;
    public boolean endOfFeed;
    public boolean isLoading;

    public String id;
    public boolean isFavorite;
    public List<FeedItem> items = new ArrayList<>();
    public List<SidebarGroup> sidebarGroups = new ArrayList<>();

    public int referringAdId;
    public String referringAdType;
    public String referringSectionId;
    public int adImpressionID;
    public String adFiller;
    public String parentSectionId;

    public Section(TocSection info) {
        this.info = info;
        this.id = info.remoteid;
        meta.remoteid = id;
    }

    public TocSection getInfo() {
        return info;
    }

    public TocSection getSectionInfo() {
        return info;
    }

    public FeedSection getMeta() {
        return meta;
    }

    public FeedSection meta() {
        return meta;
    }

    public FeedSection getFeed() {
        return meta;
    }

    public FeedSection getSectionMeta() {
        return meta;
    }

    public FeedSection sectionMeta() {
        return meta;
    }

    public FeedItem findItemById(String itemId) {
        for (FeedItem item : items) {
            if (item.id != null && item.id.equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    public void addItems(List<FeedItem> newItems) {
        items.addAll(newItems);
    }

    public String getFeedTitle() {
        return info.title != null ? info.title : meta.title;
    }

    public boolean isMagazine() {
        return TYPE_MAGAZINE.equals(info.feedType);
    }

    public boolean matchesId(String sectionId) {
        return sectionId != null && (sectionId.equals(id) || sectionId.equals(info.remoteid));
    }

    public boolean isSameSection(Section other) {
        return other != null && matchesId(other.id);
    }

    /** When the feed last finished loading from the server; 0 before it has. */
    public long lastUpdateTime;

    /** Whether the section editor sheet has been shown for this section. */
    public boolean sectionEditorShown;

    /** Sections to suggest following beside this one's feed. */
    public List<FollowDiscoveryItem> followDiscoveryItems = new ArrayList<>();

    /** A section suggested to follow. */
    public static class FollowDiscoveryItem {
        public final FeedSectionLink link;

        public FollowDiscoveryItem(FeedSectionLink link) {
            this.link = link;
        }
    }

    public long lastUpdateTime() {
        return lastUpdateTime;
    }

    /** Whether the section still needs its feed from the server: it has never loaded. */
    public boolean needsFlapSync() {
        return lastUpdateTime == 0;
    }

    public String contentService() {
        return meta.contentService != null ? meta.contentService : info.service;
    }

    /**
     * The item density the user chose over the section's own, if any.
     */
    public String itemDensityOverride() {
        return FlipboardManager.instance().getSharedPreferences().getString("item_density_override", null);
    }
}
