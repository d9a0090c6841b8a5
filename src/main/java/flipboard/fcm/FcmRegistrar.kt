/*
 * Keeps the device's FCM token registered with the flap API for logged-in users and sends FCM
 * activity for push-enabled anonymous users to listeners on registrationEvents instead.
 * onUserChanged unregisters the previous logged-in user's token, clears the stored
 * fcmRegisteredWithFlap flag, publishes a UserChangedEvent and may then call registerWithFlap; the
 * token refresh service follows the same clear-then-register order. registerWithFlap is guarded by
 * two shared flags: the stored fcmRegisteredWithFlap, set only when the server call completes, and
 * the in-memory registering flag, reset when the call ends either way. buildNotificationMessage
 * turns an FCM data map into a NotificationMessage for display.
 */
package flipboard.fcm

import com.google.firebase.iid.FirebaseInstanceId
import flipboard.iterators.Json
import flipboard.model.NotificationMessage
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.booleanPreference
import flipboard.toolbox.events.EventBus
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.util.LauncherShortcutManager
import flipboard.util.Log
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * FCM registration handler.
 */
object FcmRegistrar {

    /**
     * Debug output below is written only when this log is enabled, tagged with the base tag plus
     * the log name unless this log is the main log.
     */
    internal val log = Log.get("fcm")

    /**
     * Read by the messaging service; while true, messages for users who are not eligible are
     * dropped instead of shown.
     */
    var suppressNotifications = false

    // set while a registration request to flap is in flight
    private var registering = false

    /**
     * Stored in app preferences, so it outlasts restarts; while false, the next registerWithFlap
     * call may send the token again.
     */
    internal var fcmRegisteredWithFlap by AppPreferences.getPreferences().booleanPreference(defaultValue = false)

    // holds event bus for FCM-related notifications
    internal val registrationEvents = EventBus<FcmEvent>()

    /**
     * May return null, in which case registerWithFlap logs and returns without contacting the
     * server.
     */
    @JvmStatic
    fun getFcmToken() : String? = FirebaseInstanceId.getInstance().e()

    /**
     * Eligible users (push enabled and anonymous) are served through registrationEvents and are
     * never registered with flap.
     */
    @JvmStatic
    fun isEligibleUser(user: User) : Boolean {
        return FlipboardManager.instance.isPushEnabled() && user.isAnonymous
    }

    /**
     * Returns false only when push is enabled and the app is reported installed; with push
     * disabled it is true whatever the install state.
     */
    @JvmStatic
    fun isNotificationAllowed() : Boolean {
        return !(FlipboardManager.instance.isPushEnabled() &&
                LauncherShortcutManager.isFlipboardAppInstalled(FlipboardManager.instance.appContext))
    }

    fun onUserChanged(current: User, previous: User?) {
        // remove last user token
        if (previous != null && previous.isLoggedIn) {
            // Runs on the io scheduler and nothing waits for it; a failure is only logged. The
            // token sent is the current one and may be null.
            FlipboardManager.instance.flapClient.api.unregisterNotificationToken(previous.userId, getFcmToken())
                    .subscribeOn(Schedulers.io())
                    .doOnCompleted(Action0 {
                        if (log.enabled) {
                            val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
                            android.util.Log.d(tag, "Device unregistered on server: $previous")
                        }
                    })
                    .doOnError(Action1<Throwable> { ex -> Log.mainLog.warn("unregisterNotification failed: %s", ex) })
                    .subscribe(SubscriberAdapter<Void?>())
        }
        // Cleared whether or not a previous user existed, so the registerWithFlap call below is
        // not skipped as already registered.
        fcmRegisteredWithFlap = false

        // publish changed account to Briefing component listeners
        registrationEvents.publish(UserChangedEvent(current, previous, getFcmToken()))

        // Eligibility here is checked for FlipboardManager's current user, while registration is
        // attempted for the current parameter.
        if (!isEligibleUser(FlipboardManager.instance.currentUser())) {
            registerWithFlap(current)
        }
    }

