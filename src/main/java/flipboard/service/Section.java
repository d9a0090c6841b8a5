package flipboard.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.io.FavoritesRepository;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ContentDrawerListItemSection;
import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.NglFeedConfig;
import flipboard.model.Metric;
import flipboard.model.FeedSectionLink;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.model.ValidItem;
import flipboard.toolbox.Observer;
import flipboard.toolbox.events.EventBus;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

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

    /** What observers hear of the feed's loads: one started (value true), or one ended. */
    public enum Message { IN_PROGRESS, END_UPDATE }

    private final List<Observer<Section, Message, Object>> observers = new CopyOnWriteArrayList<>();
    private boolean observersFed;

    /** Tells observer of the feed's loads, as itemEventBus tells them, until it is removed. */
    public synchronized void addObserver(Observer<Section, Message, Object> observer) {
        observers.add(observer);
        if (!observersFed) {
            observersFed = true;
            itemEventBus.observe().subscribe(event -> {
                if (event instanceof ItemEvent.LoadStarted) {
                    notifyObservers(Message.IN_PROGRESS, Boolean.TRUE);
                } else if (event instanceof ItemEvent.LoadFinished || event instanceof ItemEvent.LoadFailed) {
                    notifyObservers(Message.END_UPDATE, null);
                }
            });
        }
    }

    private void notifyObservers(Message message, Object value) {
        for (Observer<Section, Message, Object> observer : observers) {
            observer.onNotify(this, message, value);
        }
    }

    public void removeObserver(Observer<Section, Message, Object> observer) {
        observers.remove(observer);
    }

    /**
     * What the server's metadata tells of the section as its feed loads.
     */
    public abstract static class ChangeEvent {
        /** The section is a group magazine. */
        public static final class GroupMagazine extends ChangeEvent {}
    }

    public final EventBus<ChangeEvent> changeEventBus = new EventBus<>();

    /** What happens to any section, for the views that show one. */
    public abstract static class SectionEvent {
        /** What the app knows of the section changed, such as whether the user is a member. */
        public static final class Updated extends SectionEvent {
            public final Section section;

            public Updated(Section section) {
                this.section = section;
            }
        }
    }

    public static final EventBus<SectionEvent> sectionEventsBus = new EventBus<>();

    /** The screen showing the section, while one does. */
    public Activity attachedActivity;
    /** The key of the next page of the feed; null before the first load. */
    public String pageKey;
    public boolean endOfFeed;
    public boolean isLoading;
    /** How many loads of the feed have started; FeedUpdater drops the results of any but the last. */
    public int loads;

    public String id;
    public boolean isFavorite;
    /** Set on a section the app added for the user rather than the user choosing it. */
    public boolean isNew;
    /** Set once an item was taken out of the section, a magazine of the user's. */
    public boolean itemRemoved;
    public List<FeedItem> items = new ArrayList<>();
    public List<SidebarGroup> sidebarGroups = new ArrayList<>();

    public int referringAdId;
    public String referringAdType;
    public String referringSectionId;
    public int adImpressionID;
    public String adFiller;
    public String parentSectionId;
    public AdMetricValues adMetricValues;

    public Section(TocSection info) {
        this.info = info;
        this.id = info.remoteid;
        meta.remoteid = id;
    }

    public Section(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        this(tocSection(remoteId, feedType, title, service, imageUrl, isPrivate));
    }

    /** A section for a drawer or list row; a row that is a TocSection is used as is. */
    public Section(ContentDrawerListItemSection item) {
        this(item instanceof TocSection ? (TocSection) item : tocSection(item.remoteid, null, item.title, item.service, item.imageURL, item._private));
    }

    private static TocSection tocSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        TocSection info = new TocSection(remoteId);
        info.feedType = feedType;
        info.title = title;
        info.service = service;
        info.imageURL = imageUrl;
        info._private = isPrivate;
        return info;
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

    public boolean hasItems() {
        return !items.isEmpty();
    }

    /** Starts loading the feed if it has never loaded. */
    public void ensureItemsLoaded() {
        if (needsFlapSync()) {
            FeedUpdater.refreshSection(this, false);
        }
    }

    /**
     * The feed layout the config sets for this section, or null.
     */
    public NglFeedConfig getNglFeedConfig() {
        for (NglFeedConfig config : ConfigLoader.loadCurrentConfig().getNglFeedConfigs()) {
            if (config.getRemoteIds().contains(info.remoteid)) {
                return config;
            }
        }
        return null;
    }

    public String getFeedTitle() {
        return info.title != null ? info.title : meta.title;
    }

    public boolean isMagazine() {
        return TYPE_MAGAZINE.equals(info.feedType);
    }

    public Observable<ChangeEvent> getSectionChangedObservable() {
        return changeEventBus.events();
    }

    /**
     * A magazine whose contributors may invite others.
     */
    public boolean isGroupMagazine() {
        return meta.magazineContributorsCanInviteOthers;
    }

    /**
     * No longer among the user's sections.
     */
    public boolean isRemoved() {
        return FlipboardManager.instance().getUser().findSectionByRemoteId(id) == null;
    }

    public boolean hasItemsExcludingCover() {
        for (FeedItem item : items) {
            if (!ValidItem.TYPE_SECTION_COVER.equals(item.type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCuratedPackage() {
        return "package".equals(meta.feedType);
    }

    public boolean matchesId(String sectionId) {
        return sectionId != null && (sectionId.equals(id) || sectionId.equals(info.remoteid));
    }

    public boolean isSameSection(Section other) {
        return other != null && matchesId(other.id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Section && Objects.equals(getRemoteid(), ((Section) other).getRemoteid());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getRemoteid());
    }

    /** When the feed last finished loading from the server; 0 before it has. */
    public long lastUpdateTime;

    /** Whether the section editor sheet has been shown for this section. */
    public boolean sectionEditorShown;

    /** Whether the board's topic sheet chooses the suggested topics marked preselect by itself. */
    public boolean preselectTopics;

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

    public String getTitle() {
        return getFeedTitle();
    }

    public String getRemoteid() {
        return info.remoteid;
    }

    /** The section's entry as the server lists it: remoteid, description, image. */
    public TocSection getLink() {
        return info;
    }

    public String getAuthorDisplayName() {
        return meta.authorDisplayName;
    }

    /** The magazine's contributors as its feed listed them; null before the feed has. */
    public List<Commentary> getContributors() {
        return meta.contributors;
    }

    /**
     * Asks the server to take contributor off the magazine magazineTarget; on success the
     * contributor leaves the list too. callback hears the answer on the main thread.
     */
    public void removeContributor(String magazineTarget, Commentary contributor, Flap.FlapCallback<Object> callback) {
        FlipboardManager.instance().getFlapClient().getApi().removeContributor(magazineTarget, contributor.userid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.success) {
                        if (meta.contributors != null) {
                            meta.contributors.remove(contributor);
                        }
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.errormessage);
                    }
                }, error -> callback.onError(error.toString()));
    }

    /**
     * Posts message on the section, a magazine, as a commentary of commentary's type (a join
     * request joins it). callback hears the server's reply on the main thread.
     */
    public void addCommentary(String message, Commentary commentary, Flap.FlapCallback<java.util.Map<String, Object>> callback) {
        FlipboardManager.instance().getFlapClient().getApi().addCommentary(meta.magazineTarget, commentary.type, message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (Boolean.TRUE.equals(result.get("success"))) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(String.valueOf(result.get("errormessage")));
                    }
                }, error -> callback.onError(error.toString()));
    }

    /** Whether the user follows the section: it is among the user's favourites. */
    public boolean isFollowing() {
        return FavoritesRepository.INSTANCE.containsSection(this);
    }

    public String getBoardId() {
        return meta.boardId != null ? meta.boardId : info.boardId;
    }

    public boolean isBoard() {
        return getBoardId() != null || "board".equals(info.feedType);
    }

    /** A board the user made, whose sources the user may change. */
    public boolean isEditable() {
        return isBoard() && FlipboardManager.instance().getUser().userId.equals(meta.userid);
    }

    /** Whether user may edit this magazine: it is one of the user's own magazines. */
    public boolean isEditableBy(User user) {
        return meta.magazineTarget != null && user.getMagazine(meta.magazineTarget) != null;
    }

    public boolean isProfile() {
        return "profile".equals(info.feedType);
    }

    /** A list of the people who follow someone. */
    public boolean isFollowerProfile() {
        return "followers".equals(info.feedType);
    }

    /** The item that stands for the section itself, whose activity the server counts. */
    public FeedItem getMetaItem() {
        return meta.metaItem;
    }

    public FeedItem getCoverItem() {
        for (FeedItem item : items) {
            if (ValidItem.TYPE_SECTION_COVER.equals(item.type)) {
                return item;
            }
        }
        return null;
    }

    /** The groups the section's feed sent along, as loaded so far. */
    public Observable<List<SidebarGroup>> observeSidebarGroups() {
        return Observable.fromCallable(() -> sidebarGroups);
    }

    /** The section's metric of the given type, or null when the feed sent none. */
    public Observable<Metric> getMetric(String type) {
        return Observable.fromCallable(() -> {
            if (meta.metrics != null) {
                for (Metric metric : meta.metrics) {
                    if (type.equals(metric.getType())) {
                        return metric;
                    }
                }
            }
            return null;
        });
    }

    /**
     * The item density the user chose over the section's own, if any.
     */
    public String itemDensityOverride() {
        return FlipboardManager.instance().getSharedPreferences().getString("item_density_override", null);
    }
}
