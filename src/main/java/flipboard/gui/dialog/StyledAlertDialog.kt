package flipboard.gui.dialog

import android.content.Context
import android.support.v7.app.AlertDialog

/**
 * The app's alert dialogs, in the app's theme.
 */
object StyledAlertDialog {
    class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
}
