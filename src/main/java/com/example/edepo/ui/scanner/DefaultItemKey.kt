/*
 * Key function that returns null for every item it is given.
 */
package com.example.edepo.ui.scanner

object DefaultItemKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
