package flipboard.model;

/**
 * A row of a drawer list: a section, a folder, a service or an account.
 */
public interface ContentDrawerListItem {
    String getName();

    String getIcon();
}
