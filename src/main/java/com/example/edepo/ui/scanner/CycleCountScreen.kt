/*
 * Handles stock counting by barcode. The camera reports codes, a lookup turns a code into a
 * ScannedProduct, and saving overwrites the product's quantity and logs the difference.
 * findInventoryProduct resolves a code by document id first and then by the barcode field, always
 * from the server. fetchProductForCount and processCycleCount wrap the Firestore work and report
 * only through their loading, found or success, and error callbacks. CycleCountScreen owns the
 * state and switches between an open product card, the camera and a permission notice; new scans
 * are ignored while a product is open.
 */
package com.example.edepo.ui.scanner

import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.edepo.config.FirebaseManager
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Source
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Finds the inventory product for a code, for processBarcode and the cycle count: the code as
 * document id first (unless it holds a slash), then as the barcode field. Null when neither matches.
 */
internal suspend fun findInventoryProduct(inventoryRef: CollectionReference, code: String): DocumentSnapshot? {
    // A slash would make document() read the code as a path, so such codes skip the id lookup. For
    // example, ABC-1 is tried as an id, but A/B goes straight to the barcode query. Source.SERVER
    // bypasses the local cache and fails when offline instead of returning cached data.
    val directDoc = if ('/' in code) null else inventoryRef.document(code).get(Source.SERVER).await()
    // For a missing id, get() returns a snapshot whose exists() is false rather than null. Both
    // that case and a skipped lookup fall through to the query.
    if (directDoc?.exists() == true) return directDoc
    // If several products share a barcode, the first in query order wins; no match gives null.
    return inventoryRef.whereEqualTo("barcode", code).get(Source.SERVER).await().documents.firstOrNull()
}

/**
 * Looks up the scanned code for counting and hands the product, with the stock on record, to
 * onFound. Every other outcome goes to onError with a message.
 */
internal suspend fun fetchProductForCount(
    value: String,
    onSetLoading: (Boolean) -> Unit,
    onFound: (ScannedProduct) -> Unit,
    onError: (String) -> Unit
) {
    // Loading is set before the session check, and the finally block clears it on every exit,
    // including the early return.
    onSetLoading(true)
    try {
        // The signed-in user's uid serves as the tenant id, so this lookup reads under
        // tenants/{uid}/inventory.
        val tenantId = FirebaseManager.auth.currentUser?.uid
        if (tenantId == null) {
            onError("❌ Hata: Oturum bulunamadı!")
            return
        }
        // The scanned value is trimmed, so " 123 " looks up 123, and the not-found message shows
        // the trimmed text.
        val cleanValue = value.trim()
        val inventoryRef = FirebaseManager.firestore.collection("tenants").document(tenantId).collection("inventory")
        val doc = findInventoryProduct(inventoryRef, cleanValue)
        if (doc == null) {
            onError("❌ Ürün bulunamadı: '$cleanValue'")
        } else {
            // A missing title becomes an empty string and a missing quantity_available becomes 0,
            // so the card always has a stock figure to show.
            onFound(ScannedProduct(sku = doc.id, title = doc.getString("title") ?: "", currentStock = doc.getLong("quantity_available") ?: 0L))
        }
    } catch (e: Exception) {
        // Firestore and network failures end here, including a server read made while offline.
        onError("❌ Hata: ${e.message}")
    } finally {
        onSetLoading(false)
    }
}

/**
 * Sets the product's stock to the counted quantity and records the difference as a cycle_count
 * stock movement, as processBarcode records its bookings.
 */
internal suspend fun processCycleCount(
    scannedProduct: ScannedProduct,
    physicalQuantity: Long,
    onSetLoading: (Boolean) -> Unit,
    onSuccess: (ScannedProduct) -> Unit,
    onError: (String) -> Unit
) {
    // Loading stays on for both writes; the finally block clears it whether the save succeeds,
    // fails or returns early.
    onSetLoading(true)
    try {
        val auth = FirebaseManager.auth
        val tenantId = auth.currentUser?.uid
        if (tenantId == null) {
            onError("❌ Hata: Oturum bulunamadı!")
            return
        }
        val tenantRef = FirebaseManager.firestore.collection("tenants").document(tenantId)
        // The quantity is overwritten, not incremented. update() fails if the document was deleted
        // after the lookup.
        tenantRef.collection("inventory").document(scannedProduct.sku)
            .update("quantity_available", physicalQuantity).await()
        // The movement is written only after the stock update succeeded. document() with no id
        // creates a new movement document on every save.
        tenantRef.collection("stock_movements").document().set(
            mapOf(
                "sku" to scannedProduct.sku,
                "type" to "cycle_count",
                "quantity_change" to physicalQuantity - scannedProduct.currentStock,
                "user" to (auth.currentUser?.email ?: "Mobil"),
                "created_at" to FieldValue.serverTimestamp()
            )
        ).await()
        // onSuccess receives the product as it was looked up, still holding the old currentStock.
        onSuccess(scannedProduct)
    } catch (e: Exception) {
        onError("❌ Hata: ${e.message}")
    } finally {
        onSetLoading(false)
    }
}

