package flipboard.gui

import android.app.Activity
import android.widget.ImageView
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * Shows the user's avatar, the picture of the app's own account, in imageView and keeps its
 * address for the profile's update.
 */
class AvatarChooser(activity: Activity, imageView: ImageView, private val onChanged: () -> Unit = {}) {
    var avatarUrl: String = FlipboardManager.instance.user.getAccount("flipboard")?.profile?.profileImageUrl.orEmpty()
        private set

    /** The avatar's address, or null while there is none. */
    val uri: String? get() = avatarUrl.ifEmpty { null }

    init {
        if (avatarUrl.isNotEmpty()) {
            ImageManager.createBuilder(activity).load(avatarUrl).circleCrop().into(imageView)
        }
    }
}
