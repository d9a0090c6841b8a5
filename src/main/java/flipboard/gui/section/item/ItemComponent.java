package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one item of a section page.
 */
public interface ItemComponent {
    View getView();

    FeedItem getItem();

    void bind(Section section, FeedItem item);

    void setActionClickListener(int actionId, View.OnClickListener listener);

    boolean setTopInset(int inset);

    boolean isSwipeable();

    default void setCarouselPageActive(boolean active) {}
}
