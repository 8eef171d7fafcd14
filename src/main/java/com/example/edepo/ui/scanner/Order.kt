/*
 * Holds one order's summary as plain immutable values.
 */
package com.example.edepo.ui.scanner

/**
 * Equality, hashing and copy come from the data class.
 */
data class Order(
    val id: String,
    val orderNumber: String,
    val source: String,
    val customerName: String,
    val status: String,
    val dateText: String,
    val itemCount: Int
)
