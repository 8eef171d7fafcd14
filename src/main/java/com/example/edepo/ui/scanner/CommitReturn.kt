/*
 * Books a scanned return in Firestore with one write batch. It marks the tenant's order as
 * returned. For each line with a nonzero count, it finds the inventory document by barcode,
 * increments its available and/or damaged stock, and adds one movement record per nonzero count.
 * The inventory reads happen line by line, but nothing is written until the single commit at the
 * end, so an exception before the commit leaves Firestore unchanged. The MutableState arguments
 * carry UI feedback: isLoading covers the whole call, message and isErrorMsg report the outcome,
 * and currentOrder is cleared only on success.
 */
package com.example.edepo.ui.scanner

import android.media.ToneGenerator
import android.os.Vibrator

import androidx.compose.runtime.MutableState

import com.example.edepo.config.FirebaseManager
import com.google.firebase.firestore.FieldValue

import kotlinx.coroutines.tasks.await

internal suspend fun commitReturn(
    tenantId: String,
    order: ReturnOrder,
    isLoading: MutableState<Boolean>,
    message: MutableState<String>,
    isErrorMsg: MutableState<Boolean>,
    toneGen: ToneGenerator,
    vibrator: Vibrator,
    currentOrder: MutableState<ReturnOrder?>
) {
    // Cleared in finally, so the loading flag drops after both success and failure.
    isLoading.value = true
    try {
        val db = FirebaseManager.firestore
        // Every write below is only queued on this batch, so the order status, stock changes and
        // movements are applied together or not at all.
        val batch = db.batch()
        
        // 1. Order Update
        val orderRef = db.collection("tenants").document(tenantId).collection("orders").document(order.id)
        // update, unlike set, makes the commit fail if the order document does not exist.
        batch.update(orderRef, "status", "returned")
        
        // 2. Line Updates (Inventory & Movements)
        for (line in order.lines) {
             // A line with both counts at zero gets no lookup, no stock change and no movement, so
             // it needs no matching inventory document.
             if (line.quantitySellable == 0 && line.quantityDamaged == 0) continue
             
             // Find Inventory Doc via Barcode & Get SKU for movement logic
             val invQuery = db.collection("tenants").document(tenantId).collection("inventory")
                 .whereEqualTo("barcode", line.barcode).limit(1).get().await()
             
             // A barcode with no inventory document fails the whole return, so the order is not
             // marked returned while its quantities go unbooked.
             if (!invQuery.isEmpty) {
                 // With limit(1), if several documents share a barcode, only the first one
                 // returned receives the stock.
                 val invDoc = invQuery.documents[0]
                 val invRef = invDoc.reference
                 
                 // SKU Alınamazsa barcode'u SKU kabul et
                 val sku = invDoc.getString("sku") ?: line.barcode 
                 
                 // Only nonzero counts enter the map; for example, 3 sellable and 0 damaged
                 // touches only quantity_available. The skip above guarantees the map is never
                 // empty.
                 val updates = mutableMapOf<String, Any>()
                 
                 if (line.quantitySellable > 0) {
                     // increment adds on the server, so a concurrent change to the same field is
                     // not overwritten. Example: 3 sellable adds 3 to whatever value is stored.
                     updates["quantity_available"] = FieldValue.increment(line.quantitySellable.toLong())
                 }
                 
                 if (line.quantityDamaged > 0) {
                     // Hasarlı stoğu (quantity_damaged alanına ekliyoruz)
                     updates["quantity_damaged"] = FieldValue.increment(line.quantityDamaged.toLong())
                 }
                 
                 batch.update(invRef, updates)
                 
                 // Movement Log (Ayrı ayrı)
                 if (line.quantitySellable > 0) {
                     // document() with no id creates a new auto-ID reference, so each movement is
                     // a separate record.
                     val movRef = db.collection("tenants").document(tenantId).collection("movements").document()
                     batch.set(movRef, mapOf(
                         "sku" to sku,
                         "type" to "INBOUND_RETURN",
                         "quantity" to line.quantitySellable,
                         "reason" to "İade Kabul (Sağlam) - Sipariş: ${order.orderNumber}",
                         "timestamp" to FieldValue.serverTimestamp(),
                         "user" to "Android Terminal"
                     ))
                 }
                 
                 if (line.quantityDamaged > 0) {
                     // This is a second new document, so a line with 2 sellable and 1 damaged
                     // produces two movements.
                     val movRef = db.collection("tenants").document(tenantId).collection("movements").document()
                     batch.set(movRef, mapOf(
                         "sku" to sku,
                         "type" to "INBOUND_DAMAGED",
                         "quantity" to line.quantityDamaged,
                         "reason" to "İade Kabul (Defolu) - Sipariş: ${order.orderNumber}",
                         "timestamp" to FieldValue.serverTimestamp(),
                         "user" to "Android Terminal"
                     ))
                 }
             } else throw IllegalStateException("Envanterde ürün bulunamadı: ${line.barcode}")
        }
        
        // The success feedback below runs only after Firestore accepts the whole batch; a rejected
        // commit goes to catch instead.
        batch.commit().await()
        message.value = "✅ İADE BAŞARIYLA TAMAMLANDI"
        isErrorMsg.value = false
        playSuccess(toneGen, vibrator)
        // On failure this is not reached, so the same order stays set.
        currentOrder.value = null // Reset
        
    } catch (e: Exception) {
        // If the exception has no message, the template prints "null".
        message.value = "Hata: ${e.message}"
        isErrorMsg.value = true
        playError(toneGen, vibrator)
    } finally {
        isLoading.value = false
    }
}
