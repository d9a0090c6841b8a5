/*
 * Downloads an item's largest image, or its source URL when it has no image, and writes the bytes
 * to the public Pictures folder. On the main thread it then asks the media scanner to index the
 * file and shows a toast for success or failure.
 */
package flipboard.util

import android.app.Activity
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import java.io.File

/**
 * Saves an item's image to the device's Pictures folder, where the gallery finds it.
 */
object ImageSaver {
    @JvmStatic
    fun save(activity: Activity, item: FeedItem, section: Section?) {
        val url = item.availableImage?.getLargestAvailableUrl() ?: item.sourceURL
        // An item that disallows saving, or that has no URL at all, fails at once without any
        // download.
        if (!item.isSaveAllowed() || url == null) {
            Toast.makeText(activity, R.string.image_save_failed, Toast.LENGTH_SHORT).show()
            return
        }
        NetworkCache.observeBytes(url).map { response ->
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
            // The file is named after the URL's last path segment, or gets a time-stamped name
            // when there is none. An existing file of that name is overwritten.
            File(folder, Uri.parse(url).lastPathSegment ?: "image-${System.currentTimeMillis()}").apply { writeBytes(response.first) }
        }.observeOnMainThread().subscribe({ file ->
            MediaScannerConnection.scanFile(activity, arrayOf(file.path), null, null)
            Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_SHORT).show()
        }, {
            Toast.makeText(activity, R.string.image_save_failed, Toast.LENGTH_SHORT).show()
        })
    }
}
