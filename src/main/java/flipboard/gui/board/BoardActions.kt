package flipboard.gui.board

/**
 * Declares no members or behavior.
 */
internal class BoardActions
