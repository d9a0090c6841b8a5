/*
 * Drawer item showing the current edition's name with a prompt to choose a content guide edition;
 * it reads FlipboardManager state when constructed.
 */
package flipboard.model;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

public class GuideSwitch extends ContentDrawerListItemBase {
    public GuideSwitch() {
        title = FlipboardManager.instance().currentEdition.displayName;
        description = String.valueOf(FlipboardManager.instance().resources.getString(R.string.choose_your_content_guide_edition));
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
