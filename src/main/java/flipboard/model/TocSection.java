package flipboard.model;

import java.util.List;

/**
 * A section of the user's table of contents, as the server lists it.
 */
public class TocSection extends ContentDrawerListItemSection {
    public String title;
    public String description;
    public Image image;
    public String feedType;
    public String boardId;
    public List<TocSection> subsections;

    public TocSection() {}

    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
