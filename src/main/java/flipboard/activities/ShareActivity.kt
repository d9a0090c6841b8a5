/*
 * Takes content another app shares into this one and shows it in a bottom-sheet share UI. onCreate
 * reads the intent extras and resolves a shared stream to a local file path, copying the stream
 * into the cache when no path is found. It turns plain-text files and http(s) paths into text,
 * then takes the first URL from that text. If neither a URL nor a scheme-less local path remains,
 * it shows a generic error and finishes. Otherwise, once any required account setup succeeds,
 * showShareSheet shows a ShareSheet for the URL, or for the file as an image, and dismissing the
 * sheet finishes the activity.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.base.core.R
import flipboard.gui.ShareSheet
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.IOUtils
import flipboard.usage.UsageEvents
import flipboard.util.AccountErrorHelper
import flipboard.util.AccountHelper
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import okio.buffer
import okio.sink
import okio.source

class ShareActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops when the activity is already finishing after super.onCreate, so no window or sheet
        // is set up.
        if (isFinishing) {
            return
        }

        // Sanity check extras
        val extras = intent.extras
        // With no extras there is nothing to share, so the activity closes before any view is set.
        if (extras == null) {
            finish()
            return
        }

        setUpWindow()
        // An empty View is the content, so the bottom sheet, drawn on a transparent background
        // with no view transformer, is the only visible UI.
        setContentView(View(this))
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.setDefaultViewTransformer(null)

        // Get section if one was passed
        val section = if (extras.containsKey("extra_section_id")) {
            FlipboardManager.instance.user.findSectionByRemoteId(extras.getString("extra_section_id"))
        } else {
            null
        }

        // Falls back to "other_app" when the caller gave no origin; this value goes to both the
        // usage event and the sheet.
        val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")

        // Figure out what we are sharing
        var text = extras.getString(Intent.EXTRA_TEXT)
        val raw = extras.get(Intent.EXTRA_STREAM)
        // Safe cast: a stream extra that is not a single Uri gives null, and then only EXTRA_TEXT
        // is considered.
        val uri = raw as? Uri
        var filepath: String? = null

        log.info("User wants to share this text: " + text)
        log.info("and these are the extras %s", extras)

        if (uri != null) {
            log.info("User wants to share this URI: %s", uri)
            filepath = AccountErrorHelper.getFilePathFromUri(uri, this)
            if (filepath == null) {
                // if we can't find filepath from uri, we make a temporary local file
                try {
                    // Copies the stream to cacheDir/temp_file, and both use blocks close the
                    // source and the sink. filepath is set only after writeAll completes, so a
                    // failed copy leaves it null. Any exception is printed and swallowed.
                    val fd = contentResolver.openFileDescriptor(uri, "r")
                    val inputStream = ParcelFileDescriptor.AutoCloseInputStream(fd)
                    inputStream.source().buffer().use { inputBufferedSource ->
                        val newFile = File(cacheDir, "temp_file")
                        newFile.sink().buffer().use { fileBufferedSink ->
                            fileBufferedSink.writeAll(inputBufferedSource)
                            filepath = newFile.absolutePath
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                // check if it is a text file
                if (!filepath!!.startsWith("http://") && !filepath!!.startsWith("https://")) {
                    val sourceFile = File(filepath)
                    // Refuses any file whose canonical path lies inside this app's own data
                    // directory.
                    if (isInPrivateDataDir(sourceFile)) {
                        getNotifier().showError(getString(R.string.flip_error_generic))
                        finish()
                        return
                    }
                    val mimeType = IOUtils.getMimeType(sourceFile)
                    if (mimeType != null && mimeType.contains("text/plain")) {
                        log.info("User wants to share a text file, trying to read it: %s", filepath)

                        // Reads at most 10,000 chars in one read call. When the buffer fills, the
                        // last char becomes an ellipsis, so a file of exactly 10,000 chars also
                        // ends with one.
                        val contentsNeededChars = 10_000
                        val contents = CharArray(contentsNeededChars)
                        var readChars = 0
                        try {
                            BufferedReader(FileReader(sourceFile)).use { br ->
                                readChars = br.read(contents, 0, contentsNeededChars)
                                // We limit to the first 10K characters, ending with ellipsis if we found more
                                if (readChars == contentsNeededChars) {
                                    contents[contentsNeededChars - 1] = '…'
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // read returns -1 for an empty file, and max clamps that to 0, giving "".
                        // A failed read leaves readChars at 0, with the same result. Clearing
                        // filepath means the file is shared as text, not as an image.
                        text = String(contents, 0, Math.max(readChars, 0))
                        filepath = null
                    } else {
                        // Any other MIME type, including null, keeps filepath, so the file is
                        // later shared as an image.
                        log.info("User wants to share this image: %s", filepath)
                    }
                } else {
                    text = filepath
                    filepath = null
                }
            }
        }

        // If they shared text, make sure there's a URL in it or raise the alarm
        val url = text?.let { AndroidUtil.getUrlsFromText(it).firstOrNull() }
        // Only the first URL found in text is used. Text without a URL falls through to the
        // file-path check.
        if (url == null) {
            if (filepath == null) {
                // If it's not an image either, just die here.
                getNotifier().showError(getString(R.string.flip_error_generic))
                finish()
                return
            } else {
                // Only a local file path without a scheme is accepted
                val fileUri = Uri.parse(filepath)
                if (!fileUri.isRelative) {
                    getNotifier().showError(getString(R.string.flip_error_generic))
                    finish()
                    return
                }
            }
        }

        if (AccountHelper.needsAccountSetup()) {
            // The sheet opens only when the login result is true. Any other result, including
            // null, finishes the activity.
            AccountLoginActivity.Launcher.startForBriefingResult(this, "flip_compose", AccountLoginOptions(null)) {
                if (it == true) {
                    showShareSheet(section, filepath, url, navFrom)
                } else {
                    finish()
                }
            }
        } else {
            showShareSheet(section, filepath, url, navFrom)
        }
    }

    /**
     * A URL takes precedence over the file path. Only the file case is typed "image".
     */
    private fun showShareSheet(section: Section?, filepath: String?, url: String?, navFrom: String) {
        // Get the item to share
        val sharedItem =
            if (url != null) {
                FeedItem().apply {
                    sourceURL = url
                }
            } else {
                FeedItem().apply {
                    sourceURL = filepath
                    type = "image"
                }
            }

        // onCreate passes a non-null url or filepath, so this branch is normally taken. The else
        // branch shows an error but leaves the activity open.
        if (sharedItem.sourceURL != null) {
            UsageEvents.createMagazineUsageEvent(section?.meta?.feedType, navFrom).submit()
            // Both a close request and a ShareSheet dismissal call dismissSheet. Every exit
            // therefore reaches the dismissed listener, which finishes the activity.
            val sheet = ShareSheet(this, section, sharedItem, navFrom, object : ShareSheet.CloseListener {
                override fun onCloseRequested() {
                    bottomSheetLayout.dismissSheet()
                }
            })

            sheet.setDismissListener(object : ShareSheet.DismissListener {
                override fun onDismiss() {
                    bottomSheetLayout.dismissSheet()
                }
            })

            // Hides the keyboard in every state except EXPANDED. At HIDDEN the listener removes
            // itself, so repeated sheets don't stack listeners.
            bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    when (state) {
                        BottomSheetLayout.State.EXPANDED -> {} // Nothing
                        else -> AndroidUtil.hideKeyboard(this@ShareActivity)
                    }
                    when (state) {
                        BottomSheetLayout.State.HIDDEN -> {
                            bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                        else -> {}
                    }
                }
            })

            // Setting the peek translation to 0 means that the share sheet has no peek view
            bottomSheetLayout.post {
                bottomSheetLayout.setPeekSheetTranslation(0f)
                bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                        finish()
                        // Zero animations make the finish instant. The listener then removes
                        // itself from the layout.
                        overridePendingTransition(0, 0)
                        bottomSheetLayout.removeOnSheetDismissedListener(this)
                    }
                })
                // Both listeners are registered before the sheet is shown, so its dismissal always
                // reaches finish.
                bottomSheetLayout.showWithSheetView(sheet.getSheetView())
            }
        } else {
            getNotifier().showError(getString(R.string.flip_error_generic))
        }
    }

    override val pageName: String
        get() = "share"

    /**
     * Canonical paths resolve symlinks and ".." segments, so a file inside the data dir can't pass
     * under another path. The appended separator stops "/data/app_x2" from matching "/data/app_x".
     * An IOException counts as inside, so the share is refused.
     */
    private fun isInPrivateDataDir(file: File): Boolean {
        return try {
            val dataDir = File(applicationInfo.dataDir).canonicalPath
            val path = file.canonicalPath
            path == dataDir || path.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            true
        }
    }
}
