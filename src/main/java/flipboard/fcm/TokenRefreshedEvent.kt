/*
 * Published on token refresh for eligible users, carrying the possibly null token.
 */
package flipboard.fcm

class TokenRefreshedEvent(private val token: String?) : FcmEvent()
