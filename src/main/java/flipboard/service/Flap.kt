package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.toolbox.observeOnMainThread
import flipboard.model.flapresponse.SearchResponse
import flipboard.toolbox.subscribeOnIo
import okhttp3.HttpUrl
import retrofit2.HttpException
import java.util.concurrent.atomic.AtomicInteger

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

    interface ResultCallback {
        fun onSuccess(result: Any)
        fun onFailure(code: Int, subCode: Int, message: String?)
    }

    interface FlapCallback<T> {
        fun onSuccess(result: T)
        fun onError(message: String?)
    }

    /** The lists of people to follow that the server suggests: on a service, or among the contacts' emails. */
    enum class FollowListType { SUGGESTED_FOLLOWERS, SUGGESTED_FOLLOWERS_FROM_EMAIL }

    private val loginsInFlight = AtomicInteger()

    /** Whether a sign-in or an account change is on its way to the server. */
    val isLoginInProgress: Boolean get() = loginsInFlight.get() > 0

    fun login(user: User, email: String, password: String, callback: LoginResponseCallback) {
        reportLogin(manager.flapClient.api.login(email, password), callback)
    }

    private fun reportLogin(reply: rx.Observable<UserInfo>, callback: LoginResponseCallback) {
        reply.subscribeOnIo().doOnSubscribe { loginsInFlight.incrementAndGet() }.doOnTerminate { loginsInFlight.decrementAndGet() }.subscribe({ info ->
            if (info.success) callback.onSuccess(info) else callback.onFailure(info.errorcode, info.errorsubcode, info.errormessage)
        }, { error ->
            if (error is HttpException && error.code() == 503) callback.onMaintenance() else callback.onFailure(0, 0, error.message)
        })
    }

    /**
     * Changes the profile of the user's account of the app's own.
     */
    fun updateAccount(user: User, name: String, bio: String, avatarUrl: String, username: String, callback: LoginResponseCallback) {
        reportLogin(manager.flapClient.api.updateAccountProfile(name, bio, avatarUrl, username), callback)
    }

    /**
     * The address of a page of the server's, for user, with the given names and values as its
     * query.
     */
    fun getServiceUrl(path: String, user: User, vararg namesAndValues: Any?): String {
        val url = HttpUrl.get(manager.flapBaseUrl + path).newBuilder()
                .addQueryParameter("userid", user.userId)
                .addQueryParameter("udid", manager.udid)
        for (i in 0 until namesAndValues.size - 1 step 2) {
            url.addQueryParameter(namesAndValues[i].toString(), namesAndValues[i + 1]?.toString())
        }
        return url.build().toString()
    }

    /**
     * Signs the user in to a service with its user name and password, for services whose config
     * says so.
     */
    inner class NativeLoginRequest(private val user: User, private val service: ConfigService) {
        @JvmField
        var callback: ResultCallback? = null
        @JvmField
        var username: String? = null
        @JvmField
        var password: String? = null

        fun execute() {
            manager.flapClient.api.nativeLogin(service.id, username.orEmpty(), password.orEmpty()).subscribeOnIo()
                    .doOnSubscribe { loginsInFlight.incrementAndGet() }.doOnTerminate { loginsInFlight.decrementAndGet() }
                    .subscribe({ info ->
                        if (info.success) callback?.onSuccess(info) else callback?.onFailure(info.errorcode, info.errorcode, info.errormessage)
                    }, { error -> callback?.onFailure(0, 0, error.message) })
        }
    }

    /**
     * Turns the news-stream app's token for user into the user's id and session ids (userid, udid,
     * tuuid).
     */
    inner class ConvertTokenRequest(private val user: User) {
        fun request(token: String?, callback: ResponseCallback) = report(manager.flapClient.api.convertToken(token.orEmpty()), callback)
    }

    /**
     * Loads the page of service's list of sections at pageKey, a path under the server's social
     * calls, for the user.
     */
    fun loadSectionList(user: User, service: ConfigService, pageKey: String, callback: ResponseCallback) {
        manager.flapClient.api.getSectionList("v1/social/$pageKey").subscribeOnIo().subscribe({ result ->
            if (result.success) callback.onSuccess(result) else callback.onFailure(result.errormessage ?: "failed")
        }, { callback.onFailure(it.toString()) })
    }

    /**
     * Fetches the likes, shares and comments of items.
     */
    fun fetchCommentary(user: User, items: List<FeedItem>, callback: ResponseCallback) {
        manager.flapClient.api.getActivity(items.mapNotNull { it.id }).subscribeOnIo()
                .subscribe({ callback.onSuccess(it) }, { callback.onFailure(it.toString()) })
    }

    /** The server's API, for the calls that report through observables. */
    val client: FlapNetwork get() = manager.flapClient.api

    /** The board behind section, as the first of the results. */
    fun getBoard(section: Section) = manager.flapClient.boards(section)

    /** Searches for sections of the kind type (such as "topic"), off the main thread. */
    fun searchSections(term: String, type: String) = client.searchSections(term, type).subscribeOnIo()

    /**
     * Shares item with the user's followers on service.
     */
    fun share(service: String, item: FeedItem, callback: ResponseCallback) = report(manager.flapClient.api.share(service, item.id, item.sourceURL), callback)

    /**
     * Saves item's page to the user's read-later service.
     */
    fun readLater(service: String, item: FeedItem, callback: ResponseCallback) = report(manager.flapClient.api.readLater(service, item.sourceURL, item.title), callback)

    /**
     * Takes item out of the user's magazine magazineId.
     */
    fun removeFromMagazine(magazineId: String, item: FeedItem, callback: ResponseCallback) = report(manager.flapClient.api.removeFromMagazine(magazineId, item.id), callback)

    /**
     * Tells callback, on the main thread, the server's answer: a reply without success is a
     * failure with its message.
     */
    private fun report(reply: rx.Observable<Map<String, Any>>, callback: ResponseCallback) {
        reply.subscribeOnIo().observeOnMainThread().subscribe({ result ->
            if (result["success"] == true) callback.onSuccess(result) else callback.onFailure(result["errormessage"]?.toString() ?: result.toString())
        }, { error -> callback.onFailure(error.toString()) })
    }

    /**
     * The people whose name or user name matches query ("@ann" or "ann"), of the result kind type.
     */
    fun searchUsers(query: String, type: String): rx.Observable<SearchResponse> = manager.flapClient.api.searchUsers(query, type).subscribeOnIo()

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
