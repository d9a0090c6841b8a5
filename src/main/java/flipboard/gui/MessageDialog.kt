/*
 * Wraps an AlertDialog so callers can set up its buttons in a chain and then show it. The factory
 * builds the dialog from a title and message, given as text or as resource ids, and sets whether a
 * tap outside closes it and whether the screen behind is dimmed. It then hands back the wrapper.
 * Each button setter replaces that slot's button, and show displays the same dialog.
 */
package flipboard.gui

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

/**
 * A message with a title and buttons that run an action.
 */
class MessageDialog private constructor(val dialog: AlertDialog) {
    /**
     * The label is read from the dialog's context by resource id. With the default empty action
     * the button only closes the dialog. apply returns this wrapper, so calls chain.
     */
    fun setPositiveButton(resId: Int, action: () -> Unit = {}) = apply { dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.context.getString(resId)) { _, _ -> action() } }

    fun setNegativeButton(resId: Int, action: () -> Unit = {}) = apply { dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.context.getString(resId)) { _, _ -> action() } }

    /**
     * Returns the underlying AlertDialog after showing it, not the wrapper.
     */
    fun show(): AlertDialog = dialog.apply { show() }

    object MessageDialogFactory {
        /**
         * A dialog that a tap outside it closes only when cancelableOnTouchOutside; the back key
         * always can. With useTransparentBackground the screen behind is not dimmed.
         */
        @JvmStatic
        @JvmOverloads
        fun create(context: Context, title: CharSequence?, message: CharSequence?, cancelableOnTouchOutside: Boolean = true,
                   useTransparentBackground: Boolean = false): MessageDialog {
            val dialog = AlertDialog.Builder(context).setTitle(title).setMessage(message).create()
            dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside)
            // window may be null, in which case the dim stays as it is. A dim amount of 0 leaves
            // the screen behind unchanged.
            if (useTransparentBackground) dialog.window?.setDimAmount(0f)
            return MessageDialog(dialog)
        }

        /**
         * Resolves both ids to strings and delegates to the text overload.
         */
        @JvmStatic
        @JvmOverloads
        fun create(context: Context, titleId: Int, messageId: Int, cancelableOnTouchOutside: Boolean = true,
                   useTransparentBackground: Boolean = false): MessageDialog =
                create(context, context.getString(titleId), context.getString(messageId), cancelableOnTouchOutside, useTransparentBackground)
    }

    companion object {
        /**
         * A shortcut with the factory defaults: a tap outside closes the dialog and the screen
         * behind is dimmed.
         */
        @JvmStatic
        fun create(context: Context, title: CharSequence?, message: CharSequence?) = MessageDialogFactory.create(context, title, message)
    }
}
