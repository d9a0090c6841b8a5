package flipboard.gui

import android.app.Activity
import android.widget.ImageView
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * Shows the user's avatar, the picture of the app's own account, in imageView and keeps its
 * address for the profile's update.
 */
class AvatarChooser(activity: Activity, imageView: ImageView) {
    var avatarUrl: String = FlipboardManager.instance.user.getAccount("flipboard")?.profile?.profileImageUrl.orEmpty()
        private set

    init {
        if (avatarUrl.isNotEmpty()) {
            ImageManager.createBuilder(activity).load(avatarUrl).circleCrop().into(imageView)
        }
    }
}
