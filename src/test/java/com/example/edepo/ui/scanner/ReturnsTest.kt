/*
 * Tests the return flow directly, without the activity. It covers ReturnLineItem, which splits a
 * line into sellable and damaged units, and commitReturn, which books stock, writes movements and
 * marks the order returned. commitReturn takes the tenant id, the state holders, a tone generator,
 * a vibrator and the current-order state. On success it clears the current order; on any failure
 * it keeps the order and leaves stock, movements and status untouched.
 */
package com.example.edepo.ui.scanner

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.edepo.TestTenant
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReturnsTest {
    @get:Rule val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val message = mutableStateOf("")
    private val isError = mutableStateOf(false)
    private val isLoading = mutableStateOf(false)

    /**
     * By default the current-order state holds the order itself, so a success shows up as null
     * afterwards.
     */
    private suspend fun commit(order: ReturnOrder, currentOrder: MutableState<ReturnOrder?> = mutableStateOf(order)): MutableState<ReturnOrder?> {
        commitReturn(
            TestTenant.tenant().id, order, isLoading, message, isError,
            ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME), context.getSystemService(Vibrator::class.java)!!, currentOrder
        )
        return currentOrder
    }

    private fun inventory() = TestTenant.tenant().collection("inventory")

    /**
     * Available and damaged quantities as a pair; a missing field reads as null.
     */
    private fun stock(sku: String) = inventory().document(sku).get().result.let { it.getLong("quantity_available") to it.getLong("quantity_damaged") }

    /**
     * Return bookings are read from the movements collection.
     */
    private fun movements() = TestTenant.tenant().collection("movements").get().result.documents

    /**
     * Traced against the values: button 0 is sellable minus, 1 sellable plus, 2 damaged minus and
     * 3 damaged plus. The callback counts only real changes, 2 + 1 + 1 = 4. A minus at zero or a
     * plus with none of the 3 units left counts nothing.
     */
    @Test fun returnLineItemSplitsWhatIsLeftOfTheLine() {
        val line = ReturnOrderLine("869", "Vida", 3)
        var refreshed = 0
        rule.setContent { ReturnLineItem(line) { refreshed++ } }
        val buttons = rule.onAllNodes(hasClickAction())
        buttons[0].performClick()
        repeat(2) { buttons[1].performClick() }
        buttons[3].performClick()
        // Nothing is left of the line: the add buttons stop.
        buttons[1].performClick()
        buttons[3].performClick()
        assertEquals(2 to 1, line.quantitySellable to line.quantityDamaged)
        rule.onNodeWithText("2").assertExists()
        repeat(2) { buttons[2].performClick() }
        assertEquals(2 to 0, line.quantitySellable to line.quantityDamaged)
        assertEquals(4, refreshed)
    }

    @Test fun commitReturnBooksTheSplitAndMarksTheOrderReturned() = runTest {
        TestTenant.signUp()
        TestTenant.tenant().collection("orders").document("r1").set(mapOf("status" to "shipped"))
        // SKU-A is found by barcode B-A: 5 + 2 sellable = 7, and 1 damaged turns a missing
        // quantity_damaged into 1. SKU-B: 1 + 1 = 2, and its damaged count stays 1.
        inventory().document("SKU-A").set(mapOf("barcode" to "B-A", "sku" to "SKU-A", "quantity_available" to 5))
        inventory().document("SKU-B").set(mapOf("barcode" to "B-B", "quantity_available" to 1, "quantity_damaged" to 1))
        val order = ReturnOrder(
            "r1", "NO-1", "Web", "Ayşe",
            listOf(ReturnOrderLine("B-A", "Vida", 3, quantitySellable = 2, quantityDamaged = 1), ReturnOrderLine("B-B", "Somun", 1, quantitySellable = 1))
        )
        val currentOrder = commit(order)
        assertEquals("returned", TestTenant.tenant().collection("orders").document("r1").get().result.getString("status"))
        assertEquals(7L to 1L, stock("SKU-A"))
        assertEquals(2L to 1L, stock("SKU-B"))
        // SKU-B has no sku field, and its movement carries the line's barcode B-B rather than the
        // document id. Quantities are positive, with one movement per non-zero part.
        assertEquals(
            setOf(listOf("SKU-A", "INBOUND_RETURN", 2L), listOf("SKU-A", "INBOUND_DAMAGED", 1L), listOf("B-B", "INBOUND_RETURN", 1L)),
            movements().map { m -> listOf(m.get("sku"), m.get("type"), m.get("quantity")) }.toSet()
        )
        assertEquals("✅ İADE BAŞARIYLA TAMAMLANDI" to false, message.value to isError.value)
        assertNull(currentOrder.value)
        assertFalse(isLoading.value)
    }

    @Test fun commitReturnSkipsEmptyLinesAndWritesNothingOnFailure() = runTest {
        TestTenant.signUp()
        TestTenant.tenant().collection("orders").document("r1").set(mapOf("status" to "packed"))
        inventory().document("SKU-A").set(mapOf("barcode" to "B-A", "quantity_available" to 5))
        // Both counts default to zero, so the line books nothing.
        val untouched = ReturnOrderLine("B-A", "Vida", 2)
        commit(ReturnOrder("r1", "NO-1", "Web", "Ayşe", listOf(untouched)))
        assertEquals(5L to null, stock("SKU-A"))
        assertTrue(movements().isEmpty())

        // No order document "yok" exists, so the return fails before any stock or movement is
        // written.
        val missingOrder = ReturnOrder("yok", "NO-2", "Web", "Ayşe", listOf(ReturnOrderLine("B-A", "Vida", 1, quantitySellable = 1)))
        val currentOrder = commit(missingOrder)
        assertEquals(5L to null, stock("SKU-A"))
        assertTrue(movements().isEmpty())
        assertTrue(message.value.startsWith("Hata: ") && isError.value)
        // On failure the current order stays on screen.
        assertEquals(missingOrder, currentOrder.value)

        // A line whose barcode has no inventory document fails the whole return.
        TestTenant.tenant().collection("orders").document("r2").set(mapOf("status" to "packed"))
        // One good line and one unknown barcode: nothing is booked for either, and the order
        // status stays packed.
        commit(ReturnOrder("r2", "NO-2", "Web", "Ayşe", listOf(ReturnOrderLine("B-A", "Vida", 1, quantitySellable = 1), ReturnOrderLine("B-YOK", "Pul", 1, quantitySellable = 1))))
        assertEquals("packed", TestTenant.tenant().collection("orders").document("r2").get().result.getString("status"))
        assertEquals(5L to null, stock("SKU-A"))
        assertTrue(movements().isEmpty())
        assertEquals("Hata: Envanterde ürün bulunamadı: B-YOK", message.value)
    }
}
