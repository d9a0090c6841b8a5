package flipboard.util

/**
 * A view that stands in for an article the user has no access to; it is told how the user left it.
 */
interface MeteringView {
    enum class ViewType { roadblock }

    val viewType: ViewType

    fun setExitPath(exitPath: MeteringHelper.ExitPath)
}
