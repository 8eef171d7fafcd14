/*
 * Lists a tenant's orders whose status is packed and lets each one be marked shipped. The list
 * loads once in a LaunchedEffect, reading field names in both camelCase and snake_case, with
 * fallbacks for missing values. Each card's button launches an update; on success the order is
 * removed from local state and a green confirmation appears, and any failure shows a red error.
 * The list is not queried again afterwards, so it shows the result at entry minus local removals.
 */
package com.example.edepo.ui.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edepo.config.FirebaseManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The packed orders, between picking (which packs them) and returns; each can be shipped.
 */
@Composable
fun DespatchScreen(onBackPressed: () -> Unit) {
    val scope = rememberCoroutineScope()
    var orders by remember { mutableStateOf<List<PackedOrder>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var messageIsError by remember { mutableStateOf(false) }
    // Read on every recomposition; it is null when nobody is signed in, which makes the load end
    // in an error message.
    val tenantId = FirebaseManager.auth.currentUser?.uid

    // Keyed on Unit, so the query runs once per entry into composition and does not repeat when
    // state changes.
    LaunchedEffect(Unit) {
        try {
            // error() throws IllegalStateException, which the catch below turns into a red
            // message, so a missing session does not crash the screen.
            val snapshot = FirebaseManager.firestore.collection("tenants").document(tenantId ?: error("Oturum bulunamadı!"))
                .collection("orders").whereEqualTo("status", "packed").get().await()
            // For example, a document with order_number 1001 and no orderNumber shows as #1001;
            // with neither field, the document id is shown.
            orders = snapshot.documents.map { doc ->
                val data = doc.data ?: emptyMap()
                PackedOrder(
                    id = doc.id,
                    orderNumber = data["orderNumber"]?.toString() ?: data["order_number"]?.toString() ?: doc.id,
                    cargoTrackingNumber = data["cargoTrackingNumber"]?.toString() ?: "",
                    source = data["source"]?.toString() ?: "Bilinmiyor",
                    customerName = data["customerName"]?.toString() ?: data["customer_name"]?.toString() ?: "Bilinmiyor"
                )
            }
        } catch (e: Exception) {
            message = "Hata: ${e.message}"
            messageIsError = true
        }
    }

    Scaffold(topBar = { BackTopAppBar("Sevkiyat", onBackPressed) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFF121212)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (message.isNotEmpty()) {
                Text(message, color = if (messageIsError) Color(0xFFFF5252) else Color(0xFF66BB6A), fontWeight = FontWeight.Bold)
            }
            // This text also shows while the list is loading, because the list starts empty and
            // there is no separate loading flag.
            if (orders.isEmpty()) Text("Sevk edilecek paket yok.", color = Color.LightGray)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // items() is called without keys, so cards are identified by their position in the
                // list.
                items(orders) { order ->
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))) {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Text("#${order.orderNumber}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("Müşteri: ${order.customerName}", color = Color.LightGray, fontSize = 14.sp)
                            Text("Kanal: ${order.source}", color = Color(0xFFF27A1A), fontSize = 14.sp)
                            if (order.cargoTrackingNumber.isNotBlank()) {
                                Text("Kargo: ${order.cargoTrackingNumber}", color = Color.LightGray, fontSize = 12.sp)
                            }
                            Button(
                                onClick = {
                                    scope.launch {
                                        try {
                                            // With no session, the click returns without writing
                                            // or showing anything.
                                            FirebaseManager.firestore.collection("tenants").document(tenantId ?: return@launch)
                                                .collection("orders").document(order.id)
                                                .update("status", "shipped").await()
                                            // The order is removed only after the server accepted
                                            // the update, so a failed shipment leaves its card in
                                            // place.
                                            orders = orders - order
                                            message = "🚀 Sevk edildi: #${order.orderNumber}"
                                            // Reset here so that a success after an earlier
                                            // failure shows in green.
                                            messageIsError = false
                                        } catch (e: Exception) {
                                            message = "Hata: ${e.message}"
                                            messageIsError = true
                                        }
                                    }
                                },
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                            ) { Text("🚀 Sevk Et", fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }
}
