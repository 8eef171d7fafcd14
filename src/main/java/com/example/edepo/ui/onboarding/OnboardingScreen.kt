/*
 * A single welcome page. Its button stores a completion flag in the app's private shared
 * preferences and then calls onFinished. No other state is kept, and the text does not depend on
 * the user.
 */
package com.example.edepo.ui.onboarding

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shown once after the first sign-in. Finishing writes the flag that MainActivity reads from
 * FireWMS_Prefs, so the next start goes straight to the dashboard.
 */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    // The Context is read during composition, because the click lambda needs it to open the
    // preferences file.
    val context = LocalContext.current
    // The page uses the same centred, padded column layout as the sign-in screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("👋 Hoş Geldiniz", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            "Mal kabul, çıkış, sipariş toplama, sevkiyat, iade ve sayım işlemlerini barkod okutarak yapın.",
            color = Color.LightGray,
            textAlign = TextAlign.Center
        )
        // The flag is written before onFinished runs. apply() updates the in-memory preferences at
        // once and writes to disk in the background, so a read right after it already sees true.
        Button(
            onClick = {
                context.getSharedPreferences("FireWMS_Prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("isOnboardingCompleted", true).apply()
                onFinished()
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Başla", fontWeight = FontWeight.Bold)
        }
    }
}
