package flipboard.model;

/**
 * A heading between the rows of a drawer list.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public ContentDrawerListItemHeader(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
