/*
 * Tests the scanner booking path and its screen. processBarcode reports a message and an error
 * flag through its callback. A booking updates quantity_available, sets the location on inbound,
 * and writes a stock_movements entry with the sku, type, signed change, scanned value, user e-mail
 * and a Timestamp. scanAndClearLastScanned reads its inputs from state holders and writes the
 * result back into them. The screen part checks the quantity controls, the mode switch and the
 * live plan notice.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.example.edepo.TestTenant
import com.example.edepo.config.FirebaseManager
import com.google.firebase.Timestamp
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @get:Rule val rule = createComposeRule()

    private fun inventory() = TestTenant.tenant().collection("inventory")

    private fun movements() = TestTenant.tenant().collection("stock_movements").get().result.documents

    @Test fun bookingsUpdateStockAndRecordMovements() = runTest {
        val email = TestTenant.signUp()
        inventory().document("SKU-1").set(mapOf("barcode" to "8690001", "quantity_available" to 4))
        var result: Pair<String, Boolean>? = null
        // The code is trimmed before lookup and found by barcode. Stock goes 4 + 5 = 9, and
        // location is set to A-01.
        processBarcode(" 8690001 ", ScanMode.INBOUND, 5, "A-01") { msg, err -> result = msg to err }
        assertEquals("✅ SKU-1\n+5 adet (INBOUND)" to false, result)
        val product = inventory().document("SKU-1").get().result
        assertEquals(9L, product.getLong("quantity_available"))
        assertEquals("A-01", product.getString("location"))
        val movement = movements().single()
        // The user field holds the account e-mail, not the uid.
        assertEquals(listOf("SKU-1", "inbound", 5L, "8690001", email), listOf("sku", "type", "quantity_change", "scanned_value", "user").map { movement.get(it) })
        assertTrue(movement.get("created_at") is Timestamp)

        val message = mutableStateOf("")
        val lastScanned = mutableStateOf<String?>("SKU-1")
        // Looked up by document id this time. Outbound 3 takes 9 to 6 with a change of −3, and
        // lastScanned is cleared afterwards.
        scanAndClearLastScanned("SKU-1", mutableStateOf(ScanMode.OUTBOUND), mutableStateOf(3), mutableStateOf(""), message, mutableStateOf(false), lastScanned)
        assertEquals("📤 SKU-1\n−3 adet (OUTBOUND)", message.value)
        assertEquals(6L, inventory().document("SKU-1").get().result.getLong("quantity_available"))
        assertEquals(-3L, movements().single { it.getString("type") == "outbound" }.getLong("quantity_change"))
        assertNull(lastScanned.value)
    }

    @Test fun refusalsWriteNothingAndSayWhy() = runTest {
        TestTenant.signUp()
        inventory().document("SKU-2").set(mapOf("quantity_available" to 3))
        val results = mutableListOf<Pair<String, Boolean>>()
        // Asking 5 with 3 available is refused. SKU-2 has no barcode field and is found by
        // document id.
        processBarcode("SKU-2", ScanMode.OUTBOUND, 5) { msg, err -> results += msg to err }
        // The not-found text also gives the number of stored products, 1 here.
        processBarcode("0000", ScanMode.INBOUND, 1) { msg, err -> results += msg to err }
        FirebaseManager.auth.signOut()
        // Signed out, the booking fails with the session error.
        processBarcode("SKU-2", ScanMode.INBOUND, 1) { msg, err -> results += msg to err }
        assertEquals(
            listOf(
                "❌ Yetersiz stok!\nSKU-2 → Mevcut: 3, İstenen: 5" to true,
                "❌ Ürün bulunamadı: '0000'\n(Toplam kayıtlı: 1 ürün)" to true,
                "❌ Hata: Oturum bulunamadı!" to true
            ),
            results
        )
    }

    @Test fun screenControlsAndPlanNotice() {
        TestTenant.signUp()
        TestTenant.openPlan()
        rule.setContent { ScannerScreen(onBack = {}) }
        rule.onNodeWithText("Kamera izni gerekiyor.").assertExists()
        rule.onNodeWithText("Lokasyon (Raf)").assertExists()
        // The quantity starts at 1, so + gives 2.
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("2").assertExists()
        // The preset row is wider than the test screen, so the preset is pressed through its action.
        rule.onNodeWithText("25").performSemanticsAction(SemanticsActions.OnClick)
        // The preset and the quantity display both show 25; - then gives 24.
        rule.onAllNodesWithText("25").assertCountEquals(2)
        rule.onNodeWithText("-").performClick()
        rule.onNodeWithText("24").assertExists()
        // Outbound hides the location field, and inbound shows it again.
        rule.onNodeWithText("📤 ÇIKIŞ").performClick()
        rule.onAllNodesWithText("Lokasyon (Raf)").assertCountEquals(0)
        rule.onNodeWithText("📥 MAL KABUL").performClick()
        rule.onNodeWithText("Lokasyon (Raf)").assertExists()

        // A trial ending at 1 ms after the epoch has long passed. Writing it while the screen is
        // shown switches it to the restricted notice and removes the camera text.
        TestTenant.tenant().collection("profile").document("info").set(mapOf("plan" to "trial", "trial_ends_at" to 1L))
        rule.onNodeWithText("Erişim Kısıtlandı!").assertExists()
        rule.onAllNodesWithText("Kamera izni gerekiyor.").assertCountEquals(0)
    }
}
