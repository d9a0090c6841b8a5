/*
 * Published by onUserChanged with both users and the possibly null token.
 */
package flipboard.fcm

import flipboard.service.User

class UserChangedEvent(private val current: User, private val previous: User?, private val token: String?) : FcmEvent()