/**
 * Cycle count: a scanned product is shown with its stock on record, the counted quantity is
 * entered with -/+ and saved.
 */
@Composable
fun CycleCountScreen(onBackPressed: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Starts false and is set either by the permission check below or by the result of the
    // permission dialog.
    var hasCameraPermission by remember { mutableStateOf(false) }
    // These are held as MutableState objects rather than delegated vars, so they can be passed to
    // helper functions and to the camera callback, which read and write them outside composition.
    val isLoading = remember { mutableStateOf(false) }
    val scannedProduct = remember { mutableStateOf<ScannedProduct?>(null) }
    // This is the counted quantity being edited; the minus button never takes it below 0.
    val physicalQuantity = remember { mutableStateOf(0L) }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    // Holds the last code acted on, so repeated reports of the same barcode while it stays in view
    // are dropped.
    val lastScanned = remember { mutableStateOf<String?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted }

    // Runs once when the screen enters composition; if permission is already granted, no dialog is
    // shown.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true
        } else {
            permissionLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }

    // System back goes through the same callback as the arrow in the top bar.
    BackHandler { onBackPressed() }

    Scaffold(topBar = { BackTopAppBar("Stok Sayımı", onBackPressed) }) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).background(Color(0xFF121212))) {
            val product = scannedProduct.value
            // An open product takes over the screen, and the camera view leaves composition until
            // the product is cleared.
            if (product != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(product.sku, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(product.title, color = Color.LightGray, fontSize = 14.sp)
                        Text("Kayıtlı stok: ${product.currentStock}", color = Color(0xFF9E9E9E), fontSize = 14.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Sayılan: ", color = Color.White)
                            // At 0 the minus button does nothing; at 3 it gives 2.
                            IconButton(onClick = { if (physicalQuantity.value > 0) physicalQuantity.value-- }) { Text("-", color = Color.White) }
                            Text(physicalQuantity.value.toString(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            IconButton(onClick = { physicalQuantity.value++ }) { Text("+", color = Color.White) }
                        }
                        Button(
                            onClick = {
                                scope.launch {
                                    // The save helper receives the state holders themselves, so it
                                    // can set loading, the message and the product from the
                                    // coroutine.
                                    runProcessCycleCount(scannedProduct, physicalQuantity, isLoading, scope, message, messageIsError)
                                }
                            },
                            enabled = !isLoading.value,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8E24AA))
                        ) { Text("💾 Sayımı Kaydet", fontWeight = FontWeight.Bold) }
                        // Cancel closes the card without writing anything; the camera returns and
                        // the next scan can open a product.
                        TextButton(onClick = { scannedProduct.value = null }, modifier = Modifier.fillMaxWidth()) {
                            Text("İptal", color = Color.LightGray)
                        }
                    }
                }
            } else if (hasCameraPermission) {
                // weight(1f) gives the preview all the space left above the message text.
                Box(modifier = Modifier.weight(1f)) {
                    AndroidView(
                        factory = { ctx ->
                            PreviewView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                // Binding waits for the camera provider future and then runs on
                                // the main executor, so the get() inside bindBarcodeCamera does
                                // not block.
                                val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                                cameraProviderFuture.addListener({
                                    bindBarcodeCamera(cameraProviderFuture, ctx, this, lifecycleOwner, "CycleCountScreen") { value ->
                                        // A new code is looked up only while no product is open
                                        // and no lookup is running.
                                        if (value != lastScanned.value && scannedProduct.value == null && !isLoading.value) {
                                            // lastScanned is set before launching, so frames that
                                            // arrive before the coroutine runs are already
                                            // filtered out.
                                            lastScanned.value = value
                                            scope.launch {
                                                // The lookup finishes first; only then is
                                                // lastScanned passed on.
                                                runFetchForCount(value, isLoading, scannedProduct, physicalQuantity, message, scope, messageIsError)
                                                clearLastScannedAfterDelay(lastScanned)
                                            }
                                        }
                                    }
                                }, ContextCompat.getMainExecutor(ctx))
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            } else {
                // Shown while permission is denied or not yet answered.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("Kamera izni gerekiyor.", color = Color.White)
                }
            }
            // A single spinner covers both the lookup and the save, because they share isLoading.
            if (isLoading.value) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = Color.White)
            // An empty message falls back to the scan prompt only while no product is open; with a
            // product open and no message, the line stays blank.
            Text(
                text = message.value.ifEmpty { if (product == null) "📷 Sayılacak ürünün barkodunu okutun..." else "" },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                color = if (messageIsError.value) Color(0xFFFF6B6B) else Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
