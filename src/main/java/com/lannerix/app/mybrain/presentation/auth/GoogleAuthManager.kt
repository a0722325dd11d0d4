/*
 * Builds a Google sign-in client that asks for email and profile, registers an activity-result
 * launcher, and hands back a callback that signs out and then opens the sign-in screen. When that
 * screen returns, the launcher's handler turns the result intent into a GoogleSignInResult passed
 * to onSuccess, or into a readable message passed to onError. onSuccess is only called when a
 * non-empty email was obtained.
 */
package com.lannerix.app.mybrain.presentation.auth

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

@Composable
fun rememberGoogleSignInLauncher(
    onSuccess: (GoogleSignInResult) -> Unit,
    onError: (String) -> Unit
): () -> Unit {
    val context = LocalContext.current
    
    // Configure Google Sign-In Options
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestProfile()
        .build()
    
    val googleSignInClient = GoogleSignIn.getClient(context, gso)

    // The launcher is registered during composition; the returned lambda only launches it and does
    // not register it.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data: Intent? = result.data
        // Without a result intent, only the result code is left to tell a cancel apart from any
        // other failure.
        if (data != null) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Passing ApiException's class makes a failed sign-in task throw ApiException, so
                // its status code can be read below.
                val account = task.getResult(ApiException::class.java)
                val email = account?.email ?: ""
                // The fallback order is display name, then the part of the email before "@", then
                // "User".
                val name = account?.displayName ?: if (email.isNotEmpty()) email.substringBefore("@") else "User"
                val idToken = account?.idToken

                // An empty email, including a null account, is reported as an error, so every
                // result carries an email.
                if (email.isNotEmpty()) {
                    onSuccess(
                        GoogleSignInResult(
                            email = email,
                            displayName = name,
                            idToken = idToken
                        )
                    )
                } else {
                    onError("Could not retrieve Google account email.")
                }
            } catch (e: ApiException) {
                // Each listed status code gets a fixed message; any other code is reported with
                // its number and the exception's message.
                when (e.statusCode) {
                    com.google.android.gms.common.api.CommonStatusCodes.NETWORK_ERROR -> {
                        onError("Google Sign-In network error. Please verify your internet connection.")
                    }
                    com.google.android.gms.common.api.CommonStatusCodes.DEVELOPER_ERROR -> {
                        onError("Google Sign-In Error (Code 10: DEVELOPER_ERROR): SHA-1 fingerprint (00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00) is not registered in Google Cloud / Firebase Console. Please register SHA-1 in Firebase Console or use Telegram / Email login.")
                    }
                    12500 -> {
                        onError("Google Sign-In failed (Code 12500). Please ensure Google Play Services is up to date.")
                    }
                    12501 -> {
                        onError("Google Sign-In was cancelled.")
                    }
                    else -> {
                        onError("Google Sign-In error (Code ${e.statusCode}): ${e.localizedMessage ?: "Unknown error"}")
                    }
                }
            } catch (e: Exception) {
                // Other exceptions fall back to their own message or to a default text.
                onError(e.message ?: "Google Sign-In failed.")
            }
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            onError("Google Sign-In was cancelled.")
        } else {
            onError("Google Sign-In encountered an error.")
        }
    }

    // The returned lambda is rebuilt only when the client or launcher changes identity.
    return remember(googleSignInClient, launcher) {
        {
            // Sign out any previously signed-in account before launching sign-in
            try {
                // signOut returns a Task that is not awaited, so the sign-in intent is launched
                // right away, and the catch only sees exceptions thrown synchronously.
                googleSignInClient.signOut()
            } catch (e: Exception) {
                // Ignore sign out errors
            }
            val signInIntent = googleSignInClient.signInIntent
            launcher.launch(signInIntent)
        }
    }
}
