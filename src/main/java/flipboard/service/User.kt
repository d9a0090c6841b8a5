package flipboard.service

import flipboard.model.Magazine
import flipboard.model.UserService

/**
 * The signed-in user (or the anonymous one): accounts with services, magazines, muted users.
 */
class User(@JvmField val userId: String) {
    private val accounts = HashMap<String, Account>()
    private var magazines: List<Magazine> = emptyList()
    private val mutedUserIds = HashSet<String>()

    fun getAccount(service: String?): Account? = accounts[service]

    fun setServices(services: List<UserService>?, readLaterServices: List<UserService>?) {
        accounts.clear()
        (services.orEmpty() + readLaterServices.orEmpty()).forEach { accounts[it.service] = Account(it) }
    }

    fun magazines(): List<Magazine> = magazines

    fun setMagazines(magazines: List<Magazine>) {
        this.magazines = magazines
    }

    fun isMuted(userid: String?) = userid in mutedUserIds

    /**
     * For usage events: subscriber, non_subscriber, or not_logged_in to the service.
     */
    fun paywallStatus(service: String?): String {
        val account = getAccount(service) ?: return "not_logged_in"
        return if (account.isSubscriber()) "subscriber" else "non_subscriber"
    }

    fun paywallAccessLevel(service: String?): String {
        val account = getAccount(service) ?: return "none"
        return if (account.hasFullAccess()) "full" else "limited"
    }
}
