/*
 * Collects every sign-in path on one screen: email login or registration, a three-step password
 * reset, Google sign-in and a Telegram PIN. All form fields and messages are remembered
 * MutableState holders. They are passed as state objects to suspend helpers (authenticate,
 * sendResetCode, verifyResetCode, resetPassword, verifyTelegramPinAndAuthorize,
 * handleGoogleSignInResult), so those helpers can change them directly. resetStep picks which form
 * is drawn. Every backend step except the PIN check goes through submit, which launches it in this
 * screen's coroutine scope.
 */
package com.lannerix.app.mybrain.presentation.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Login and Register tabs, the password reset steps, Google sign-in and the Telegram PIN.
 * Every way in ends in onAuthSuccess(name, email, accessToken, refreshToken).
 */
@Composable
fun LoginRegisterScreen(onAuthSuccess: (name: String, email: String, accessToken: String, refreshToken: String) -> Unit) {
    // The scope belongs to this composable, so steps still running are cancelled when the screen
    // leaves composition, for example after navigating to the dashboard with login popped.
    val scope = rememberCoroutineScope()
    // 0 is Login and 1 is Register, matching the order of the tab titles; the index also decides
    // whether the Name field shows, which label the main button has, and it is passed to
    // authenticate.
    val selectedAuthTab = remember { mutableIntStateOf(0) }
    // One email state serves the login form and every reset step, so an address typed on login
    // carries into the reset flow and is what sendResetCode, verifyResetCode and resetPassword
    // receive.
    val email = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // isLoading disables the login and reset buttons only; the Google and PIN buttons ignore it.
    val isLoading = remember { mutableStateOf(false) }
    // Shown in the error colour under whichever form is active; submit clears it, and so do the
    // Google and PIN buttons before they start.
    val errorMessage = remember { mutableStateOf("") }
    val infoMessage = remember { mutableStateOf("") }
    // Password reset: 0 is off, then 1 e-mail, 2 code, 3 new password
    val resetStep = remember { mutableIntStateOf(0) }
    val resetCode = remember { mutableStateOf("") }
    // Handed to verifyResetCode as state and read by resetPassword, carrying the result of step 2
    // into step 3.
    val resetToken = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val manualPin = remember { mutableStateOf("") }
    // The PIN flow has its own busy flag, separate from isLoading, because it does not go through
    // submit.
    val isVerifyingPin = remember { mutableStateOf(false) }
    // Only verifyTelegramPinAndAuthorize receives this; nothing else on this screen reads it.
    val isAuthorized = remember { mutableStateOf(false) }

    // Clears the last outcome, then runs one backend step with the loading flag set
    fun submit(step: suspend () -> Unit) {
        errorMessage.value = ""
        infoMessage.value = ""
        isLoading.value = true
        // submit only raises isLoading; each step launched through it is handed the isLoading
        // state, so lowering it is up to that step.
        scope.launch { step() }
    }

    // Google success runs the backend exchange through submit so the loading state shows, while a
    // Google-side failure only sets errorMessage because no backend step ran.
    val launchGoogleSignIn = rememberGoogleSignInLauncher(
        onSuccess = { result -> submit { handleGoogleSignInResult(result, isLoading, onAuthSuccess, errorMessage) } },
        onError = { errorMessage.value = it }
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("TGBOT Builder", style = MaterialTheme.typography.headlineSmall)
        // 0 draws the login forms, 1 and 2 the first reset steps, and any other value falls to the
        // new-password form.
        when (resetStep.intValue) {
            0 -> {
                TabRow(selectedTabIndex = selectedAuthTab.intValue) {
                    listOf("Login", "Register").forEachIndexed { index, title ->
                        Tab(
                            selected = selectedAuthTab.intValue == index,
                            onClick = { selectedAuthTab.intValue = index },
                            text = { Text(title) }
                        )
                    }
                }
                AuthField(email, "Email")
                // Name shows only on Register, but its value survives switching tabs and is passed
                // to authenticate in both modes.
                if (selectedAuthTab.intValue == 1) AuthField(name, "Name")
                AuthField(password, "Password", secret = true)
                // Nothing reaches the backend until email and password are both non-blank; name is
                // not checked here.
                Button(enabled = !isLoading.value, modifier = Modifier.fillMaxWidth(), onClick = {
                    if (email.value.isBlank() || password.value.isBlank()) {
                        errorMessage.value = "Please enter your email and password."
                    } else {
                        submit { authenticate(isLoading, selectedAuthTab, email, name, password, errorMessage, onAuthSuccess) }
                    }
                }) { Text(if (selectedAuthTab.intValue == 1) "Create account" else "Sign in") }
                // Entering the reset flow keeps the typed email, tab and fields as they are.
                TextButton(onClick = { resetStep.intValue = 1 }) { Text("Forgot password?") }
                OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
                    errorMessage.value = ""
                    launchGoogleSignIn()
                }) { Text("Sign in with Google") }
                HorizontalDivider()
                Text("Got a login PIN from our Telegram bot? Enter it here.")
                AuthField(manualPin, "Telegram PIN")
                // The PIN check is launched directly rather than through submit, so isLoading and
                // infoMessage stay untouched and only isVerifyingPin gates the button.
                OutlinedButton(enabled = !isVerifyingPin.value, modifier = Modifier.fillMaxWidth(), onClick = {
                    errorMessage.value = ""
                    isVerifyingPin.value = true
                    scope.launch { verifyTelegramPinAndAuthorize(manualPin, isVerifyingPin, onAuthSuccess, isAuthorized, errorMessage) }
                }) { Text("Verify PIN") }
            }
            1 -> {
                Text("Reset password: we send a code to your e-mail.")
                AuthField(email, "Email")
                // This branch never advances resetStep itself; sendResetCode receives resetStep
                // and infoMessage, so moving to step 2 is left to it.
                Button(enabled = !isLoading.value, onClick = {
                    submit { sendResetCode(email, isLoading, resetStep, errorMessage, infoMessage) }
                }) { Text("Send code") }
            }
            2 -> {
                AuthField(resetCode, "Reset code")
                // verifyResetCode receives resetStep and resetToken, so moving to step 3 and
                // storing the token are left to it.
                Button(enabled = !isLoading.value, onClick = {
                    submit { verifyResetCode(email, resetCode, isLoading, resetStep, errorMessage, resetToken, infoMessage) }
                }) { Text("Verify code") }
            }
            else -> {
                AuthField(newPassword, "New password", secret = true)
                Button(enabled = !isLoading.value, onClick = {
                    submit {
                        // The lambda handed to resetPassword receives a message, returns to the
                        // Login tab, clears the old password and shows the message as info, while
                        // email is kept for signing in.
                        resetPassword(email, resetToken, newPassword, isLoading, errorMessage) { message ->
                            resetStep.intValue = 0
                            selectedAuthTab.intValue = 0
                            password.value = ""
                            infoMessage.value = message
                        }
                    }
                }) { Text("Set new password") }
            }
        }
        // Back is offered in every reset step and jumps straight to step 0 without clearing
        // resetCode, resetToken or newPassword.
        if (resetStep.intValue != 0) {
            TextButton(onClick = { resetStep.intValue = 0 }) { Text("Back to login") }
        }
        // Error and info are drawn independently, so both can show at once until the next submit
        // clears them.
        if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
        if (infoMessage.value.isNotEmpty()) Text(infoMessage.value, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Single-line full-width field writing straight into the given state; secret masks the characters
 * with PasswordVisualTransformation.
 */
@Composable
private fun AuthField(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
