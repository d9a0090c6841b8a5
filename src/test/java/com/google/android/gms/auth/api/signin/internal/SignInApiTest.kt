/*
 * Runs one sign-in and sign-out round trip under Robolectric and checks what each half leaves
 * behind. The request built from the client passes through SignInService.INSTANCE.answer. Both
 * halves are checked against SignInService.INSTANCE and against what d.a(context) returns. The
 * order matters, because the sign-out assertions only mean something once the sign-in has stored
 * an account.
 */
package com.google.android.gms.auth.api.signin.internal

import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.common.internal.g as ClientSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** g signs in through the sign-in service stand-in, stores the account, and signs out. */
@RunWith(RobolectricTestRunner::class)
class SignInApiTest {
    @Test
    fun signsInWithTheDeviceAccountAndSignsOut() {
        val context = RuntimeEnvironment.getApplication()
        val options = GoogleSignInOptions.Builder().requestEmail().d()
        val client = com.google.android.gms.common.api.d(context,
                h(context, Looper.getMainLooper(), ClientSettings(setOf(Scope("profile"))), options, null, null))
        val api = g()
        // The !! makes the test fail at once if the reply carried no account.
        val account = api.a(SignInService.INSTANCE.answer(context, api.a(client))).signInAccount!!
        assertEquals(GoogleSignInClient.DEVICE_ACCOUNT, account.email)
        assertEquals(account.c, d.a(context).a()!!.c)
        // The client asked for the settings' scope too.
        assertEquals(listOf("profile"), d.a(context).b()!!.scopes.map { it.scopeUri })

        val signOut = api.b(client) as BasePendingResult<*>
        // Status code 0 is the Play services success code, so the sign-out completed.
        assertEquals(0, (signOut.result as Status).statusCode)
        assertNull(SignInService.INSTANCE.account)
        assertNull(d.a(context).a())
    }
}
