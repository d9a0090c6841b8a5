package com.google.android.gms.auth.api.signin

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import java.util.UUID

/**
 * Stand-in for Play services' signed-in Google account, with the tokens a server checks; c is the
 * id its stored entries are keyed by, c() its JSON.
 */
class GoogleSignInAccount @JvmOverloads constructor(val email: String?, val idToken: String?, val serverAuthCode: String?,
                                                    @JvmField val c: String = UUID.randomUUID().toString()) : Parcelable {
    fun c(): JSONObject = JSONObject().put("id", c).put("email", email).put("tokenId", idToken).put("serverAuthCode", serverAuthCode)

    override fun describeContents() = 0

    /**
     * Unlike Play services, which writes a safe-parcel header and field ids, this stub writes the
     * four strings bare and in order, so only its own CREATOR reads them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(email)
        dest.writeString(idToken)
        dest.writeString(serverAuthCode)
        dest.writeString(c)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GoogleSignInAccount> {
            override fun createFromParcel(source: Parcel) = GoogleSignInAccount(source.readString(), source.readString(), source.readString(), source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<GoogleSignInAccount>(size)
        }

        fun fromJson(json: String) = JSONObject(json).let {
            GoogleSignInAccount(it.optString("email", null), it.optString("tokenId", null), it.optString("serverAuthCode", null), it.getString("id"))
        }
    }
}
