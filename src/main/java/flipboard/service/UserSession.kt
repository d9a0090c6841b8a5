package flipboard.service

import flipboard.toolbox.events.MessageBus

/**
 * The state of the user's time in the app: whether a feed is refreshing, and the messages for the
 * screens that show the user's items.
 */
class UserSession(user: User) : UserHolder(user) {
    var isRefreshing = false

    val messageBus = MessageBus<User.HiddenItemMessage, User.Message>()
}
