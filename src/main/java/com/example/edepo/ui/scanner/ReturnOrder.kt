/*
 * Groups a return order's identifying fields with its list of returned product lines.
 */
package com.example.edepo.ui.scanner

data class ReturnOrder(
    val id: String,
    val orderNumber: String,
    val source: String,
    val customerName: String,
    val lines: List<ReturnOrderLine>,
)
