/*
 * Shows only the company name from a new Branding instance inside the app theme, and applies the
 * modifier passed in to that text.
 */
package com.example.edepo.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import com.example.edepo.theme.EDepoTheme
import com.example.edepo.ui.dashboard.Branding

@Composable
fun MainScreen(onNavigateTo: (NavKey) -> Unit, modifier: Modifier = Modifier) {
    EDepoTheme {
        Text(Branding().companyName, modifier = modifier)
    }
}
