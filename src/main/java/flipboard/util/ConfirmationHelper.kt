package flipboard.util

object ConfirmationHelper {
    /** Told when the user confirms. */
    interface OnConfirmListener {
        fun onConfirm()
    }
}
