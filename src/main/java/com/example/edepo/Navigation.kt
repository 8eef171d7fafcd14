/*
 * Shows app navigation as a back stack of keys that starts at Main and is drawn by NavDisplay.
 * MainScreen pushes keys onto the stack, and the system back action pops the top key.
 */
package com.example.edepo

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.edepo.ui.main.MainScreen

@Composable
fun MainNavigation() {
    // Main is the only starting key, and the stack is remembered across recomposition.
    val backStack = rememberNavBackStack(Main)

    NavDisplay(
        backStack = backStack,
        onBack = {
            backStack.removeLastOrNull()
        },
        entryProvider = entryProvider {
            entry<Main> {
                // Each key MainScreen hands over is appended on top, so back returns to the screen
                // beneath it.
                MainScreen(
                    onNavigateTo = { key -> backStack.add(key) },
                    modifier = Modifier
                        .safeDrawingPadding()
                        .padding(16.dp)
                )
            }
        }
    )
}
