package flipboard.service;

import flipboard.model.FeedSection;
import flipboard.model.TocSection;

/**
 * A section the user can open: its entry in the table of contents (info) and what the server
 * says of it (meta).
 */
public class Section {
    private final TocSection info;
    private final FeedSection meta = new FeedSection();

    public int referringAdId;
    public String referringAdType;
    public String referringSectionId;

    public Section(TocSection info) {
        this.info = info;
    }

    public TocSection getSectionInfo() {
        return info;
    }

    public FeedSection sectionMeta() {
        return meta;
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
