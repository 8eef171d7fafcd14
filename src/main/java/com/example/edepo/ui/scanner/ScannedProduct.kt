/*
 * Immutable product snapshot holding a sku, a title and the current stock as a Long.
 */
package com.example.edepo.ui.scanner

data class ScannedProduct(val sku: String, val title: String, val currentStock: Long)
