package flipboard.service.external

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Keeps the user's sign-in (account name and password) in the device's credential store.
 */
class CredentialHandler(activity: FragmentActivity) {
    val credentialsClient: CredentialsClient = Credentials.getClient(activity)

    private var onSaved: (() -> Unit)? = null

    /**
     * Saves the sign-in, then runs onSaved; when the store asks the user to confirm, onSaved runs
     * once they have answered.
     */
    fun saveCredential(activity: Activity, username: String, password: String, onSaved: () -> Unit) {
        credentialsClient.save(Credential.Builder(username).setPassword(password).build()).addOnCompleteListener { task ->
            val error = task.exception
            if (error is ResolvableApiException) {
                this.onSaved = onSaved
                error.startResolutionForResult(activity, REQUEST_SAVE)
            } else {
                onSaved()
            }
        }
    }

    fun handleCredentialResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SAVE) {
            onSaved?.invoke()
            onSaved = null
        }
    }

    /** Tells callback whether the task succeeded. */
    class TaskCompleteCallback(private val callback: (Boolean) -> Unit) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) = callback(task.isSuccessful)
    }

    companion object {
        const val REQUEST_SAVE = 7101
    }
}
