/*
 * One order line, whose location is empty unless given.
 */
package com.example.edepo.ui.scanner

data class OrderLine(
    val barcode: String,
    val productName: String,
    val quantity: Int,
    val location: String = ""
)
