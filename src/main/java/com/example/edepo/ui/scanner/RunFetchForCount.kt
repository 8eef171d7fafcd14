/*
 * Looks up a product for counting and writes the outcome into shared Compose state. A found
 * product pre-fills the physical quantity with its current stock, while an error shows a red
 * message that clears after three seconds.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runFetchForCount(
    value: String,
    isLoading: MutableState<Boolean>,
    scannedProduct: MutableState<ScannedProduct?>,
    physicalQuantity: MutableState<Long>,
    message: MutableState<String>,
    scope: CoroutineScope,
    messageIsError: MutableState<Boolean>
) {
    fetchProductForCount(
        value = value,
        onSetLoading = { isLoading.value = it },
        onFound = { product ->
            scannedProduct.value = product
            physicalQuantity.value = product.currentStock
            message.value = ""
        },
        onError = { errorMsg ->
            message.value = errorMsg
            messageIsError.value = true
            scope.launch {
                // Launched in scope so the three-second wait does not hold up the error callback.
                clearMessageAfterDelay(message)
            }
        }
    )
}
