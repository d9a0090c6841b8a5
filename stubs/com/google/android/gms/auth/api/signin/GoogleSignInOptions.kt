package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Play services' Google sign-in options: what the sign-in asks for; b() is their JSON.
 */
class GoogleSignInOptions private constructor(val email: Boolean, val scopes: List<Scope>) {
    fun b(): JSONObject = JSONObject().put("email", email).put("scopes", JSONArray(scopes.map { it.scopeUri }))

    class Builder(options: GoogleSignInOptions) {
        private var email = options.email
        private val scopes = options.scopes.toMutableList()

        constructor() : this(DEFAULT_SIGN_IN)

        fun requestEmail() = apply { email = true }

        fun requestScopes(scope: Scope, vararg more: Scope) = apply {
            scopes.add(scope)
            scopes.addAll(more)
        }

        fun a(scope: Scope) = requestScopes(scope)

        fun build() = GoogleSignInOptions(email, scopes)

        fun d() = build()
    }

    companion object {
        /**
         * Here DEFAULT_SIGN_IN asks for no scopes and no email, unlike Play services, whose
         * default asks for the user's id and basic profile.
         */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false, emptyList())

        fun fromJson(json: String) = JSONObject(json).let { o ->
            val scopes = o.getJSONArray("scopes")
            GoogleSignInOptions(o.getBoolean("email"), List(scopes.length()) { Scope(scopes.getString(it)) })
        }
    }
}
