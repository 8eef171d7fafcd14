/*
 * Click handler that lowers a line's damaged count by one, never below zero, then bumps
 * forceRecompose to trigger recomposition.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.MutableState

internal class DecrementDamaged(
    private val line: ReturnOrderLine,
    private val forceRecompose: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        if (line.quantityDamaged > 0) {
            line.quantityDamaged--
            forceRecompose.value++
        }
    }
}
