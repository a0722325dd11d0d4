/*
 * Stand-in for the Google Play services parts that Google Sign-In's caller uses: ApiException,
 * its status codes, and the Task that carries a sign-in result.
 */
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode: ")

object CommonStatusCodes {
    const val NETWORK_ERROR = 7
    const val DEVELOPER_ERROR = 10
}
