package com.example.edepo.ui.scanner

import com.example.edepo.config.FirebaseManager
import kotlinx.coroutines.tasks.await

/**
 * Mark an order as packed in Firestore, then call [onBack].
 * Does nothing when no user is signed in.
 */
suspend fun markOrderPacked(orderId: String, onBack: () -> Unit) {
    val uid = FirebaseManager.auth.currentUser?.uid ?: return

    // Updates only the status field of tenants/uid/orders/orderId; a failed write throws from
    // await.
    FirebaseManager.firestore.collection("tenants").document(uid)
        .collection("orders").document(orderId)
        .update("status", "packed")
        .await()

    // Runs only after a successful write.
    onBack()
}
