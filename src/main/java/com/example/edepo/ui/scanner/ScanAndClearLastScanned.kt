package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Processes the scanned barcode, then clears the last scanned value after a short pause.
suspend fun scanAndClearLastScanned(
    value: String,
    scanMode: MutableState<ScanMode>,
    quantity: MutableState<Int>,
    location: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    lastScanned: MutableState<String?>,
) {
    // Each state's value is read once here, so later changes don't reach this scan.
    processBarcode(
        value,
        scanMode.value,
        quantity.value,
        location.value,
        { msg, isError ->
            message.value = msg
            messageIsError.value = isError
        },
    )
    // If cancelled during this 2.5 s pause, lastScanned is never cleared.
    delay(2500)
    lastScanned.value = null
}
