/*
 * Adds one sellable unit to the line only if unassigned, which is fixed when this object is built,
 * is positive; then bumps forceRecompose.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState

internal class IncrementSellable(
    private val unassigned: Int,
    private val line: ReturnOrderLine,
    private val forceRecompose: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        if (unassigned > 0) {
            line.quantitySellable++
            forceRecompose.value++
        }
    }
}
