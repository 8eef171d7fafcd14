/*
 * Loads the signed-in user's orders once from Firestore under tenants/{uid}/orders and keeps only
 * those whose status is not packed, shipped or returned. Each remaining document becomes an Order,
 * and the list is shown as tappable cards. The orders state drives the screen: null shows a
 * spinner, and an empty list shows either the load error or the empty-state text. Any other list
 * is drawn as cards, and a tap passes the Firestore document id to onNavigateToOrderPicking.
 */
package com.example.edepo.ui.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edepo.config.FirebaseManager
import com.google.firebase.Timestamp
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The tenant's orders still to pick: every order whose status is none of those that picking,
 * despatch and returns set later. A tap opens the order for picking.
 */
@Composable
fun OrdersScreen(onBackPressed: () -> Unit, onNavigateToOrderPicking: (String) -> Unit) {
    // null while the list is loading.
    var orders by remember { mutableStateOf<List<Order>?>(null) }
    // Set only when the load fails; together with an empty list it picks the red error text over
    // the grey empty-state text.
    var errorMessage by remember { mutableStateOf("") }

    // The keyed Unit effect runs once per entry into composition, so status changes written
    // elsewhere appear only when the screen is composed again.
    LaunchedEffect(Unit) {
        try {
            // The user's uid is the tenant document id. With no signed-in user, error() throws
            // IllegalStateException, and the catch below turns it into the shown message.
            val tenantId = FirebaseManager.auth.currentUser?.uid ?: error("Oturum bulunamadı!")
            // A single get() rather than a listener. await() suspends until the task finishes and
            // rethrows its failure into the catch.
            val snapshot = FirebaseManager.firestore.collection("tenants").document(tenantId)
                .collection("orders").get().await()
            // One formatter per load, using the device locale: day.month.year and 24-hour time.
            val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            // A missing status gives null, which is not in the list, so orders without a status
            // are kept. Only these three exact lowercase values are dropped.
            orders = snapshot.documents
                .filter { it.get("status")?.toString() !in listOf("packed", "shipped", "returned") }
                .map { doc ->
                    val data = doc.data ?: emptyMap()
                    // camelCase fields are tried before snake_case ones. The number falls back to
                    // the document id and the names to a placeholder. A createdAt that is not a
                    // Timestamp leaves dateText empty. itemCount counts lines, not units: lines
                    // with quantities 2 and 1 give 2.
                    Order(
                        id = doc.id,
                        orderNumber = data["orderNumber"]?.toString() ?: data["order_number"]?.toString() ?: doc.id,
                        source = data["source"]?.toString() ?: "Bilinmiyor",
                        customerName = data["customerName"]?.toString() ?: data["customer_name"]?.toString() ?: "Bilinmiyor",
                        status = data["status"]?.toString() ?: "",
                        dateText = (data["createdAt"] as? Timestamp)?.let { dateFormat.format(it.toDate()) } ?: "",
                        itemCount = (data["lines"] as? List<*>)?.size ?: 0
                    )
                }
        } catch (e: Exception) {
            // Any failure ends loading with an empty list, so the spinner stops and the message is
            // shown.
            errorMessage = "Hata: ${e.message}"
            orders = emptyList()
        }
    }

    Scaffold(topBar = { BackTopAppBar("Siparişler", onBackPressed) }) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFF121212))) {
            // A local copy lets the null checks smart-cast, which the delegated state property
            // does not allow.
            val list = orders
            if (list == null) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
            } else if (list.isEmpty()) {
                // With no error this is the empty-state text in grey; otherwise the error is shown
                // in red.
                Text(
                    errorMessage.ifEmpty { "Toplanacak sipariş yok." },
                    modifier = Modifier.align(Alignment.Center),
                    color = if (errorMessage.isEmpty()) Color.LightGray else Color(0xFFFF5252)
                )
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(list) { order ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onNavigateToOrderPicking(order.id) },
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text("#${order.orderNumber}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                    Text(order.source, color = Color(0xFFF27A1A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                                Text(order.customerName, color = Color.LightGray, fontSize = 14.sp)
                                // When dateText is empty, the line ends after the item count.
                                Text("${order.itemCount} kalem  ${order.dateText}", color = Color(0xFF9E9E9E), fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
