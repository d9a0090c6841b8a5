package com.google.android.gms.auth.api.credentials

/**
 * Stand-in for Play services' saved sign-in credential: an account name and its password.
 */
class Credential private constructor(val id: String, val password: String?) {
    class Builder(private val id: String) {
        private var password: String? = null

        fun setPassword(password: String?) = apply { this.password = password }

        fun build() = Credential(id, password)
    }
}
