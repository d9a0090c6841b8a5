/*
 * Carries an FCM message's context and data map to registrationEvents subscribers.
 */
package flipboard.fcm

import android.content.Context

class MessageReceivedEvent(val context: Context, val data : Map<String, String>) : FcmEvent()
