package flipboard.model

/**
 * The point of an image to keep in view, as fractions of its width and height.
 */
data class Focus(val x: Float, val y: Float)
