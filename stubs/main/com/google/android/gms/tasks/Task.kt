// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which comes
// only with Play services: the members Scanner.kt calls. A Task here is finished when it is made, so
// each listener runs as it is added, and only the one that matches the outcome.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnCanceledListener { fun onCanceled() }
fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> private constructor(private val result: T?, private val failure: Exception?, private val canceled: Boolean) {
    /**
     * Runs listeners at once; Play services posts them to the main thread.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (!canceled && failure == null) listener.onSuccess(result as T)
        return this
    }
    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> {
        if (canceled) listener.onCanceled()
        return this
    }
    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let { listener.onFailure(it) }
        return this
    }

    companion object {
        fun <T> succeeded(result: T) = Task(result, null, false)
        fun <T> failed(e: Exception) = Task<T>(null, e, false)
        fun <T> canceled() = Task<T>(null, null, true)
    }
}
