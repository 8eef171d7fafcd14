/*
 * Builds the warehouse dashboard for the signed-in user from Firestore data stored under
 * tenants/{uid}, showing either a lockout notice or the stats, quick-action buttons and recent
 * stock movements. One LaunchedEffect attaches a live listener on the tenant profile that decides
 * plan and read-only status, then fetches role, branding, inventory and movements one after
 * another with await. The remembered state variables are the only link between that loader and the
 * UI, and each assignment triggers recomposition. Navigation is left to the caller's callbacks,
 * and StatCard draws one metric tile.
 */
package com.example.edepo.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.edepo.config.FirebaseManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/**
 * Each onNavigate callback is wired to exactly one quick-action button, and onLogout runs only
 * after Firebase sign-out, so the caller decides where each action leads.
 */
@Composable
fun DashboardScreen(
    onLogout: () -> Unit,
    onNavigateToScanner: () -> Unit,
    onNavigateToOrders: () -> Unit,
    onNavigateToDespatch: () -> Unit,
    onNavigateToReturns: () -> Unit,
    onNavigateToCycleCount: () -> Unit
) {
    // Read as a plain getter on every recomposition rather than observed, so a later sign-in or
    // sign-out does not by itself recompose this screen.
    val currentUser = FirebaseManager.auth.currentUser
    var stats by remember { mutableStateOf(DashboardStats()) }
    var branding by remember { mutableStateOf(Branding()) }
    // Defaults to "admin", so stats and recent movements stay visible when the user document is
    // missing, lacks a role, or cannot be read.
    var userRole by remember { mutableStateOf("admin") }
    // Each entry is a movement document's fields plus its document id under the key "id".
    var recentMovements by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // Starts true and is cleared only by the loader's finally block; with no signed-in user the
    // loader body never runs and it stays true.
    var isLoading by remember { mutableStateOf(true) }
    var isReadOnly by remember { mutableStateOf(false) }
    var currentPlan by remember { mutableStateOf("trial") }

    // Keyed on Unit, so loading runs once while the screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        currentUser?.let { user ->
            val tenantId = user.uid
            val db = FirebaseManager.firestore

            // The user's uid serves directly as the tenant id, so every collection here is scoped
            // to the signed-in account.
            val invRef = db.collection("tenants").document(tenantId).collection("inventory")
            val movRef = db.collection("tenants").document(tenantId).collection("stock_movements")

            val profileRef = db.collection("tenants").document(tenantId).collection("profile").document("info")
            // The listener keeps pushing updates for as long as it is attached, so plan changes in
            // the profile flip the lockout screen live. A listener error returns early and leaves
            // the previous plan and read-only values untouched.
            profileRef.addSnapshotListener { snapshot, e ->
                if (e != null) return@addSnapshotListener
                // If the profile document does not exist, isReadOnly keeps its initial false and
                // the full dashboard is shown.
                if (snapshot != null && snapshot.exists()) {
                    // A missing plan field is treated as a trial, which selects the trial-expiry
                    // branch below.
                    val plan = snapshot.getString("plan") ?: "trial"
                    currentPlan = plan
                    // Missing end times become 0, and both values are compared against
                    // System.currentTimeMillis, so they are read as epoch milliseconds.
                    val trialEndsAt = snapshot.getLong("trial_ends_at") ?: 0L
                    val proEndsAt = snapshot.getLong("pro_ends_at") ?: 0L
                    // An account whose email matches a fixed demo address is never locked out,
                    // whatever its plan.
                    val isDemoAccount = user.email == "demo@demo.example"

                    // Decision order: demo or vip is never read-only, starter is always read-only,
                    // pro only after its end time, and anything else after the trial end time.
                    isReadOnly = if (isDemoAccount || plan == "vip") {
                        false
                    } else if (plan == "starter") {
                        true
                    } else if (plan == "pro") {
                        // A pro plan with no pro_ends_at (0) is never read-only; for example, with
                        // pro_ends_at set to 1000 and the current time at 2000, it is locked.
                        proEndsAt > 0L && System.currentTimeMillis() > proEndsAt
                    } else {
                        // A missing trial_ends_at defaults to 0, which any current time exceeds,
                        // so such a trial is read-only at once.
                        System.currentTimeMillis() > trialEndsAt
                    }
                }
            }

            // Each fetch below has its own try, so a failed role or branding read does not stop
            // the stats from loading.
            try {
                // User role
                try {
                    val userDoc = db.collection("tenants").document(tenantId)
                        .collection("users").document(user.uid).get().await()
                    if (userDoc.exists()) {
                        userRole = userDoc.getString("role") ?: "admin"
                    }
                } catch (e: Exception) {
                    // Keep the default role
                }

                // Branding
                try {
                    val brandingDoc = db.collection("tenants").document(tenantId)
                        .collection("settings").document("branding").get().await()
                    if (brandingDoc.exists()) {
                        // Blank strings count as missing: a blank companyName falls back to the
                        // built-in name, and a blank logoUrl becomes null, which switches the top
                        // bar to the initial-letter badge.
                        branding = Branding(
                            companyName = brandingDoc.getString("companyName")?.takeIf { it.isNotBlank() } ?: "Acme\u2122 Warehouse",
                            logoUrl = brandingDoc.getString("logoUrl")?.takeIf { it.isNotBlank() }
                        )
                    }
                } catch (e: Exception) {
                    // Keep the default branding
                }

                // Stats and recent movements share one try, so a failure in any of the three
                // queries skips every later assignment in this block.
                try {
                    // Product counts
                    val allProducts = invRef.get().await()
                    // Reads the whole inventory collection to count products and check stock
                    // levels on the client.
                    val totalProductsCount = allProducts.size()

                    // A missing quantity counts as 0, so such a product is low unless min_stock is
                    // negative.
                    val lowStockCount = allProducts.documents.count { doc ->
                        val qty = doc.getLong("quantity_available") ?: 0L
                        // The threshold is inclusive and defaults to 5: quantity 5 with no
                        // min_stock is low, while quantity 6 is not.
                        qty <= (doc.getLong("min_stock") ?: 5L)
                    }

                    // Movements of the last 24 hours
                    val oneDayAgo = Timestamp((System.currentTimeMillis() / 1000) - 86400, 0)
                    // The window is a rolling 24 hours, not a calendar day: the current time in
                    // seconds minus 86400. For example, at 100000 seconds it keeps movements
                    // created strictly after 13600.
                    val todayMovements = movRef
                        .whereGreaterThan("created_at", oneDayAgo)
                        .get().await()

                    // Only the exact types "inbound" and "outbound" are counted; movements of any
                    // other type appear in neither tile.
                    val todayInboundCount = todayMovements.documents.count { it.getString("type") == "inbound" }
                    val todayOutboundCount = todayMovements.documents.count { it.getString("type") == "outbound" }

                    // Assigned only after both queries succeed, so the tiles never mix a fresh
                    // product count with stale movement counts.
                    stats = DashboardStats(
                        totalProducts = totalProductsCount,
                        lowStockCount = lowStockCount,
                        todayInbound = todayInboundCount,
                        todayOutbound = todayOutboundCount
                    )

                    // Recent movements
                    val recent = movRef
                        .orderBy("created_at", Query.Direction.DESCENDING)
                        .limit(5)
                        .get().await()

                    // Recent holds the five newest movements by created_at. The document id is
                    // appended so rows stay distinct, and a document with no data maps to an empty
                    // map.
                    recentMovements = recent.documents.map { doc ->
                        doc.data?.plus("id" to doc.id) ?: emptyMap()
                    }
                } catch (e: Exception) {
                    // Stats and recent movements keep their previous values
                }
            } finally {
                // Runs even if a fetch throws, so the spinner always gives way to whatever state
                // was loaded.
                isLoading = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With a logo URL, Coil loads the image asynchronously. Otherwise a round
                        // badge shows the first letter of the company name in upper case, or "F"
                        // if the name is empty.
                        if (branding.logoUrl != null) {
                            AsyncImage(
                                model = branding.logoUrl,
                                contentDescription = "Logo",
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(RoundedCornerShape(4.dp))
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color(0xFF1565C0)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = branding.companyName.firstOrNull()?.toString()?.uppercase() ?: "F",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(branding.companyName)
                    }
                },
                actions = {
                    TextButton(onClick = {
                        FirebaseManager.auth.signOut()
                        onLogout()
                    }) {
                        // The click handler signs out of Firebase before calling onLogout, so the
                        // next screen already sees no current user.
                        Text("Çıkış")
                    }
                }
            )
        }
    ) { padding ->
        if (isReadOnly) {
            // The lockout replaces all content, including the quick actions, so a read-only
            // account can reach no other screen from here.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("⚠️", fontSize = 64.sp)
                    Spacer(Modifier.height(16.dp))
                    // The title and the message below both branch on currentPlan, which the
                    // profile listener sets together with isReadOnly.
                    Text(
                        if (currentPlan == "starter") "Mobil Erişim Kapalı" else "Erişim Kısıtlandı!",
                        color = Color(0xFFFF5252),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    // Starter gets its own message and pro an expiry message; every other plan,
                    // including a missing one treated as trial, gets the trial-ended message.
                    Text(
                        if (currentPlan == "starter") {
                            "Başlangıç Paketi mobil uygulamayı desteklemez.\nLütfen web panelinden Pro Pakete geçin."
                        } else if (currentPlan == "pro") {
                            "Abonelik süreniz dolmuştur.\nLütfen web panelinden paketinizi yenileyin."
                        } else {
                            "Deneme süreniz dolmuştur.\nLütfen web panelinden paketinizi yükseltin."
                        },
                        color = Color.LightGray,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // verticalScroll comes before the inner padding, so the 16.dp padding scrolls with the
            // content instead of staying fixed at the edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Welcome
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color(0xFF1565C0), Color(0xFF0D47A1))
                            )
                        )
                        .padding(20.dp)
                ) {
                    Column {
                        Text("Hoş Geldiniz 👋", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(currentUser?.email ?: "Kullanıcı", color = Color(0xFFBBDEFB), fontSize = 13.sp)
                    }
                }

                // Stats are shown only to admins; other roles see the welcome card and the action
                // buttons only.
                if (userRole == "admin") {
                    // The spinner stands in for the tiles only, while the buttons below stay
                    // usable during loading.
                    if (isLoading) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    } else {
                        // Stats
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            StatCard(Modifier.weight(1f), "📦", "Toplam Ürün", stats.totalProducts.toString(), Color(0xFF1565C0))
                            // The low-stock count turns red when any product is at or below its
                            // threshold and green at zero.
                            StatCard(Modifier.weight(1f), "⚠️", "Düşük Stok", stats.lowStockCount.toString(), if (stats.lowStockCount > 0) Color(0xFFE53935) else Color(0xFF2E7D32))
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            StatCard(Modifier.weight(1f), "📥", "Bugün Giriş", stats.todayInbound.toString(), Color(0xFF2E7D32))
                            StatCard(Modifier.weight(1f), "📤", "Bugün Çıkış", stats.todayOutbound.toString(), Color(0xFFF57C00))
                        }
                    }
                }

                // Quick Actions
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every role gets these quick actions; each one calls its navigation callback
                    // directly.
                    Button(
                        onClick = onNavigateToOrders,
                        modifier = Modifier.weight(1f).height(64.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE65100)),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("📄 Siparişler") }
                    Button(
                        onClick = onNavigateToDespatch,
                        modifier = Modifier.weight(1f).height(64.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("🚀 Sevkiyat") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onNavigateToScanner,
                        modifier = Modifier.weight(1f).height(64.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1565C0)),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("📷 Tarayıcı") }
                    Button(
                        onClick = onNavigateToReturns,
                        modifier = Modifier.weight(1f).height(64.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("🔄 İadeler") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onNavigateToCycleCount,
                        modifier = Modifier.fillMaxWidth().height(64.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8E24AA)),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("🧐 Sayım") }
                }

                // Recent Movements
                if (userRole == "admin" && recentMovements.isNotEmpty()) {
                    // This section is hidden when the movement list is empty, which also covers a
                    // failed or still-pending query.
                    Text("Son Hareketler", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Card(
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))
                    ) {
                        Column {
                            recentMovements.forEach { m ->
                                val type = m["type"] as? String ?: ""
                                val sku = m["sku"] as? String ?: ""
                                // Kept untyped and printed through a string template, so a missing
                                // field appears as "null".
                                val change = m["quantity_change"]
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp, 12.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(if (type == "inbound") "📥" else "📤", fontSize = 20.sp)
                                        Spacer(Modifier.width(10.dp))
                                        Column {
                                            Text(sku, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                            Text(type.uppercase(), color = Color(0xFF9E9E9E), fontSize = 11.sp)
                                        }
                                    }
                                    // Only "inbound" gets a plus sign and green; any other type is
                                    // printed as stored and shown red with the outbound icon.
                                    Text(
                                        if (type == "inbound") "+$change" else "$change",
                                        color = if (type == "inbound") Color(0xFF66BB6A) else Color(0xFFEF5350),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                // Compares maps by content, which the appended id keeps unique, so
                                // the divider is drawn between rows but not after the last one.
                                if (m != recentMovements.last()) HorizontalDivider(color = Color(0xFF2C2C2C))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out emoji, value and label centred in one column; the caller sizes the card through
 * modifier, such as equal weights within a Row.
 */
@Composable
fun StatCard(modifier: Modifier = Modifier, emoji: String, label: String, value: String, color: Color) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(emoji, fontSize = 28.sp)
            Spacer(Modifier.height(4.dp))
            // Only the value takes the caller's colour, so the colour signals the state of the
            // metric while the label stays grey.
            Text(value, color = color, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Text(label, color = Color(0xFF9E9E9E), fontSize = 11.sp)
        }
    }
}
