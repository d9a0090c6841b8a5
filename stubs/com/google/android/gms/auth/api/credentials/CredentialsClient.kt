package com.google.android.gms.auth.api.credentials

import com.google.android.gms.tasks.Task

/**
 * Stand-in for Play services' credential store: the device's saved sign-ins, kept in memory by
 * account name, saved and deleted without asking the user.
 */
class CredentialsClient {
    fun save(credential: Credential): Task<Void> {
        synchronized(saved) { saved[credential.id] = credential }
        return Task.forResult(null)
    }

    /** Fails when no credential of that name is saved. */
    fun delete(credential: Credential): Task<Void> {
        val removed = synchronized(saved) { saved.remove(credential.id) }
        return if (removed != null) Task.forResult(null) else Task.forException(IllegalArgumentException("no such credential"))
    }

    companion object {
        /** The saved credentials, by account name. */
        @JvmField
        val saved = HashMap<String, Credential>()
    }
}
