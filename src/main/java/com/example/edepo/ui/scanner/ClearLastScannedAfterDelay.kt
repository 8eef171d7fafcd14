/*
 * Suspends for 1500 ms, then resets the last-scanned state to null.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearLastScannedAfterDelay(lastScanned: MutableState<String?>) {
    delay(1500)
    lastScanned.value = null
}
