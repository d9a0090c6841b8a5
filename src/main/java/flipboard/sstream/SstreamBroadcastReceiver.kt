package flipboard.sstream

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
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

    private var oauthToken: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        val userId = intent.getStringExtra("uid")
        val tuuid = intent.getStringExtra("tuuid")
        val serviceName = intent.getStringExtra("logged_in_to_service")
        oauthToken = intent.getStringExtra("oauth_token")

        val categories = ArrayList<String>()
        if (intent.getBooleanExtra("sync_categories", false)) {
            val categoriesFromIntent = intent.getStringArrayListExtra("news_stream_categories")
            if (categoriesFromIntent != null) {
                for (category in categoriesFromIntent) {
                    categories.add(category.toLowerCase(Locale.US))
                }
            }
        }

        Log.log(Log.Level.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s",
                userId, Log.maskValue(6, tuuid), serviceName, Log.maskValue(6, oauthToken));

        val user = FlipboardManager.get().getUser()
        if (oauthToken != null) {
            Log.log(Log.Level.DEBUG, "Converting token to userid, session id tuple ...")

            val callback = object : Flap.ResponseCallback() {
                override fun onSuccess(response: Any) {
                    val result = response as Map<*, *>
                    Log.main.debug("ConvertToken success %s", result)
                    val userId = MapUtils.getString(result, "userid")
                    val udid = MapUtils.getString(result, "udid")
                    val tuuid = MapUtils.getString(result, "tuuid")
                    Log.log(Log.Level.DEBUG, "ConvertToken success. Userid is %s", userId)

                    handleSyncedUser(user, userId, udid, tuuid, serviceName, categories)
                }

                override fun onFailure(error: String) {
                    Log.main.error("ConvertToken failure %s", error)
                    Log.log(Log.Level.ERROR, "ConvertToken failure %s", error)
                }
            }

            val flap = FlipboardManager.get().flap
            flap.ConvertTokenRequest(user).request(oauthToken, callback) // use the oauth token to get the user id, session id pair.
            return
        }

        if (userId != null && tuuid != null) {
            Log.log(Log.Level.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...")
            handleSyncedUser(user, userId, FlipboardManager.get().udid, tuuid, serviceName, categories)
            return
        }

        Log.log(Log.Level.ERROR, "no user info found to sync user state")
    }

    private fun handleSyncedUser(user: User, userId: String?,
                                 udid: String?, tuuid: String?,
                                 serviceName: String?, categories: List<String>?) {

        var numberOfCategoriesSelected = 0

        // Sync user
        val isLoggedIn = user.isLoggedIn()
        if (isLoggedIn) {
            // The app already has a userid: add the service if it is the same user,
            // otherwise fire an intent to sync the app's userid.
            if (userId != null && user.uid == userId) {
                addServiceSection(user, serviceName)
                Log.log(Log.Level.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName)
            } else {
                Log.log(Log.Level.DEBUG, "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s", Log.maskValue(3, userId), user.uid, user.uid)
                AccountErrorHelper.fireSstreamIntent(user, FlipboardManager.get().tuuid, null, false)
            }
        } else {
            Log.log(Log.Level.DEBUG, "App does not have userid yet. Setting it up ...")

            if (oauthToken == null) {
                FlipboardManager.setupNewUser()
            }

            // sync userid
            if (userId != null && userId != "0") {
                try {
                    val id = java.lang.Long.parseLong(userId)
                    if (id < 0) {
                        log.debug("UID from sstream was invalid: %s", userId)
                    } else {
                        FlipboardManager.get().setUser(user)
                        FlipboardManager.get().appContext.getSharedPreferences("uid-prefs", 0).edit().putString("tuuid", tuuid).putString("udid", udid).apply()
                        FlipboardManager.get().tuuid = tuuid
                        FlipboardManager.get().udid = udid
                        user.setUid(userId)
                        user.addMessageListener(object : MessageListener {
                            override fun onMessage(sender: Any, message: Any?, data: Any?) {
                                if (message == User.Message.SYNC_SUCCEEDED) {
                                    Log.log(Log.Level.DEBUG, "App down sync succeeded")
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
                if (config != null) {
                    var forcedSelectionFailed = false

                    // first go through all possible choices before falling back to defaults
                    if (!categories.isEmpty()) {
                        for (rootSection in config.SectionsToChooseFrom) {
                            if (categories.contains(rootSection.title.toLowerCase())) {
                                val section = Section(rootSection, rootSection.title)
                                user.addSection(section, true, true, "sstream_default", null)
                                section.isNew = true
                                numberOfCategoriesSelected += 1
                            }
                        }

                        if (numberOfCategoriesSelected >= 3) {
                            forcedSelectionFailed = true
                        }
                    }

                    if (!forcedSelectionFailed) {

                        // add the preselected categories, skipping as many as were already matched,
                        // then the default sections

                        var defaultSubscriptionFirstRunSections = config.DefaultSections
                        if (!FlipboardManager.get().isTopicPickerDisabled() && config.TopicPickerDefaultSections != null) {
                            defaultSubscriptionFirstRunSections = config.TopicPickerDefaultSections
                        }

                        for (rootSection in config.SectionsToChooseFrom) {
                            if (rootSection.preselected) {
                                if (numberOfCategoriesSelected > 0) {
                                    numberOfCategoriesSelected -= 1
                                    continue
                                }

                                val section = Section(rootSection, rootSection.title)
                                user.addSection(section, true, true, "sstream_default", null)
                                section.isNew = true
                            }
                        }

                        for (rootSection in defaultSubscriptionFirstRunSections) {
                            if (!FlipboardManager.shouldSkipSection(rootSection.remoteid)) {
                                val section = Section(rootSection, rootSection.title)
                                user.addSection(section, true, true, "sstream_default", null)
                                section.isNew = true
                            }
                        }
                    }
                }
            }
        }
    }

    private fun addServiceSection(user: User, serviceName: String?) {
        if (serviceName != null) {
            user.updateAccounts(object : Flap.ResponseCallback() {
                override fun onSuccess(response: Any) {
                    val account = user.getAccount(serviceName)
                    if (account != null) {
                        val section = Section(account.service)
                        section.isNew = true
                        user.addSection(section, "sstream_default")
                    }

                }

                override fun onFailure(error: String) {
                    // ignore
                }
            })
        }
    }

    companion object {
        private val log = Log.get2("sstream")
    }
}
