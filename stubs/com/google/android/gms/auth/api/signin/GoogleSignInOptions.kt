package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

/**
 * Stand-in for Play services' Google sign-in options: what the sign-in asks for.
 */
class GoogleSignInOptions private constructor(val email: Boolean, val scopes: List<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private var email = options.email
        private val scopes = options.scopes.toMutableList()

        fun requestEmail() = apply { email = true }

        fun requestScopes(scope: Scope, vararg more: Scope) = apply {
            scopes.add(scope)
            scopes.addAll(more)
        }

        fun build() = GoogleSignInOptions(email, scopes)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false, emptyList())
    }
}
