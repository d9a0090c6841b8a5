package com.google.android.gms.auth.api.signin

/**
 * Stand-in for Play services' signed-in Google account, with the tokens a server checks.
 */
class GoogleSignInAccount(val email: String?, val idToken: String?, val serverAuthCode: String?)
