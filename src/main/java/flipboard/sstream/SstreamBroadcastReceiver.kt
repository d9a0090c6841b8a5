/*
 * Receives a broadcast carrying a user's identity and, optionally, chosen news categories, and
 * brings the app's user and subscriptions in line with it. If an oauth token is present, Flap
 * converts it into a userid, udid and tuuid, and the work continues in the callback. Otherwise the
 * uid and tuuid extras are used directly. handleSyncedUser then does one of three things. For a
 * logged-in user with the same id it adds the named service's section. For a logged-in user with a
 * different id it fires an sstream intent. For a logged-out user it adopts the id and subscribes
 * to matching, preselected and default sections.
 */
package flipboard.sstream

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.terms.TermsOfUse
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.MapUtils
import flipboard.toolbox.MessageListener
import flipboard.util.AccountErrorHelper
import flipboard.util.Log
import java.util.ArrayList
import java.util.Locale

open class SstreamBroadcastReceiver : BroadcastReceiver() {

    /**
     * Overwritten by every broadcast, and read later by handleSyncedUser to decide whether the
     * user is reset, so it always reflects the latest broadcast.
     */
    private var oauthToken: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        val userId = intent.getStringExtra("uid")
        val tuuid = intent.getStringExtra("tuuid")
        val serviceName = intent.getStringExtra("logged_in_to_service")
        oauthToken = intent.getStringExtra("oauth_token")

        // Categories are lower-cased with Locale.US because section titles are lower-cased the
        // same way before matching, so the device locale can't change the comparison.
        val categories = ArrayList<String>()
        if (intent.getBooleanExtra("sync_categories", false)) {
            val categoriesFromIntent = intent.getStringArrayListExtra("news_stream_categories")
            if (categoriesFromIntent != null) {
                for (category in categoriesFromIntent) {
                    categories.add(category.toLowerCase(Locale.US))
                }
            }
        }

        Log.logFormatted(Log.Level.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s",
                userId, Log.maskValue(6, tuuid), serviceName, Log.maskValue(6, oauthToken));

        // This same User object is later passed into the token callback, even though that callback
        // runs after onReceive returns.
        val user = FlipboardManager.instance.getUser()
        if (oauthToken != null) {
            Log.logFormatted(Log.Level.DEBUG, "Converting token to userid, session id tuple ...")

            val callback = object : Flap.ResponseCallback {
                override fun onSuccess(response: Any?) {
                    // The response is expected to be a Map, and userid, udid and tuuid are read
                    // from it by key. Any of them may come back null.
                    val result = response as Map<*, *>
                    Log.mainLog.debug("ConvertToken success %s", result)
                    val userId = MapUtils.getString(result, "userid")
                    val udid = MapUtils.getString(result, "udid")
                    val tuuid = MapUtils.getString(result, "tuuid")
                    Log.logFormatted(Log.Level.DEBUG, "ConvertToken success. Userid is %s", userId)

                    // When a token is present, the ids from the conversion are used and the
                    // intent's own uid and tuuid extras are ignored.
                    handleSyncedUser(user, userId, udid, tuuid, serviceName, categories)
                }

                override fun onFailure(error: String) {
                    Log.mainLog.error("ConvertToken failure %s", error)
                    Log.logFormatted(Log.Level.ERROR, "ConvertToken failure %s", error)
                }
            }

            FlipboardManager.instance.flap.ConvertTokenRequest(user).request(oauthToken, callback) // use the oauth token to get the user id, session id pair.
            // Syncing goes on asynchronously in the callback, and nothing happens on failure
            // beyond logging.
            return
        }

        if (userId != null && tuuid != null) {
            Log.logFormatted(Log.Level.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...")
            // Without a token, the app's current udid is reused, because the broadcast carries
            // none.
            handleSyncedUser(user, userId, FlipboardManager.instance.udid, tuuid, serviceName, categories)
            return
        }

        // Reached when there is no token and either uid or tuuid is missing.
        Log.logFormatted(Log.Level.ERROR, "no user info found to sync user state")
    }

