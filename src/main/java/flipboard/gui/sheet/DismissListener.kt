package flipboard.gui.sheet

/** Told when a sheet is dismissed: the share sheet's listener. */
typealias DismissListener = flipboard.gui.ShareSheet.DismissListener
