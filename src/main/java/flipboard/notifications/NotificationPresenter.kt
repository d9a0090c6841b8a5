/*
 * Builds a system notification from a NotificationMessage and posts it. On Android O and later it
 * first registers a default-importance channel named with the message title. A tap then opens the
 * message's action URL inside this app's package, or LaunchActivity when the message has none. The
 * notification id comes from the message uid, or from its send date when there is no uid, so
 * posting the same message again replaces the earlier notification.
 */
package flipboard.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import flipboard.activities.LaunchActivity
import flipboard.model.NotificationMessage

/**
 * Posts a pushed message as a notification: its title and text, opening its action URL (or the
 * app) on tap.
 */
object NotificationPresenter {
    private const val CHANNEL_ID = "notifications"

    @JvmStatic
    fun show(context: Context, message: NotificationMessage) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, message.getContentTitle(context), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // setPackage limits the view intent to activities of this app, so no other app receives
        // the URL.
        val intent = if (message.actionURL != null) Intent(Intent.ACTION_VIEW, Uri.parse(message.actionURL)).setPackage(context.packageName) else Intent(context, LaunchActivity::class.java)
        val text = message.getContentText(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getContentTitle(context))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .build()
        // Example: a null uid and a dateSent of 5 give "5".hashCode(), which is 53.
        manager.notify((message.uid ?: message.dateSent.toString()).hashCode(), notification)
    }
}
