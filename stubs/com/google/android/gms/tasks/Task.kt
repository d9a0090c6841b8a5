package com.google.android.gms.tasks

/**
 * Stand-in for Play services' Task: the stand-ins' work is done when the task is made, so a task
 * is complete from the start and its listeners run at once.
 */
class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isComplete: Boolean get() = true

    val isSuccessful: Boolean get() = exception == null

    val result: T? get() = value

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        @JvmStatic
        fun <T> forResult(value: T?): Task<T> = Task(value, null)

        @JvmStatic
        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
