/*
 * Runs the whole app as one Compose surface in which a single saveable value, currentScreen,
 * decides which screen is drawn. Navigation happens only by reassigning that value from the
 * callbacks handed to each screen. Startup goes to Login, Onboarding or Dashboard depending on
 * sign-in and a stored onboarding flag. The Dashboard branches out to the scanner, orders,
 * despatch, returns and cycle-count screens, and each of these returns to the Dashboard, except
 * order picking, which returns to Orders.
 */
package com.example.edepo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.edepo.config.FirebaseManager
import com.example.edepo.theme.EDepoTheme
import com.example.edepo.ui.dashboard.DashboardScreen
import com.example.edepo.ui.login.LoginScreen
import com.example.edepo.ui.onboarding.OnboardingScreen
import com.example.edepo.ui.scanner.CycleCountScreen
import com.example.edepo.ui.scanner.DespatchScreen
import com.example.edepo.ui.scanner.OrderPickingScreen
import com.example.edepo.ui.scanner.OrdersScreen
import com.example.edepo.ui.scanner.ReturnsScreen
import com.example.edepo.ui.scanner.ScannerScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out behind the system bars from the
        // first frame, and the screens must keep their own controls clear of those bars.
        enableEdgeToEdge()
        setContent {
            EDepoTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The preferences file is opened inside composition, so it is fetched again on
                    // each recomposition. Both the startup choice and the login callback read the
                    // onboarding flag from it under the same key and default.
                    val sharedPref = getSharedPreferences("FireWMS_Prefs", MODE_PRIVATE)
                    
                    // Check if user is already logged in
                    var currentScreen by rememberSaveable { 
                        // Auth and the onboarding flag are read only when this state is first
                        // created, so later changes to either do not move the screen. The screen
                        // is saved with the activity's state, so a recreation (a rotation, say)
                        // keeps it, the open order included.
                        mutableStateOf<Screen>(
                            if (FirebaseManager.auth.currentUser != null) {
                                if (sharedPref.getBoolean("isOnboardingCompleted", false)) Screen.Dashboard else Screen.Onboarding
                            } else {
                                Screen.Login
                            }
                        ) 
                    }

                    // Binding the subject to a local val lets the OrderPicking branch read orderId
                    // through a smart cast, which the delegated currentScreen property itself does
                    // not allow.
                    when (val screen = currentScreen) {
                        is Screen.Login -> {
                            // The flag is read again at the moment login succeeds rather than
                            // reused from startup, so a user who has already finished onboarding
                            // on this device goes straight to the Dashboard.
                            LoginScreen(onLoginSuccess = {
                                if (sharedPref.getBoolean("isOnboardingCompleted", false)) {
                                    currentScreen = Screen.Dashboard
                                } else {
                                    currentScreen = Screen.Onboarding
                                }
                            })
                        }
                        is Screen.Onboarding -> {
                            // Finishing onboarding always leads to the Dashboard, whatever the
                            // stored flag holds at that moment.
                            OnboardingScreen(onFinished = {
                                currentScreen = Screen.Dashboard
                            })
                        }
                        is Screen.Dashboard -> {
                            // Each navigation callback replaces the whole screen value, so no back
                            // stack is kept; the destination screens know only their own fixed way
                            // back.
                            DashboardScreen(
                                onLogout = {
                                    currentScreen = Screen.Login
                                },
                                onNavigateToScanner = { currentScreen = Screen.Scanner },
                                onNavigateToOrders = { currentScreen = Screen.Orders },
                                onNavigateToDespatch = { currentScreen = Screen.Despatch },
                                onNavigateToReturns = { currentScreen = Screen.Returns },
                                onNavigateToCycleCount = { currentScreen = Screen.CycleCount }
                            )
                        }
                        is Screen.Scanner -> {
                            ScannerScreen(onBack = { currentScreen = Screen.Dashboard })
                        }
                        is Screen.Orders -> {
                            // The order id chosen on this screen is stored inside the OrderPicking
                            // value, and that value is the only place the id is kept.
                            OrdersScreen(
                                onBackPressed = { currentScreen = Screen.Dashboard },
                                onNavigateToOrderPicking = { orderId -> 
                                    currentScreen = Screen.OrderPicking(orderId) 
                                }
                            )
                        }
                        is Screen.OrderPicking -> {
                            // Going back from picking leads to the order list rather than the
                            // Dashboard, so this screen sits two levels below the Dashboard.
                            OrderPickingScreen(
                                orderId = screen.orderId,
                                onBackPressed = { currentScreen = Screen.Orders }
                            )
                        }
                        is Screen.Despatch -> {
                            DespatchScreen(onBackPressed = { currentScreen = Screen.Dashboard })
                        }
                        is Screen.Returns -> {
                            ReturnsScreen(onBack = { currentScreen = Screen.Dashboard })
                        }
                        is Screen.CycleCount -> {
                            CycleCountScreen(onBackPressed = { currentScreen = Screen.Dashboard })
                        }
                    }
                }
            }
        }
    }
}
