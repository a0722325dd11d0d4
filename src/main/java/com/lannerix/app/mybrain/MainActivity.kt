/*
 * Builds the Compose UI as a Material theme around a navigation graph with login, dashboard and
 * add-bot destinations. A single MainViewModel comes from Koin at the Surface level. It is handed
 * to the dashboard and add-bot screens, while the login destination uses it only to store the
 * session. The start destination depends on whether an access token is already stored. A
 * successful sign-in saves the session and then opens the dashboard, removing the login entry so
 * that Back from the dashboard does not return to login.
 */
package com.lannerix.app.mybrain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lannerix.app.mybrain.presentation.auth.LoginRegisterScreen
import com.lannerix.app.mybrain.presentation.main.AddBotScreen
import com.lannerix.app.mybrain.presentation.main.DashboardScreen
import com.lannerix.app.mybrain.presentation.main.MainViewModel
import com.lannerix.app.ui.navigation.Screen
import org.koin.compose.viewmodel.koinViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // One view model for the whole graph, so every screen sees the same bots
                    val viewModel: MainViewModel = koinViewModel()
                    val navController = rememberNavController()
                    // The start destination is computed once for as long as this composition
                    // lives, so a later login or logout does not change it; moving between screens
                    // afterwards goes through navController.
                    val start = remember { if (viewModel.isLoggedIn) Screen.DashboardScreen else Screen.LoginScreen }
                    NavHost(navController, start) {
                        composable<Screen.LoginScreen> {
                            LoginRegisterScreen(onAuthSuccess = { name, email, accessToken, refreshToken ->
                                viewModel.saveSession(name, email, accessToken, refreshToken)
                                navController.navigate(Screen.DashboardScreen) {
                                    // inclusive = true pops LoginScreen itself as well, which
                                    // leaves the dashboard as the only entry on the back stack.
                                    popUpTo<Screen.LoginScreen> { inclusive = true }
                                }
                            })
                        }
                        composable<Screen.DashboardScreen> { DashboardScreen(navController, viewModel) }
                        composable<Screen.AddBotScreen> { AddBotScreen(navController, viewModel) }
                    }
                }
            }
        }
    }
}
