package flipboard.service

import flipboard.model.Magazine
import flipboard.model.UserService
import flipboard.toolbox.MessageListener
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The signed-in user (or the anonymous one, "0"): accounts with services, magazines, the
 * sections it follows.
 */
class User(@JvmField val userId: String) {
    enum class Message { SYNC_SUCCEEDED, SYNC_FAILED }

    private val accounts = HashMap<String, Account>()
    private var magazines: List<Magazine> = emptyList()
    private val mutedUserIds = HashSet<String>()
    private val syncListeners = CopyOnWriteArrayList<MessageListener>()

    var sections: List<Section> = emptyList()
        private set

    val isLoggedIn: Boolean get() = userId != "0"

    private var pendingAlert: String? = null

    fun getAccount(service: String?): Account? = accounts[service]

    /** A message the server holds for the user, shown before any other prompt. */
    fun getPendingAlert() = pendingAlert

    fun resetService(service: String) {
        accounts.remove(service)
    }

    fun updateAccount(account: Account?) {
        account?.let { accounts[it.service] = it }
    }

    fun setServices(services: List<UserService>?, readLaterServices: List<UserService>?) {
        accounts.clear()
        (services.orEmpty() + readLaterServices.orEmpty()).forEach { accounts[it.service] = Account(it) }
    }

    fun magazines(): List<Magazine> = magazines

    fun setMagazines(magazines: List<Magazine>?) {
        this.magazines = magazines.orEmpty()
    }

    fun findSectionByRemoteId(remoteId: String?): Section? = sections.find { it.matchesId(remoteId) }

    fun addSyncListener(listener: MessageListener) {
        syncListeners.add(listener)
    }

    /**
     * Syncs the sections the user follows from the server; the sync listeners hear how it ended.
     */
    fun refresh() {
        FlipboardManager.instance.flapClient.api.getSections().subscribeOnIo().subscribe({ response ->
            sections = response.sections.orEmpty().map { Section(it) }
            pendingAlert = response.alert
            syncListeners.forEach { it.onSyncResult(this, Message.SYNC_SUCCEEDED, null) }
        }, {
            syncListeners.forEach { it.onSyncResult(this, Message.SYNC_FAILED, null) }
        })
    }

    /** Whether the user has an account of the app's own (signed in with an email). */
    val isSignedIn: Boolean get() = getAccount("flipboard") != null

    val isAnonymous: Boolean get() = !isSignedIn

    /** Whether only the user's followers see the profile; kept with the app's own account. */
    var privateProfile: Boolean
        get() = getAccount("flipboard")?.profile?.privateProfile ?: false
        set(value) {
            getAccount("flipboard")?.profile?.privateProfile = value
        }

    fun getAccounts(): Collection<Account> = accounts.values

    fun clearAccount() {
        accounts.clear()
        magazines = emptyList()
    }

    /** Tells the app the user's account changed. */
    fun save() {
        FlipboardManager.instance.messageBus.post(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, this)
    }

    /** Asked before the user's local state goes to the server. */
    interface UpsyncGate {
        fun allowUpsync(): Boolean
    }

    private val upsyncGates = CopyOnWriteArrayList<UpsyncGate>()

    var upsyncAllowed = false

    /** The remote ids of sections followed here and not yet sent to the server. */
    var pendingUserState: List<String>? = null

    fun addUpsyncGate(gate: UpsyncGate) {
        upsyncGates.add(gate)
    }

    /**
     * Follows section here; with sync, and when signed in, the sections followed here go to the
     * server.
     */
    fun addSection(section: Section, sync: Boolean, navFrom: String) {
        if (sections.none { it.isSameSection(section) }) {
            sections = sections + section
            pendingUserState = pendingUserState.orEmpty() + section.id
        }
        if (sync && isLoggedIn) {
            val state = pendingUserState
            pendingUserState = null
            syncToServerEvents(state).subscribe({}, { pendingUserState = state })
        }
    }

    /**
     * Sends state (sections followed here) to the server when every gate allows it; emits once
     * when done.
     */
    fun syncToServerEvents(state: List<String>?): Observable<Any> {
        if (state.isNullOrEmpty() || !upsyncGates.all { it.allowUpsync() }) {
            return Observable.just(Unit)
        }
        return FlipboardManager.instance.flapClient.api.addSections(state).subscribeOnIo().map { it as Any }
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
