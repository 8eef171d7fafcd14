/*
 * Wraps screen content in a Material 3 theme that always uses the single dark colour scheme below,
 * whatever the device's own light or dark setting.
 */
package com.example.edepo.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark, so the screens' white texts on their dark cards stay readable.
private val DarkColors = darkColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    secondary = Color(0xFFF57C00),
    onSecondary = Color.White,
    background = Color(0xFF121212),
    onBackground = Color.White,
    surface = Color(0xFF121212),
    onSurface = Color.White
)

@Composable
fun EDepoTheme(content: @Composable () -> Unit) {
    // Only colours are set, so typography and shapes keep the Material defaults.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
