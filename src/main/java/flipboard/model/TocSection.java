package flipboard.model;

import java.util.List;

/**
 * A section of the user's table of contents, as the server lists it.
 */
public class TocSection extends ContentDrawerListItemSection {
    /** When suggestions to follow were last shown beside this section; kept on the device only. */
    public transient long lastShownFollowDiscoveryTimeMillis;
    public Image image;
    public String feedType;
    public String boardId;
    public List<TopicInfo> subsections;
    public int version;
    public TopicInfo rootTopic;
    /** Whether the first launch offers this section already chosen. */
    public boolean preselected;

    public TocSection() {}

    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getImageUrl() {
        return imageURL != null ? imageURL : image != null ? image.getImage() : null;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
