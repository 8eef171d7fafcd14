/*
 * UI tests through MainActivity for the orders list, picking and despatch, run on a signed-in,
 * onboarded tenant with an open plan. Orders are written with orderNumber "NO-" plus the id, so a
 * card shows as "#NO-id". Each test opens its screen from the dashboard and then reads order
 * statuses back from Firestore after the scenario closes.
 */
package com.example.edepo.ui.scanner

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.example.edepo.MainActivity
import com.example.edepo.TestTenant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrdersAndDespatchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun signedInTenant() {
        TestTenant.signUp()
        TestTenant.onboarded()
        TestTenant.openPlan()
    }

    private fun orders() = TestTenant.tenant().collection("orders")

    /**
     * A null status is stored as a null field. Each line is a map written as a list under lines.
     */
    private fun order(id: String, status: String?, vararg lines: Map<String, Any>) =
        orders().document(id).set(mapOf("orderNumber" to "NO-$id", "customerName" to "Ayşe", "status" to status, "lines" to lines.toList()))

    private fun status(id: String) = orders().document(id).get().result.getString("status")

    /**
     * The dashboard buttons may lie below the visible area, hence the scroll before the click.
     */
    private fun open(button: String) = rule.onNodeWithText(button).performScrollTo().performClick()

    @Test fun orderIsPickedInLocationOrderAndPacked() {
        // One product is found through its barcode field, the other through a document id equal to
        // the line barcode. Their locations, C-03 and A-01, set the pick order.
        TestTenant.tenant().collection("inventory").document("SKU-V").set(mapOf("barcode" to "B-VIDA", "location" to "C-03"))
        TestTenant.tenant().collection("inventory").document("B-SOMUN").set(mapOf("location" to "A-01"))
        order(
            "o1", "new",
            mapOf("barcode" to "B-VIDA", "productName" to "Vida", "quantity" to 2),
            mapOf("barcode" to "B-SOMUN", "product_name" to "Somun", "quantity" to 1)
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            open("📄 Siparişler")
            rule.onNodeWithText("#NO-o1").performClick()
            // A rotation recreates the activity: the open order stays on screen.
            it.recreate()
            // A-01 must be drawn above C-03 even though the order lists the C-03 line first.
            val first = rule.onNodeWithText("📍 Git -> A-01").fetchSemanticsNode().boundsInRoot.top
            assertTrue(first < rule.onNodeWithText("📍 Git -> C-03").fetchSemanticsNode().boundsInRoot.top)
            rule.onNodeWithText("▶ Toplamaya Başla").performClick()
            // Three presses of the first remaining + button cover the 2 + 1 units ordered, after
            // which packing is offered.
            repeat(3) { rule.onAllNodesWithText("+")[0].performClick() }
            rule.onNodeWithText("📦 Paketlendi").performClick()
            rule.onNodeWithText("Toplanacak sipariş yok.").assertExists()
        }
        // Packing writes status packed, and the order is gone from the list.
        assertEquals("packed", status("o1"))
    }

    @Test fun laterStatesAreNotListedAndPackWaitsForEveryLine() {
        order("o1", "new", mapOf("barcode" to "B1", "productName" to "Vida", "quantity" to 2))
        // Each of these orders uses its status as its id, giving "#NO-packed" and so on.
        listOf("packed", "shipped", "returned").forEach { order(it, it) }
        ActivityScenario.launch(MainActivity::class.java).use {
            open("📄 Siparişler")
            listOf("packed", "shipped", "returned").forEach { rule.onAllNodesWithText("#NO-$it").assertCountEquals(0) }
            rule.onNodeWithText("#NO-o1").performClick()
            rule.onNodeWithText("▶ Toplamaya Başla").performClick()
            // A - press at zero stays at 0 / 2. A single + gives 1 / 2, and packing stays hidden
            // while any unit is short.
            rule.onNodeWithText("-").performClick()
            rule.onNodeWithText("0 / 2").assertExists()
            rule.onNodeWithText("+").performClick()
            rule.onNodeWithText("1 / 2").assertExists()
            rule.onAllNodesWithText("📦 Paketlendi").assertCountEquals(0)
        }
    }

    /**
     * Despatch lists only packed orders. The first ship button belongs to p1, as the message
     * shows. Only p1 becomes shipped, while p2 stays packed and n1 stays new.
     */
    @Test fun despatchShipsOnePackedOrder() {
        order("p1", "packed")
        order("p2", "packed")
        order("n1", "new")
        ActivityScenario.launch(MainActivity::class.java).use {
            open("🚀 Sevkiyat")
            rule.onAllNodesWithText("#NO-n1").assertCountEquals(0)
            rule.onNodeWithText("#NO-p2").assertExists()
            rule.onAllNodesWithText("🚀 Sevk Et")[0].performClick()
            rule.onNodeWithText("🚀 Sevk edildi: #NO-p1").assertExists()
            rule.onAllNodesWithText("#NO-p1").assertCountEquals(0)
        }
        assertEquals(listOf("shipped", "packed", "new"), listOf("p1", "p2", "n1").map { status(it) })
    }
}
