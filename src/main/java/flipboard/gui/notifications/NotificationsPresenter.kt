/*
 * Fetches the user's notifications from the server and shows them in a list, with a loading view
 * while a request runs and an empty view when there are none or the request fails. load runs the
 * API call on the IO thread and fills NotificationsAdapter on the main thread. It then sets the
 * user's unread count to zero and publishes UNREAD_NOTIFICATIONS_UPDATED. start listens for that
 * same message, and every subscription sits in one CompositeSubscription that stop clears.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ImageManager
import rx.subscriptions.CompositeSubscription

/**
 * The user's notifications as the server lists them. Once they are shown they count as read.
 */
class NotificationsPresenter(private val activity: Activity) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.notifications_view, null)
    private val loadingView = view.findViewById<View>(R.id.notifications_loading)
    private val emptyView = view.findViewById<View>(R.id.notifications_empty)
    private val adapter = NotificationsAdapter()
    private val subscriptions = CompositeSubscription()

    init {
        view.findViewById<ListView>(R.id.notifications_list).adapter = adapter
    }

    /**
     * Follows the user's unread notifications: new ones reload the list.
     */
    fun start() {
        val user = FlipboardManager.instance.user
        // The filter drops the message that load itself publishes, because load sets the count to
        // zero first; without it, each load would start the next one.
        subscriptions.add(user.events.observe(User.Message.UNREAD_NOTIFICATIONS_UPDATED).observeOnMainThread()
                .filter { user.unreadNotificationCount > 0 }.subscribe { load() })
    }

    /**
     * Loads the list; it always comes from the server, so there is no saved state to restore.
     */
    fun initialize(savedState: Bundle?) {
        load()
    }

    fun stop() {
        // Unlike unsubscribe, clear leaves the composite able to take new subscriptions, so start
        // and load work again after stop; it also drops any answer still pending.
        subscriptions.clear()
    }

    private fun load() {
        loadingView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        subscriptions.add(FlipboardManager.instance.flapClient.api.getNotifications().subscribeOnIo().observeOnMainThread().subscribe({ response ->
            loadingView.visibility = View.GONE
            // A response whose items are null is shown as an empty list, which turns on the empty
            // view below.
            adapter.notifications = response.items.orEmpty()
            adapter.notifyDataSetChanged()
            emptyView.visibility = if (adapter.notifications.isEmpty()) View.VISIBLE else View.GONE
            val user = FlipboardManager.instance.user
            user.unreadNotificationCount = 0
            user.events.publish(User.Message.UNREAD_NOTIFICATIONS_UPDATED)
        }, {
            // On failure the unread count is left as it was and the empty view shows, while the
            // adapter keeps whatever it held before.
            loadingView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        }))
    }

    private inner class NotificationsAdapter : BaseAdapter() {
        var notifications: List<NotificationMessage> = emptyList()

        override fun getCount() = notifications.size

        override fun getItem(position: Int) = notifications[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // ListView hands back recycled rows, so the text and the avatar are set again on each
            // call.
            val row = convertView ?: LayoutInflater.from(activity).inflate(R.layout.notifications_row, parent, false)
            val notification = notifications[position]
            row.findViewById<TextView>(R.id.notification_text).text = notification.getContentText(activity)
            val avatar = row.findViewById<ImageView>(R.id.notification_avatar)
            ImageManager.createBuilder(activity).circleCrop().placeholder(R.drawable.avatar_default).load(notification.group?.actor?.image).into(avatar)
            return row
        }
    }
}
