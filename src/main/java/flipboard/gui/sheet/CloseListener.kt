package flipboard.gui.sheet

/** Told when a sheet asks to be closed. */
interface CloseListener {
    fun onClose()
}