    @JvmStatic
    fun registerCurrentUser() {
        registerWithFlap(FlipboardManager.instance.currentUser())
    }

    /**
     * Synchronized so the check of registering and the setting of it happen as one step for
     * callers; the Rx callbacks run later on the io thread, outside this lock.
     */
    @Synchronized
    fun registerWithFlap(user: User) {
        val token = getFcmToken()
        if (token == null) {
            log.info("FCM token is null when trying to register")
            return
        }
        if (log.enabled) {
            val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
            android.util.Log.d(tag, "Trying to register with flap, already registered: $fcmRegisteredWithFlap" +
                    ", already registering something else: $registering")
        }
        // Worked cases: already registered skips; a request in flight skips, so no duplicate
        // request starts; only with both flags false and the user logged in, notifications allowed
        // and not eligible does a request begin.
        if (!fcmRegisteredWithFlap && !registering) {
            if (log.enabled) {
                val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
                android.util.Log.d(tag, "User logged in: " + user.isLoggedIn + ", can show " + isNotificationAllowed())
            }
            if (user.isLoggedIn && isNotificationAllowed() && !isEligibleUser(user)) {
                // Set before subscribing so a call arriving while the request runs is rejected;
                // doOnTerminate resets it after both completion and error.
                registering = true
                if (log.enabled) {
                    val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
                    android.util.Log.d(tag, "Actually starting to register with flap")
                }
                FlipboardManager.instance.flapClient.api.registerNotificationToken(token)
                        .subscribeOn(Schedulers.io())
                        .compose(FlipboardManager.instance.networkTracker.forTag("register fcm token"))
                        .doOnCompleted(Action0 {
                            // Only success marks the token as registered; after an error the flag
                            // stays false, so a later call tries again.
                            fcmRegisteredWithFlap = true
                            if (log.enabled) {
                                val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
                                android.util.Log.d(tag, "Successfully registered with flap")
                            }
                        })
                        .doOnError(Action1<Throwable> { ex -> Log.mainLog.warn("registerNotification failed: %s", ex) })
                        .doOnTerminate(Action0 { registering = false })
                        .subscribe(SubscriberAdapter<Void?>())
            }
        }
    }

    /**
     * Known keys are copied as they are, and missing keys leave fields null. dateSent and expireAt
     * are parsed as Long; an unparsable value such as "abc" is logged and leaves only that field
     * unset. group is decoded from JSON into NotificationMessage.Group and is assigned only when
     * decoding gives non-null.
     */
    @JvmStatic
    fun buildNotificationMessage(data: Map<String, String>): NotificationMessage {
        val message = NotificationMessage()
        message.uid = data["uid"]
        message.title = data["title"]
        message.alert = data["alert"]
        message.actionURL = data["actionURL"]
        message.ignoreUid = data["ignoreUid"]
        message.smallImage = data["smallImage"]
        message.largeImage = data["largeImage"]
        try {
            val dateSentStr = data["dateSent"]
            dateSentStr?.let {
                message.dateSent = java.lang.Long.parseLong(dateSentStr)
            }
        } catch (e: NumberFormatException) {
            Log.mainLog.warnThrowable(e)
        }

        message.usage_event_type = data["usage_event_type"]
        message.flab_cell_id = data["flab_cell_id"]
        message.flab_experiment_id = data["flab_experiment_id"]
        try {
            val expireAtStr = data["expireAt"]
            if (expireAtStr != null) {
                message.expireAt = java.lang.Long.parseLong(expireAtStr)
            }
        } catch (e: NumberFormatException) {
            Log.mainLog.warnThrowable(e)
        }

        val groupJson = data["group"]
        if (groupJson != null) {
            // use our Json feature to convert to object
            val group = Json.fromJson(groupJson, NotificationMessage.Group::class.java)
            if (group != null) {
                message.group = group
            }
        }
        return message
    }
}
