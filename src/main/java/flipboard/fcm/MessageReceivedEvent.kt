package flipboard.fcm

import android.content.Context

/**
 * Carries the receiving context and the raw payload to Briefing listeners.
 */
class MessageReceivedEvent(private val context: Context, private val data : Map<String, String>) : FcmEvent()
