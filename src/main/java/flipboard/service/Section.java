package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.FeedSection;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;

/**
 * A section the user can open: its entry in the table of contents (info), what the server says
 * of it (meta), and its items.
 */
public class Section {
    public static final String TYPE_MAGAZINE = "magazine";

    private final TocSection info;
    private final FeedSection meta = new FeedSection();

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

    public FeedSection getSectionMeta() {
        return meta;
    }

    public FeedSection sectionMeta() {
        return meta;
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
