package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.model.WebLink
import flipboard.toolbox.MessageListener
import flipboard.toolbox.events.EventBus
import flipboard.toolbox.events.MessageBus
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The signed-in user (or the anonymous one, "0"): accounts with services, magazines, the
 * sections it follows.
 */
class User(@JvmField var userId: String) {
    enum class Message { SYNC_SUCCEEDED, SYNC_FAILED, UNREAD_NOTIFICATIONS_UPDATED, GROUP_MAGAZINE_CREATED, ITEM_HIDDEN, ACCOUNT_ADDED, ACCOUNT_REMOVED, COMMUNITY_GROUP_UPDATED }

    private val accounts = HashMap<String, Account>()
    private var magazines: List<Magazine> = emptyList()
    private val mutedUserIds = HashSet<String>()
    private val syncListeners = CopyOnWriteArrayList<MessageListener>()

    var sections: List<Section> = emptyList()
        private set

    val isLoggedIn: Boolean get() = userId != "0"

    /** What happens to the user: the end of each sync, a change of its unread notifications. */
    val events = EventBus<Message>()

    /** The notifications the user has not seen, as the last sync counted them. */
    var unreadNotificationCount = 0

    private var lastRefreshTime = 0L

    private var pendingAlert: String? = null

    fun getAccount(service: String?): Account? = accounts[service]

    /** The web pages the user's account with service links to, such as its settings. */
    fun getWebLinks(service: String?): List<WebLink> = getAccount(service)?.profile?.webLinks.orEmpty()

    /** A message the server holds for the user, shown before any other prompt. */
    fun getPendingAlert() = pendingAlert

    fun resetService(service: String) {
        accounts.remove(service)
    }

    fun updateAccount(account: Account?) {
        account?.let { accounts[it.service] = it }
    }

    /** The services the user saves pages to read later, each also among the accounts. */
    var readLaterServices: List<String> = emptyList()
        private set

    fun setServices(services: List<UserService>?, readLaterServices: List<UserService>?) {
        accounts.clear()
        this.readLaterServices = readLaterServices.orEmpty().map { it.service }
        (services.orEmpty() + readLaterServices.orEmpty()).forEach { accounts[it.service] = Account(it) }
    }

    fun magazines(): List<Magazine> = magazines

    fun setMagazines(magazines: List<Magazine>?) {
        this.magazines = magazines.orEmpty()
    }

    fun findSectionByRemoteId(remoteId: String?): Section? = sections.find { it.matchesId(remoteId) }

    /** The user's own magazine with this target, if any. */
    fun getMagazine(magazineTarget: String?): Magazine? = magazineTarget?.let { target -> magazines.find { it.magazineTarget == target } }

    /** Whether the user may invite contributors to this magazine: it is one of the user's. */
    fun canInvite(magazineTarget: String?) = getMagazine(magazineTarget) != null

    /**
     * The user's section with this remote id, or a new one made from the given fields.
     */
    fun getSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): Section =
            findSectionByRemoteId(remoteId) ?: Section(TocSection(remoteId).also {
                it.feedType = feedType
                it.title = title
                it.service = service
                it.imageURL = imageUrl
            })
    /** Registers a section, so that lookups by its remote id find this instance. */
    fun addSection(section: Section) {
        sections = sections + section
    }

    fun getOrCreateSection(remoteId: String, title: String?, service: String?, feedType: String?, imageUrl: String?): Section =
            findSectionByRemoteId(remoteId) ?: Section(remoteId, feedType, title, service, imageUrl, false).also { addSection(it) }

    /** The user's section of the link, made and registered when there is none. */
    fun findOrCreateSection(link: FeedSectionLink): Section = getOrCreateSection(link.remoteid, link.title, link.service, link.feedType, link.getImage())
    /** The section a link leads to: the user's, or a new one made from the link. */
    fun getSectionForLink(link: FeedSectionLink): Section = getOrCreateSection(link.remoteid, link.title, link.service, link.feedType, link.image?.smallURL)

    fun isServiceLoggedIn(service: String?) = getAccount(service) != null

    /** The user becomes the account uid, whose sections are then synced from the server. */
    fun setUid(uid: String) {
        userId = uid
        refresh()
    }

    fun addSyncListener(listener: MessageListener) {
        syncListeners.add(listener)
    }

    fun removeSyncListener(listener: MessageListener) {
        syncListeners.remove(listener)
    }

    /**
     * Whether the last sync started long enough before now to sync again.
     */
    fun shouldRefresh(now: Long) = now - lastRefreshTime >= REFRESH_INTERVAL

    /** Whether a sync of the user's sections is on its way. */
    @Volatile
    var syncInProgress = false
        private set

    /**
     * Syncs the sections the user follows from the server; the sync listeners, listener and
     * events hear how it ended.
     */
    fun refresh(listener: MessageListener? = null) {
        lastRefreshTime = System.currentTimeMillis()
        syncInProgress = true
        FlipboardManager.instance.flapClient.api.getSections().subscribeOnIo().doOnTerminate { syncInProgress = false }.subscribe({ response ->
            sections = response.sections.orEmpty().map { Section(it) }
            pendingAlert = response.alert
            unreadNotificationCount = response.unreadNotificationCount
            syncListeners.forEach { it.onSyncResult(this, Message.SYNC_SUCCEEDED, null) }
            listener?.onSyncResult(this, Message.SYNC_SUCCEEDED, null)
            events.publish(Message.SYNC_SUCCEEDED)
            events.publish(Message.UNREAD_NOTIFICATIONS_UPDATED)
        }, {
            syncListeners.forEach { it.onSyncResult(this, Message.SYNC_FAILED, null) }
            listener?.onSyncResult(this, Message.SYNC_FAILED, null)
            events.publish(Message.SYNC_FAILED)
        })
    }

    /** Fetches the user's accounts and magazines from the server again; callback hears how it went. */
    fun refreshUserInfo(callback: Flap.FlapCallback<UserInfo>?) {
        FlipboardManager.instance.flapClient.api.getUserInfo().subscribeOnIo().subscribe({ info ->
            setServices(info.myServices, info.myReadLaterServices)
            setMagazines(info.magazines)
            callback?.onSuccess(info)
        }, { callback?.onError(it.message) })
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

    /** What the user did to an item from its menu. */
    enum class ItemActionMessage { DISINTEREST, OFF_TOPIC, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    class ItemActionEvent(val message: ItemActionMessage, val item: FeedItem)

    /** The user's actions on items, for the screens that answer them (a thank-you, an undo). */
    val itemActionBus = EventBus<ItemActionEvent>()

    /** item no longer shows in the user's feeds; textRes tells the user why. */
    class HiddenItemMessage(val item: FeedItem, val textRes: Int) : MessageBus.Message<Message>(Message.ITEM_HIDDEN)

    /** A change of the user's sections; a new group magazine comes with its title and root topic. */
    class UserEvent(message: Message, val section: Section, val title: String?, val rootTopicId: String?) : MessageBus.Message<Message>(message)

    val userEventBus = MessageBus<UserEvent, Message>()

    /** The source domains whose items the user chose not to see. */
    private val mutedSources = HashSet<String>()

    fun unmuteSources(domains: List<String>) {
        mutedSources.removeAll(domains)
    }

    private val coverStories by lazy { Section(TocSection("auth/flipboard/coverstories")) }

    /** The user's first section, the cover stories; its own entry when the user follows it. */
    fun primarySection(): Section = findSectionByRemoteId(coverStories.id) ?: coverStories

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

    companion object {
        private val REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(10)
    }
}
