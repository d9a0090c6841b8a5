/*
 * Handles an install referrer broadcast by reading the "referrer" extra as a Play Store query
 * string. If a "flipit" parameter is present, the flap client lengthens it on the IO scheduler,
 * and the result or error goes to TermsOfUse.lengthenUrlSubject. The utm parameters are submitted
 * as an install attribution usage event. Depending on medium and source, an installed version or
 * briefing flags are saved in shared preferences. After that, the same intent is passed on to the
 * analytics and Adjust referrer receivers.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.model.LengthenURLResponse
import flipboard.terms.TermsOfUse
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log
import okhttp3.HttpUrl

class ReferredHandler : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val queryString = intent.getStringExtra("referrer")
        Log.mainLog.info("ReferredHandler.onReceive")
        if (queryString != null && !queryString.isBlank()) {
            Log.mainLog.info("ReferredHandler queryString: $queryString")
            // The extra is a bare query string, so it is appended to a Play Store URL so that
            // HttpUrl can split its parameters. If parse returns null, only the forwarding at the
            // end runs.
            val url = HttpUrl.parse("https://play.google.com/store/apps/details?$queryString")
            if (url != null) {
                Log.mainLog.info("ReferredHandler url: $url")
                val flipitURL = url.queryParameter("flipit")
                if (flipitURL != null && !flipitURL.isBlank()) {
                    Log.mainLog.info("ReferredHandler flipitURL: $flipitURL")
                    // Success stores the response and completes the subject, while failure errors
                    // it, so listeners get at most one outcome.
                    FlipboardManager.instance.flapClient.lengthenURL(flipitURL).subscribeOnIo().doOnNext(LengthenUrlAction(context)).doOnError(LengthenUrlErrorAction.errorCallback).subscribe(SubscriberAdapter())
                }

                val medium = url.queryParameter("utm_medium")
                val source = url.queryParameter("utm_source")
                val campaign = url.queryParameter("utm_campaign")

                // If building or submitting the event throws, the manager is initialized from the
                // application context and the event is not resubmitted.
                try {
                    UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                            .set(UsageEvent.CommonEventData.target_id, campaign)
                            .set(UsageEvent.CommonEventData.type, url.queryParameter("utm_content"))
                            .set(UsageEvent.CommonEventData.item_type, url.queryParameter("utm_term"))
                            .set(UsageEvent.CommonEventData.source, source)
                            .set(UsageEvent.CommonEventData.method, medium)
                            .set(UsageEvent.CommonEventData.url, flipitURL)
                            .submit()
                } catch(ignore: Exception) {
                    FlipboardManager.initialize(context.applicationContext)
                }

                // The match is exact and case-sensitive. For example,
                // utm_medium=seneca&utm_source=abc stores "abc" as installed_version, while a
                // blank source stores nothing.
                if ("seneca" == medium) {
                    if (source != null && !source.isBlank()) {
                        FlipboardManager.instance.cachedInstalledVersion = null
                        val editor = FlipboardManager.sharedPreferences.edit()
                        editor.putString("installed_version", source)
                        editor.apply()
                    }
                }
                // The campaign is written together with the briefing flag, even when utm_campaign
                // is absent.
                if ("briefing" == source) {
                    val editor = FlipboardManager.sharedPreferences.edit()
                    editor.putBoolean("from_briefing", true)
                    editor.putString("campaign", campaign)
                    editor.apply()
                }
            }
        }

        com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent)
        com.adjust.sdk.AdjustReferrerReceiver().onReceive(context, intent)
    }

    /**
     * The value is cast to LengthenURLResponse and stored as its toString form. The subject is
     * then completed, so later emissions reach no one.
     */
    private class LengthenUrlAction(val context: Context) : rx.functions.Action1<Any> {

        override fun call(o: Any?) {
            val lengthenURLResponse = o as LengthenURLResponse
            Log.mainLog.info("ReferredHandler lengthenURLResponse: " + lengthenURLResponse)
            val sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("key_playstore_flipit_redirect", lengthenURLResponse.toString())
            editor.apply()
            TermsOfUse.lengthenUrlSubject.onNext(lengthenURLResponse)
            TermsOfUse.lengthenUrlSubject.onCompleted()
        }
    }

    /**
     * One shared instance from the companion is reused for every broadcast. Its value is cast to
     * Throwable before being passed on.
     */
    private class LengthenUrlErrorAction : rx.functions.Action1<Any> {

        override fun call(o: Any?) {
            val throwable = o as Throwable
            TermsOfUse.lengthenUrlSubject.onError(throwable)
        }

        companion object {
            val errorCallback = LengthenUrlErrorAction()
        }
    }

}
