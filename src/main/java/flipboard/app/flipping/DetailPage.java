package flipboard.app.flipping;

import android.view.View;

/**
 * A page that shows one view of an item's screen as it is.
 */
public class DetailPage implements FlipPage {
    private final View view;

    public DetailPage(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public View getChild() {
        return view;
    }
}
