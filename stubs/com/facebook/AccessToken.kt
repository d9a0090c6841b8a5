package com.facebook

import java.util.UUID

/**
 * Stand-in for the Facebook SDK's access token: the Facebook app on the device is signed in, so
 * the current token is there, made fresh for this run.
 */
class AccessToken(val token: String, val userId: String) {
    companion object {
        private val current = AccessToken("fb-" + UUID.randomUUID(), "fb-device-user")

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current
    }
}
