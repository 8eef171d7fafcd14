/*
 * One returned product line, whose sellable and damaged counts are mutable and start at zero.
 */
package com.example.edepo.ui.scanner

data class ReturnOrderLine(
    val barcode: String,
    val productName: String,
    val quantity: Int,
    var quantitySellable: Int = 0,
    var quantityDamaged: Int = 0,
)
