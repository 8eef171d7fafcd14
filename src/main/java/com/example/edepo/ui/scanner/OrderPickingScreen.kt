/*
 * Loads one order, builds its lines and guides picking by quantity per barcode. The LaunchedEffect
 * reads the order document and maps each entry of its lines array to an OrderLine. It looks up
 * each line's location in inventory one after another, then sorts the lines with
 * OrderLineLocationComparator. Picked counts live in a map keyed by barcode that is handed to
 * every card. Once picking has started and every line has reached its quantity, the pack button
 * calls markOrderPacked; errors at any step show as a red message.
 */
package com.example.edepo.ui.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
 * Picks one order: its lines in location order, each counted with -/+ once picking has started.
 * When every line is complete the order can be marked packed, which goes back.
 */
@Composable
fun OrderPickingScreen(orderId: String, onBackPressed: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as the id, so the title shows something until the document loads.
    var orderNumber by remember { mutableStateOf(orderId) }
    var lines by remember { mutableStateOf<List<OrderLine>>(emptyList()) }
    var hasStarted by remember { mutableStateOf(false) }
    // Keyed by barcode, so two lines with the same barcode share one count.
    val pickedCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var message by remember { mutableStateOf("") }

    // Keyed on orderId, so a different id loads the order again.
    LaunchedEffect(orderId) {
        try {
            // A missing session or a missing order throws here and is caught below.
            val tenantId = FirebaseManager.auth.currentUser?.uid ?: error("Oturum bulunamadı!")
            val tenant = FirebaseManager.firestore.collection("tenants").document(tenantId)
            // The order is read with the default source, while the inventory lookups go to the
            // server only.
            val data = tenant.collection("orders").document(orderId).get().await().data
                ?: error("Sipariş bulunamadı: $orderId")
            orderNumber = data["orderNumber"]?.toString() ?: data["order_number"]?.toString() ?: orderId
            // The location is the one inbound scanning wrote on the product with that barcode.
            lines = (data["lines"] as? List<*>).orEmpty().mapNotNull { item ->
                (item as? Map<*, *>)?.let { mapItem ->
                    val barcode = mapItem["barcode"]?.toString() ?: ""
                    // Entries that are not maps are dropped. A quantity that is missing or not a
                    // number becomes 1, and 2.7 becomes 2 through toInt(). Each line costs one
                    // server lookup, run in sequence, and a line with no matching product gets an
                    // empty location.
                    OrderLine(
                        barcode = barcode,
                        productName = mapItem["productName"]?.toString() ?: mapItem["product_name"]?.toString() ?: "Bilinmeyen Ürün",
                        quantity = (mapItem["quantity"] as? Number)?.toInt() ?: 1,
                        location = findInventoryProduct(tenant.collection("inventory"), barcode)?.getString("location") ?: ""
                    )
                }
            }.sortedWith(OrderLineLocationComparator())
        } catch (e: Exception) {
            // One failed location lookup aborts the whole load, so lines keeps its earlier value,
            // which is empty on first entry.
            message = "Hata: ${e.message}"
        }
    }

    // For example, with lines needing 2 of A and 1 of B and counts {A: 2}, this stays false until
    // B reaches 1. An order with no lines is never complete.
    val allComplete = lines.isNotEmpty() && lines.all { (pickedCounts.value[it.barcode] ?: 0) >= it.quantity }

    Scaffold(topBar = { BackTopAppBar("Toplama: #$orderNumber", onBackPressed) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFF121212)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (message.isNotEmpty()) Text(message, color = Color(0xFFFF5252), fontWeight = FontWeight.Bold)
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(lines) { line ->
                    val picked = pickedCounts.value[line.barcode] ?: 0
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))) {
                        // Each card receives the started flag, the completion check for its line,
                        // the current count and the shared count state.
                        OrderLineCardContent(line, hasStarted, picked >= line.quantity, picked, pickedCounts)
                    }
                }
            }
            // Starting needs at least one line; until picking has started, the pack button never
            // appears.
            if (!hasStarted) {
                Button(
                    onClick = { hasStarted = true },
                    enabled = lines.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("▶ Toplamaya Başla", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            } else if (allComplete) {
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                // If this throws, the error is shown and the screen stays open.
                                markOrderPacked(orderId, onBackPressed)
                            } catch (e: Exception) {
                                message = "Hata: ${e.message}"
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                ) { Text("📦 Paketlendi", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
