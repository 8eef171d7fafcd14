/*
 * Holds one packed order's identifiers, source, customer and cargo tracking number.
 */
package com.example.edepo.ui.scanner

data class PackedOrder(
    val id: String,
    val orderNumber: String,
    val cargoTrackingNumber: String,
    val source: String,
    val customerName: String,
)
