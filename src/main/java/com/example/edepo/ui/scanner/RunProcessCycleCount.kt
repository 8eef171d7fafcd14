/*
 * Submits the scanned product with the entered quantity and maps the result onto shared state.
 * Success clears the product and shows a message removed after three seconds, while errors stay
 * until replaced.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runProcessCycleCount(
    scannedProduct: MutableState<ScannedProduct?>,
    physicalQuantity: MutableState<Long>,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>
) {
    // Throws when no product is scanned, so call this only after a successful fetch.
    val productToProcess = scannedProduct.value!!
    val quantityToProcess = physicalQuantity.value
    processCycleCount(
        scannedProduct = productToProcess,
        physicalQuantity = quantityToProcess,
        onSetLoading = { isLoading.value = it },
        onSuccess = { scanned ->
            scannedProduct.value = null
            message.value = "Sayım kaydedildi: ${scanned.sku}"
            messageIsError.value = false
            scope.launch {
                // The prefix check keeps a newer error shown meanwhile from being wiped.
                clearSuccessMessageAfterDelay(message)
            }
        },
        onError = { errorMsg ->
            message.value = errorMsg
            messageIsError.value = true
        }
    )
}
