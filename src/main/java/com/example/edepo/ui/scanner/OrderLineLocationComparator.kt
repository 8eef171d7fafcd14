/*
 * Sorts order lines by ascending location using its natural ordering.
 */
package com.example.edepo.ui.scanner

internal class OrderLineLocationComparator : Comparator<OrderLine> {
    override fun compare(a: OrderLine, b: OrderLine) = compareValues(a.location, b.location)
}
