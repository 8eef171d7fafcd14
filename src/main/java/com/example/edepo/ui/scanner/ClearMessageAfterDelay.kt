/*
 * Waits three seconds, then empties the message even if it changed meanwhile.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearMessageAfterDelay(
    message: MutableState<String>
) {
    delay(3000L)
    message.value = ""
}
