package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * Shows the user's avatar, the picture of the app's own account, in imageView and keeps its
 * address for the profile's update; a tap on imageView picks another image, then onChanged runs.
 */
class AvatarChooser(activity: FlipboardActivity, imageView: ImageView, private val onChanged: () -> Unit = {}) {
    var avatarUrl: String = FlipboardManager.instance.user.getAccount("flipboard")?.profile?.profileImageUrl.orEmpty()
        private set

    /** The avatar's address, or null while there is none. */
    val uri: String? get() = avatarUrl.ifEmpty { null }

    init {
        if (avatarUrl.isNotEmpty()) {
            ImageManager.createBuilder(activity).load(avatarUrl).circleCrop().into(imageView)
        }
        imageView.setOnClickListener {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 301, object : FlipboardActivity.ResultCallback {
                override fun onActivityResult(resultCode: Int, intent: Intent?) {
                    val picked = intent?.data
                    if (resultCode == Activity.RESULT_OK && picked != null) {
                        avatarUrl = picked.toString()
                        ImageManager.createBuilder(activity).load(avatarUrl).circleCrop().into(imageView)
                        onChanged()
                    }
                }
            })
        }
    }
}