    private fun handleSyncedUser(user: User, userId: String?,
                                 udid: String?, tuuid: String?,
                                 serviceName: String?, categories: List<String>?) {

        // Counts the categories that matched a section title. The preselected pass below consumes
        // this count to skip that many preselected sections.
        var numberOfCategoriesSelected = 0

        // Sync user
        if (user.isLoggedIn) {
            // The app already has a userid: add the service if it is the same user,
            // otherwise fire an intent to sync the app's userid.
            if (userId != null && user.userId == userId) {
                addServiceSection(user, serviceName)
                Log.logFormatted(Log.Level.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName)
            } else {
                Log.logFormatted(Log.Level.DEBUG, "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s", Log.maskValue(3, userId), user.userId, user.userId)
                AccountErrorHelper.fireSstreamIntent(user, FlipboardManager.instance.tuuid, null, false)
            }
        } else {
            Log.logFormatted(Log.Level.DEBUG, "App does not have userid yet. Setting it up ...")

            // Only the direct uid path resets the user first. The token path keeps the existing
            // user object.
            if (oauthToken == null) {
                FlipboardManager.instance.resetUser()
            }

            // sync userid
            if (userId != null && userId != "0") {
                // Both "0" and negative ids are treated as unusable. Non-numeric text throws
                // NumberFormatException, which skips only the id setup; categories below still
                // sync.
                try {
                    val id = java.lang.Long.parseLong(userId)
                    if (id < 0) {
                        log.debug("UID from sstream was invalid: %s", userId)
                    } else {
                        // the id comes first, so that the push token is registered for it
                        FlipboardManager.instance.changeUser(user.also { it.userId = userId })
                        // tuuid and udid are stored in the "uid-prefs" preferences and also set on
                        // the manager. The `!!` throws if udid is null, and that exception is not
                        // a NumberFormatException.
                        FlipboardManager.instance.appContext.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE).edit().putString("tuuid", tuuid).putString("udid", udid).apply()
                        FlipboardManager.instance.tuuid = tuuid
                        FlipboardManager.instance.udid = udid!!
                        user.setUid(userId)
                        // The listener removes itself after the first SYNC_SUCCEEDED, so the
                        // service section is added once, and only after the down sync. Other
                        // messages leave it registered.
                        user.addSyncListener(object : MessageListener {
                            override fun onSyncResult(sender: Any, message: Any, data: Any?) {
                                if (message == User.Message.SYNC_SUCCEEDED) {
                                    Log.logFormatted(Log.Level.DEBUG, "App down sync succeeded")
                                    user.removeSyncListener(this)
                                    addServiceSection(user, serviceName)
                                }
                            }
                        })
                        log.debug("SstreamBroadcastReceiver: Down sync")
                    }
                } catch (nfe: NumberFormatException) {
                    nfe.printStackTrace()
                }

            }

            // sync categories, if there are categories to be synced
            if (categories != null && !categories.isEmpty()) {
                val config = TermsOfUse.loadFirstLaunchConfig()
                // Without a first-launch config, the categories are ignored.
                if (config != null) {
                    var forcedSelectionFailed = false

                    // first go through all possible choices before falling back to defaults
                    if (!categories.isEmpty()) {
                        for (rootSection in config.SectionsToChooseFrom) {
                            if (categories.contains(rootSection.title.toLowerCase(Locale.US))) {
                                val section = Section(rootSection)
                                user.addSection(section, true, "sstream_default")
                                section.isNew = true
                                numberOfCategoriesSelected += 1
                            }
                        }

                        // With three or more matches, the preselected and default passes are
                        // skipped entirely. With fewer, the matches stand in for preselected
                        // sections: for example, 2 matches cause the first 2 preselected sections
                        // to be skipped and the rest added, along with the defaults.
                        if (numberOfCategoriesSelected >= 3) {
                            forcedSelectionFailed = true
                        }
                    }

                    if (!forcedSelectionFailed) {

                        // add the preselected categories, skipping as many as were already matched,
                        // then the default sections

                        var defaultSubscriptionFirstRunSections = config.DefaultSections
                        // When the topic picker is enabled and the config defines
                        // TopicPickerDefaultSections, that list replaces DefaultSections.
                        if (!FlipboardManager.instance.isTopicPickerDisabled() && config.TopicPickerDefaultSections != null) {
                            defaultSubscriptionFirstRunSections = config.TopicPickerDefaultSections
                        }

                        for (rootSection in config.SectionsToChooseFrom) {
                            if (rootSection.preselected) {
                                if (numberOfCategoriesSelected > 0) {
                                    numberOfCategoriesSelected -= 1
                                    continue
                                }

                                val section = Section(rootSection)
                                user.addSection(section, true, "sstream_default")
                                section.isNew = true
                            }
                        }

                        for (rootSection in defaultSubscriptionFirstRunSections) {
                            // Sections that FlipboardManager.shouldSkipSection flags by remote id
                            // are not subscribed.
                            if (!FlipboardManager.shouldSkipSection(rootSection.remoteid)) {
                                val section = Section(rootSection)
                                user.addSection(section, true, "sstream_default")
                                section.isNew = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes user info first so that getAccount can see the newly connected service. If
     * serviceName is null, the account is absent or the refresh fails, nothing is added. The
     * section id is "auth/" plus the account's service.
     */
    private fun addServiceSection(user: User, serviceName: String?) {
        if (serviceName != null) {
            user.refreshUserInfo(object : Flap.FlapCallback<UserInfo> {
                override fun onSuccess(result: UserInfo) {
                    val account = user.getAccount(serviceName)
                    if (account != null) {
                        val section = Section(TocSection("auth/" + account.service))
                        section.isNew = true
                        user.addSection(section, true, "sstream_default")
                    }

                }

                override fun onError(message: String?) {
                    // ignore
                }
            })
        }
    }

    companion object {
        // made when first used: the receiver may be made before the app sets up its logs
        private val log by lazy { Log.get("sstream") }
    }
}
