/*
 * Provides a top app bar composable. It shows a plain-string title, which callers build themselves
 * (the picking screen puts the order number in it), and a back arrow wired to onBack, drawn in
 * fixed colours rather than theme colours.
 */
package com.example.edepo.ui.scanner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The dark top bar with a back arrow that the orders, picking, despatch and count screens share. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopAppBar(title: String, onBack: () -> Unit) {
    // TopAppBar is marked experimental in Material 3, which is why the function needs the opt-in
    // annotation.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // Accessibility services read this content description aloud for the arrow icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color(0xFF1E1E2E),
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White
        )
    )
}
