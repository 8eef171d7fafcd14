/*
 * Calls runFetchForCount and runProcessCycleCount directly with plain state holders and the test
 * scope, without any UI. The fetch finds an inventory document by barcode, fills scannedProduct
 * and presets physicalQuantity to the stored quantity. The process step then writes the counted
 * quantity and a cycle_count movement holding the difference. Passing the runTest scope keeps
 * delays on virtual time.
 */
package com.example.edepo.ui.scanner

import androidx.compose.runtime.mutableStateOf
import com.example.edepo.TestTenant
import com.example.edepo.config.FirebaseManager
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CycleCountTest {
    /**
     * Fields are fresh for each test because JUnit makes a new instance per test method.
     */
    private val isLoading = mutableStateOf(false)
    private val scannedProduct = mutableStateOf<ScannedProduct?>(null)
    private val physicalQuantity = mutableStateOf(0L)
    private val message = mutableStateOf("")
    private val messageIsError = mutableStateOf(false)

    @Test fun countFoundByBarcodeIsSaved() = runTest {
        TestTenant.signUp()
        val inventory = TestTenant.tenant().collection("inventory")
        inventory.document("SKU-9").set(mapOf("barcode" to "8690009", "title" to "Vida M6", "quantity_available" to 10))

        runFetchForCount("8690009", isLoading, scannedProduct, physicalQuantity, message, this, messageIsError)
        assertEquals(ScannedProduct("SKU-9", "Vida M6", 10L), scannedProduct.value)
        assertEquals(10L, physicalQuantity.value)

        // Counted 7 against a stored 10: quantity_available becomes 7 and the movement's
        // quantity_change is 7 − 10 = −3.
        physicalQuantity.value = 7
        runProcessCycleCount(scannedProduct, physicalQuantity, isLoading, this, message, messageIsError)
        assertEquals(7L, inventory.document("SKU-9").get().result.getLong("quantity_available"))
        val movement = TestTenant.tenant().collection("stock_movements").get().result.documents.single()
        assertEquals(listOf("SKU-9", "cycle_count", -3L), listOf(movement.get("sku"), movement.get("type"), movement.get("quantity_change")))
        assertEquals("Sayım kaydedildi: SKU-9", message.value)
        // A saved count clears the product and ends loading, ready for the next scan.
        assertNull(scannedProduct.value)
        assertFalse(isLoading.value)
    }

    @Test fun unknownCodeAndMissingSessionShowErrors() = runTest {
        TestTenant.signUp()
        runFetchForCount("0000", isLoading, scannedProduct, physicalQuantity, message, this, messageIsError)
        assertEquals("❌ Ürün bulunamadı: '0000'", message.value)
        assertTrue(messageIsError.value)
        // The message clears 3000 ms after it is shown. Advancing 3001 virtual ms passes that
        // point, and runCurrent runs the due clearing task.
        advanceTimeBy(3001)
        runCurrent()
        assertEquals("", message.value)

        // Signed out, the fetch fails with the session error and leaves no product set.
        FirebaseManager.auth.signOut()
        runFetchForCount("0000", isLoading, scannedProduct, physicalQuantity, message, this, messageIsError)
        assertEquals("❌ Hata: Oturum bulunamadı!", message.value)
        assertNull(scannedProduct.value)
    }
}
