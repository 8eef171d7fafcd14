/*
 * Raises one order line's picked count in the barcode-keyed map, assigning a fresh copy so the
 * state change is observed.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState

internal class IncrementPickedCount(
    private val picked: Int,
    private val line: OrderLine,
    private val pickedCounts: MutableState<Map<String, Int>>,
) : () -> Unit {
    override fun invoke() {
        // Caps at quantity: picked 3 of 3 stays 3.
        if (picked < line.quantity) {
            pickedCounts.value = pickedCounts.value.toMutableMap().apply {
                this[line.barcode] = picked + 1
            }
        }
    }
}
