/* Stand-in for Google Play services' Task: an already finished result or failure. */
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val failure: Exception?) {
    fun <X : Throwable> getResult(type: Class<X>): T? {
        if (failure != null) throw if (type.isInstance(failure)) type.cast(failure)!! else RuntimeException(failure)
        return result
    }
}
