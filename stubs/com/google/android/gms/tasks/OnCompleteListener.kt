package com.google.android.gms.tasks

/**
 * Stand-in for Play services' task listener.
 */
fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
