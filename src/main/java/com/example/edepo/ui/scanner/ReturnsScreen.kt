/*
 * Runs a store return intake: the camera reads a cargo or order barcode, the code looks up the
 * signed-in tenant's order in Firestore, and, if the order is shipped or packed, a quality-check
 * panel lets the user split each line into sellable and damaged units before committing.
 * Remembered Compose state drives the flow: currentOrder switches between the scanning view and
 * the QC panel, isLoading blocks new scans and shows spinners, and scannedBarcode drops repeat
 * reads of the same code. The commit runs one Firestore transaction that marks the order returned,
 * raises its returned-quantity statistic and adds damaged units to product documents, then clears
 * the order so scanning resumes.
 */
package com.example.edepo.ui.scanner

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.edepo.config.FirebaseManager
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The screen keeps all of its state in remembered values, so the scanner and the QC panel share
 * one order, one loading flag and one status banner text; onBack is called only when no order is
 * open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturnsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    // Starts false and becomes true either from the initial permission check or from the
    // permission dialog result.
    var hasCameraPermission by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // A non-null order swaps the camera view for the QC panel; both the back button and a
    // successful commit set it back to null.
    var currentOrder by remember { mutableStateOf<ReturnOrder?>(null) }
    // Holds the last code sent to findOrder, so a camera that keeps reporting the same barcode
    // triggers only one lookup until this is cleared.
    var scannedBarcode by remember { mutableStateOf<String?>(null) }
    var statusMessage by remember { mutableStateOf("İade Kargo veya Sipariş Barkodu Okutun...") }
    var isError by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted -> hasCameraPermission = isGranted }
    )

    // One generator at full volume on the music stream serves both feedback helpers and is
    // released when the screen leaves composition.
    val toneGen = remember { ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME) }
    val vibrator = remember { context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }

    fun playSuccess() = playSuccess(toneGen, vibrator)

    fun playError() = playError(toneGen, vibrator)

    fun findOrder(barcode: String) {
        // Orders live under tenants/{uid}/orders, so without a signed-in user there is nowhere to
        // look and the scan is ignored.
        val tenantId = FirebaseManager.auth.currentUser?.uid ?: return
        coroutineScope.launch {
            isLoading = true
            try {
                val firestore = FirebaseManager.firestore
                
                // Firestore Query (if orderNumber or id equals scanned code)
                // First try exact ID
                // A code with a slash is no document id, so only the searches below try it.
                var orderDoc = if ('/' in barcode) null else firestore.collection("tenants").document(tenantId)
                    .collection("orders").document(barcode).get().await()

                // The lookup falls through three keys in order: document id, then the orderNumber
                // field, then cargoTrackingNumber. With limit(1), only the first match of a field
                // query is used if several orders share the value.
                if (orderDoc?.exists() != true) {
                    // Try searching by orderNumber field
                    val q1 = firestore.collection("tenants").document(tenantId)
                        .collection("orders").whereEqualTo("orderNumber", barcode).limit(1).get().await()
                    if (!q1.isEmpty) orderDoc = q1.documents[0]
                    else {
                        // Try searching by cargo tracking number
                        val q2 = firestore.collection("tenants").document(tenantId)
                            .collection("orders").whereEqualTo("cargoTrackingNumber", barcode).limit(1).get().await()
                        if (!q2.isEmpty) orderDoc = q2.documents[0]
                    }
                }

                // A document from any of the three lookups reaches this branch; a document that
                // exists always has data, so the non-null assertion below holds.
                if (orderDoc?.exists() == true) {
                    val data = orderDoc.data!!
                    val status = data["status"]?.toString()
                    
                    // Only these two statuses accept a return; any other value, including a
                    // missing status shown as null, ends with the error banner and no order is
                    // opened.
                    if (status == "shipped" || status == "packed") {
                        val rawLines = data["lines"] as? List<*>
                        // Entries that are not maps are dropped. Each field falls back from
                        // camelCase to snake_case to a default; quantity defaults to 1 and a
                        // stored 2.7 becomes 2 through toInt.
                        val parsedLines = rawLines?.mapNotNull { item ->
                            (item as? Map<*, *>)?.let { mapItem ->
                                ReturnOrderLine(
                                    barcode = mapItem["barcode"]?.toString() ?: "",
                                    productName = mapItem["productName"]?.toString() ?: mapItem["product_name"]?.toString() ?: "Bilinmeyen Ürün",
                                    quantity = (mapItem["quantity"] as? Number)?.toInt() ?: 1
                                )
                            }
                        } ?: emptyList()
                        currentOrder = ReturnOrder(
                            id = orderDoc.id,
                            orderNumber = data["orderNumber"]?.toString() ?: data["order_number"]?.toString() ?: orderDoc.id,
                            source = data["source"]?.toString() ?: "Bilinmiyor",
                            customerName = data["customerName"]?.toString() ?: data["customer_name"]?.toString() ?: "Bilinmiyor",
                            lines = parsedLines
                        )
                        statusMessage = "Sipariş Bulundu. QC (Kalite Kontrol) Yapın."
                        isError = false
                        playSuccess()
                    } else {
                        // Uses the status read above, so the banner shows the stored value in
                        // quotes.
                        statusMessage = "Sipariş '$status' durumunda! İade alınamaz."
                        isError = true
                        playError()
                    }
                } else {
                    statusMessage = "Sipariş bulunamadı: $barcode"
                    isError = true
                    playError()
                }
            } catch (e: Exception) {
                statusMessage = "Sorgu Hatası: ${e.message}"
                isError = true
                playError()
            } finally {
                // Loading ends before the wait, so the camera comes back at once, but the same
                // barcode stays blocked for three more seconds before scannedBarcode is cleared.
                isLoading = false
                delay(3000)
                scannedBarcode = null
            }
        }
    }

    // The callback reads scannedBarcode, currentOrder and isLoading through their state holders
    // when a code arrives, not when the lambda is built, so remembering it does not freeze those
    // values.
    val bindCamera = remember(coroutineScope, toneGen, vibrator, lifecycleOwner) {
        { cameraProviderFuture: ListenableFuture<ProcessCameraProvider>, ctx: Context, previewView: PreviewView ->
            bindBarcodeCamera(cameraProviderFuture, ctx, previewView, lifecycleOwner, "ReturnsScreen") { value ->
                if (value != scannedBarcode && currentOrder == null && !isLoading) {
                    scannedBarcode = value
                    findOrder(value)
                }
            }
        }
    }

    // Releasing on dispose frees the native tone resources; the feedback helpers must not be
    // called after this.
    DisposableEffect(Unit) {
        onDispose { toneGen.release() }
    }

    LaunchedEffect(Unit) {
        // If permission is already granted, no dialog is shown; otherwise the launcher result sets
        // hasCameraPermission.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true
        } else {
            launcher.launch(android.Manifest.permission.CAMERA)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Yeni Mağaza İade Kabulü") },
                navigationIcon = {
                    IconButton(onClick = { if (currentOrder != null) { currentOrder = null; statusMessage = "İade Kargo Barkodu Okutun..."; isError = false } else onBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF1E1E2E),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFF121212))
        ) {
            if (currentOrder == null) {
                // --- Kargo/Sipariş Barkodu Tarama Ekranı ---
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // Removing the preview while loading drops the AndroidView, so when loading
                    // ends its factory runs again and binds the camera afresh.
                    if (hasCameraPermission && !isLoading) {
                        AndroidView(
                            factory = { ctx ->
                                PreviewView(ctx).apply {
                                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                    val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                                    // The provider future completes asynchronously; binding runs
                                    // on the main executor once it is ready, with this PreviewView
                                    // as the target.
                                    cameraProviderFuture.addListener({ bindCamera(cameraProviderFuture, ctx, this) }, ContextCompat.getMainExecutor(ctx))
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (isLoading) CircularProgressIndicator(color = Color.White)
                            else Text(text = "Kamera Yükleniyor...", color = Color.White)
                        }
                    }

                    // Durum Göstergesi (Banner)
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(if (isError) Color(0xCCB71C1C) else Color(0xCCF57C00))
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = statusMessage, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // --- Quality Check Paneli ---
                val order = currentOrder!!
                var allLinesValid by remember { mutableStateOf(false) }
                // A line is valid when its sellable and damaged counts add up exactly to its
                // quantity: with quantity 3, sellable 2 and damaged 1 pass, while 2 and 0 fail. An
                // order with no lines passes at once, because all() is true on an empty list.
                allLinesValid = order.lines.all { it.quantitySellable + it.quantityDamaged == it.quantity }

                Column(modifier = Modifier.fillMaxSize()) {
                    // İade Başlık Bilgisi
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E2E))
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(text = "Sipariş No: ${order.orderNumber}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(text = "Müşteri: ${order.customerName}", color = Color.LightGray, fontSize = 14.sp)
                            Text(text = "Kanal: ${order.source}", color = Color(0xFFF27A1A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    // ReturnLineItem increments this after changing a line's counts. Reading it
                    // here while composing makes this panel recompose and re-run the check above.
                    var qtyChangeFlag by remember { mutableStateOf(0) } // Recompose trigger
                    qtyChangeFlag

                    // Ürün Satır Listesi (Split Sayaçları İçin)
                    LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                        // Each row receives the same line object held by order, so counts changed
                        // in the row are the ones the validity check and the commit read.
                        items(order.lines) { line ->
                            ReturnLineItem(line = line, refresh = { qtyChangeFlag++ })
                        }
                    }

                    // Endegedekileri Al (Butonu)
                    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) {
                        // Button also disables itself when allLinesValid is false, so the check
                        // inside onClick repeats that condition.
                        Button(
                            onClick = {
                                if (allLinesValid) {
                                    val tenantId = FirebaseManager.auth.currentUser?.uid ?: return@Button
                                    coroutineScope.launch {
                                        isLoading = true
                                        try {
                                            val firestore = FirebaseManager.firestore
                                            val orderRef = firestore.collection("tenants").document(tenantId)
                                                .collection("orders").document(order.id)
                                            
                                            // Firestore may run this block more than once if the
                                            // document changes while it runs; each run reads the
                                            // snapshot again, so the status check and the totals
                                            // use current values.
                                            firestore.runTransaction { transaction ->
                                                val snapshot = transaction.get(orderRef)
                                                // The status is checked again here, so a second tap
                                                // or another device cannot return the order twice.
                                                val status = snapshot.getString("status")
                                                if (status != "shipped" && status != "packed") throw IllegalStateException("Sipariş '$status' durumunda! İade alınamaz.")
                                                // A missing or non-map statistics field counts as
                                                // empty, so the returned total starts from 0.0.
                                                val stats = (snapshot.get("statistics") as? Map<String, Double?>) ?: mapOf()
                                                
                                                val curReturned = stats["totalReturnedQty"] ?: 0.0
                                                // Every returned unit counts, sellable and damaged
                                                // alike: with totalReturnedQty 4.0 and line
                                                // quantities 2 and 3, the stored value becomes 9.0.
                                                val added = order.lines.sumOf { it.quantity }

                                                // Siparişi 'returned' durumuna çek, iade envanter literleri artır
                                                transaction.update(orderRef, mapOf(
                                                    "status" to "returned",
                                                    "statistics.totalReturnedQty" to (curReturned + added),
                                                    "returnReceivedAt" to System.currentTimeMillis()
                                                ))

                                                order.lines.forEach { ln ->
                                                    if (ln.quantityDamaged > 0 && ln.barcode.isNotEmpty()) {
                                                        // Damaged units go to the product document named by
                                                        // the line barcode, outside the tenant path; a line
                                                        // without a barcode names none. If that
                                                        // document is missing, the update fails and the
                                                        // whole transaction is rolled back, so the status is
                                                        // not changed either. Sellable units cause no write
                                                        // here.
                                                        val prodRef = firestore.collection("global_products").document(ln.barcode)
                                                        // FieldValue.increment adds on the server side, so
                                                        // the existing damagedStock value need not be read
                                                        // inside the transaction.
                                                        transaction.update(prodRef, "damagedStock", FieldValue.increment(ln.quantityDamaged.toLong()))
                                                    }
                                                }
                                            }.await()

                                            // Feedback and the success message follow only after
                                            // the transaction has committed; a rolled-back
                                            // transaction goes to the catch block instead.
                                            playSuccess()
                                            statusMessage = "İade Başarıyla Envante Eklendi! Bitti."
                                            isError = false
                                            // isLoading stays true during this pause, so the
                                            // button shows a spinner and cannot be pressed again
                                            // before the panel closes.
                                            delay(2500)
                                            currentOrder = null
                                        } catch (e: Exception) {
                                            // The order stays open after a failure, so the user
                                            // can retry the commit with the same QC counts.
                                            playError()
                                            statusMessage = "Hata: ${e.message}"
                                            isError = true
                                        } finally {
                                            isLoading = false
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            enabled = allLinesValid,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFF57C00),
                                disabledContainerColor = Color(0xFF424242)
                            )
                        ) {
                            if (isLoading) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                            } else {
                                // The label shows whether every line has a complete sellable and
                                // damaged split.
                                val btnText = if (allLinesValid) "🔄 İadeyi Tamamla" else "Eksik QC Kararı Var"
                                Text(text = btnText, color = if (allLinesValid) Color.White else Color.Gray, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

// The returns feedback, shared by ReturnsScreen and commitReturn.
internal fun playSuccess(toneGen: ToneGenerator, vibrator: Vibrator) {
    // A 150 ms beep plus a 100 ms vibration; Android O and later take a VibrationEffect, and older
    // versions use the duration-only call.
    toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    else vibrator.vibrate(100)
}

/**
 * The error cue is longer than the success cue: a 300 ms error tone and a 300 ms vibration, with
 * the same version split for the vibrator call.
 */
internal fun playError(toneGen: ToneGenerator, vibrator: Vibrator) {
    toneGen.startTone(ToneGenerator.TONE_SUP_ERROR, 300)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
    else vibrator.vibrate(300)
}
