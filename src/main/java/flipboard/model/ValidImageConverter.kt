/*
 * Builds a ValidImage from an Image by turning empty url strings into null and reading dominant
 * colors, a focal point and a no-crop flag out of the comma-separated original_hints string. The
 * extension function first rejects images with no non-empty url, then runs each private parser on
 * the same Image, and finally passes everything to ValidImage.create.
 */
package flipboard.model

import android.graphics.Color
import flipboard.toolbox.nullIfEmpty

// Converts an Image into a ValidImage, or null if it has no usable urls.
fun Image.toValidImage(): ValidImage? {
    if (hasNoValidUrls(this)) {
        return null
    }
    val smallURL = smallURL?.nullIfEmpty()
    val mediumURL = mediumURL?.nullIfEmpty()
    val largeURL = largeURL?.nullIfEmpty()
    val xlargeURL = xlargeURL?.nullIfEmpty()
    val dominantColors = getDominantColors(this)
    val focus = parseFocus(this)
    val isStill = isStill()
    val noCrop = parseNoCrop(this)

    return ValidImage.create(smallURL, mediumURL, largeURL, xlargeURL, original_width, original_height, attribution, canSaveImage,
            dominantColors, isStill, focus, noCrop)
}

/**
 * True when every url is null or empty, including when all four are null; a whitespace-only url
 * still counts as present here.
 */
private fun hasNoValidUrls(image: Image): Boolean {
    val urlFields = listOfNotNull(image.smallURL, image.mediumURL, image.largeURL, image.xlargeURL)
    return urlFields.all { it.isEmpty() }
}

private fun getDominantColors(image: Image): IntArray {
    val originalHints = image.original_hints
    val key = "domcolor-"
    val domColorIndex = originalHints?.indexOf(key) ?: -1
    return if (originalHints != null && domColorIndex >= 0) {
        // The color segment runs to the next comma or to the end of the hints, so
        // "domcolor-ff0000-00ff00,nocrop" gives "ff0000-00ff00" and then the colors "#ff0000" and
        // "#00ff00".
        val end = originalHints.indexOf(",", domColorIndex).let { if (it == -1) originalHints.length else it }
        val colorStr = originalHints.substring(domColorIndex + key.length, end)
        // Dropping trailing empty pieces stops a trailing "-" from producing an empty color
        // string.
        val colors = colorStr.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        IntArray(colors.size) {
            Color.parseColor("#" + colors[it])
        }
    } else IntArray(0)
}

private fun parseFocus(image: Image): Focus? {
    val originalHints = image.original_hints ?: return null
    val focusIndex = originalHints.indexOf("focus-")
    if (focusIndex < 0) {
        return null
    }
    try {
        val widthIndex = focusIndex + "focus-".length
        // Focus hints have the form "focus-X-Y"; heightIndex is the dash between X and Y, and Y
        // ends at the next comma or at the end of the string.
        val heightIndex = originalHints.indexOf('-', widthIndex)
        val heightEnd = originalHints.indexOf(',', heightIndex + 1).let { if (it < 0) originalHints.length else it }
        val x = Integer.valueOf(originalHints.substring(widthIndex, heightIndex))!!.toFloat()
        val y = Integer.valueOf(originalHints.substring(heightIndex + 1, heightEnd))!!.toFloat()
        // Pixel coordinates become fractions of the original size, so "focus-300-200" on a 600x400
        // image gives Focus(0.5, 0.5).
        return Focus(x / image.original_width, y / image.original_height)
    } catch (e: NumberFormatException) {
        return null
    }
}

private fun parseNoCrop(image: Image): Boolean {
    val originalHints = image.original_hints
    // Matches "nocrop" anywhere in the hints; null hints mean false.
    return (originalHints?.contains("nocrop") == true)
}
