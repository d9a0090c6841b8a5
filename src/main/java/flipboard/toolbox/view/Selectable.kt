package flipboard.toolbox.view

/**
 * A view that shows whether it is selected, such as the current page of a pager.
 */
interface Selectable {
    fun select(value: Boolean): Boolean
}
