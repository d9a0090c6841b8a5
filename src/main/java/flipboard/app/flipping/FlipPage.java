package flipboard.app.flipping;

import android.view.View;

/**
 * A page of a FlipPager: the view that flips, and the content it shows.
 */
public interface FlipPage {
    View getView();

    View getChild();
}
