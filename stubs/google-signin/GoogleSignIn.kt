/*
 * Stand-in for Google Sign-In (play-services-auth), which this build can't have: a sign-in service.
 * The client's sign-in Intent asks the host for an account; the host (a test, or the start run)
 * hands the result Intent back with the account in its extras, or a status code for a failure.
 */
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInAccount(val email: String?, val displayName: String?, val idToken: String?)

class GoogleSignInOptions private constructor() {
    class Builder(@Suppress("UNUSED_PARAMETER") base: GoogleSignInOptions) {
        fun requestEmail() = this
        fun requestProfile() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
    fun signOut() = Unit
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_DISPLAY_NAME = "display_name"
    const val EXTRA_ID_TOKEN = "id_token"
    const val EXTRA_STATUS_CODE = "status_code"

    fun getClient(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") options: GoogleSignInOptions) = GoogleSignInClient()

    fun getSignedInAccountFromIntent(data: Intent): Task<GoogleSignInAccount> =
        if (data.hasExtra(EXTRA_STATUS_CODE)) {
            Task(null, ApiException(data.getIntExtra(EXTRA_STATUS_CODE, 0)))
        } else {
            Task(GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN)), null)
        }
}
