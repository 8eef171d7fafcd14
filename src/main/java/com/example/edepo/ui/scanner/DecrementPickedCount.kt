/*
 * Lowers one order line's picked count in the barcode-keyed map, assigning a fresh copy so the
 * state change is observed.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState

internal class DecrementPickedCount(
    private val picked: Int,
    private val pickedCounts: MutableState<Map<String, Int>>,
    private val line: OrderLine,
) : () -> Unit {
    override fun invoke() {
        // Stops at zero, never going negative.
        if (picked > 0) {
            pickedCounts.value = pickedCounts.value.toMutableMap().apply {
                this[line.barcode] = picked - 1
            }
        }
    }
}
