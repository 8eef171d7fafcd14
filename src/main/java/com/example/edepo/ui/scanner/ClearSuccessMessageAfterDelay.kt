package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the message only if it is still the success message
internal suspend fun clearSuccessMessageAfterDelay(
    message: MutableState<String>
) {
    delay(3000L)
    // Prefix must match the text written in runProcessCycleCount.
    if (message.value.startsWith("Sayım kaydedildi")) {
        message.value = ""
    }
}
