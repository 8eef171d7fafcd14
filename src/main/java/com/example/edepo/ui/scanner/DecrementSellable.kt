/*
 * Click handler that lowers a line's sellable count by one, never below zero, then bumps
 * forceRecompose to trigger recomposition.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState

internal class DecrementSellable(
    private val line: ReturnOrderLine,
    private val forceRecompose: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        if (line.quantitySellable > 0) {
            line.quantitySellable--
            forceRecompose.value++
        }
    }
}
