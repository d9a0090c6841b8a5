package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.toolbox.subscribeOnIo
import retrofit2.HttpException

/**
 * The calls to the app's server that report through callbacks.
 */
class Flap(private val manager: FlipboardManager) {
    abstract class LoginResponseCallback {
        abstract fun onSuccess(response: Any)
        abstract fun onFailure(errorResponse: Int, failure: Int, message: String?)
        open fun onMaintenance() {}
    }

    interface ResponseCallback {
        fun onSuccess(response: Any?)
        fun onFailure(errorMessage: String)
    }

    fun login(user: User, email: String, password: String, callback: LoginResponseCallback) {
        reportLogin(manager.flapClient.api.login(email, password), callback)
    }

    private fun reportLogin(reply: rx.Observable<UserInfo>, callback: LoginResponseCallback) {
        reply.subscribeOnIo().subscribe({ info ->
            if (info.success) callback.onSuccess(info) else callback.onFailure(info.errorcode, info.errorcode, info.errormessage)
        }, { error ->
            if (error is HttpException && error.code() == 503) callback.onMaintenance() else callback.onFailure(0, 0, error.message)
        })
    }

    /**
     * Fetches the likes, shares and comments of items.
     */
    fun fetchCommentary(user: User, items: List<FeedItem>, callback: ResponseCallback) {
        manager.flapClient.api.getActivity(items.mapNotNull { it.id }).subscribeOnIo()
                .subscribe({ callback.onSuccess(it) }, { callback.onFailure(it.toString()) })
    }

    /**
     * Loads section's feed from the server; emits whether a load started (none while one runs).
     */
    fun syncSection(section: Section): rx.Observable<Boolean> = rx.Observable.fromCallable { FeedUpdater.refreshSection(section, false) }

    companion object {
        /**
         * The language to fall back to for locale: "pt" for "pt_BR"; language when locale is
         * only a language.
         */
        @JvmStatic
        fun localeFallback(language: String, locale: String): String = locale.substringBefore('_').ifEmpty { language }
    }
}
