/*
 * Runs a camera barcode scanner that adds stock to or removes stock from the signed-in tenant's
 * inventory in Firestore. ScannerScreen asks for camera permission and listens to the tenant
 * profile document to decide whether the plan blocks scanning. It keeps the mode, quantity and
 * shelf location as Compose state. Each new barcode from the camera goes to processBarcode in a
 * coroutine, along with the mode, quantity and location current at that moment. processBarcode
 * looks up the product, checks outbound stock, applies an increment inside a transaction and
 * writes a stock_movements record. It reports each outcome through onResult, which the screen
 * shows in the bottom status bar.
 */
package com.example.edepo.ui.scanner

import android.content.pm.PackageManager
import android.util.Log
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.edepo.config.FirebaseManager
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Source
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * All screen state is held in remembered variables, so it resets when the composable leaves
 * composition. The main area is chosen in a fixed priority: profile loading first, then a blocked
 * plan, then the camera, then the permission prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(onBack: () -> Unit) {
    // Becomes true when the first check finds the permission already granted or when the
    // permission dialog returns granted. A denial leaves the permission prompt on screen.
    var hasCameraPermission by remember { mutableStateOf(false) }
    var isReadOnly by remember { mutableStateOf(false) }
    // Only used to choose the texts on the blocked screen. The profile listener overwrites it,
    // falling back to "trial" when the plan field is missing.
    var currentPlan by remember { mutableStateOf("trial") }
    // Starts true so the spinner shows until the first profile snapshot or error arrives. It is
    // set to false straight away when nobody is signed in.
    var isLoadingProfile by remember { mutableStateOf(true) }
    // Holds the last barcode sent for processing, and the camera callback ignores a read equal to
    // it. Keeping one code in view therefore posts a single movement. Scanning the same product
    // twice in a row needs a different code read in between.
    var lastScanned by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    var messageIsError by remember { mutableStateOf(false) }
    var scanMode by remember { mutableStateOf(ScanMode.INBOUND) }
    // The minus button keeps this at 1 or more, but the plus button has no upper limit.
    var quantity by remember { mutableStateOf(1) }
    // Sent with every scan, but processBarcode uses it only in INBOUND mode. The typed text stays
    // when switching to OUTBOUND.
    var location by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The dialog result is written straight into hasCameraPermission, which recomposes the screen
    // into the camera or prompt branch.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted }

    // Keyed on Unit, so it runs once when the screen enters composition. It first settles the
    // camera permission and then registers the profile listener.
    LaunchedEffect(Unit) {
        val perm = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
        if (perm == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true
        } else {
            permissionLauncher.launch(android.Manifest.permission.CAMERA)
        }

        // Watch the tenant's plan to decide whether scanning is allowed
        val auth = FirebaseManager.auth
        val db = FirebaseManager.firestore
        val tenantId = auth.currentUser?.uid
        
        if (tenantId != null) {
            // The listener fires with the current document and again on every change, so a plan
            // change made elsewhere switches the open screen between scanning and blocked.
            // isLoadingProfile is cleared on every callback, including errors, so an error leaves
            // isReadOnly at its previous value, which starts as false.
            db.collection("tenants").document(tenantId).collection("profile").document("info")
                .addSnapshotListener { snapshot, error ->
                    isLoadingProfile = false
                    if (error != null) {
                        Log.e("ScannerScreen", "Profile listen failed", error)
                        return@addSnapshotListener
                    }
                    // When the profile document is missing, nothing changes, so scanning stays
                    // allowed and the plan stays "trial".
                    if (snapshot != null && snapshot.exists()) {
                        val plan = snapshot.getString("plan") ?: "trial"
                        currentPlan = plan
                        val trialEnds = snapshot.getLong("trial_ends_at") ?: 0L
                        val proEnds = snapshot.getLong("pro_ends_at") ?: 0L

                        // A fixed demo account email is never blocked, whatever its plan says.
                        val isDemo = auth.currentUser?.email == "demo@demo-tenant.example"
                        if (isDemo || plan == "vip") {
                            isReadOnly = false
                        } else {
                            // Worked cases: "starter" is always blocked. "pro" is blocked only
                            // once pro_ends_at is set and has passed, so a missing or 0 value
                            // means no expiry. Any other plan, including "trial", is blocked once
                            // the clock passes trial_ends_at, and a missing value (0) blocks at
                            // once.
                            isReadOnly = when (plan) {
                                "starter" -> true
                                "pro" -> proEnds > 0 && System.currentTimeMillis() > proEnds
                                else -> System.currentTimeMillis() > trialEnds
                            }
                        }
                    }
                }
        } else {
            isLoadingProfile = false
        }
    }

    // System back goes through the same onBack callback as the top bar arrow.
    BackHandler { onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // IN/OUT Toggle
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The selected mode's button is green (inbound) or red (outbound), and the other
                // is grey. A mode change applies to the next barcode read, because the camera
                // callback reads scanMode when a code arrives.
                Button(
                    onClick = { scanMode = ScanMode.INBOUND },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (scanMode == ScanMode.INBOUND) Color(0xFF2E7D32) else Color(0xFF424242),
                        contentColor = Color.White
                    )
                ) { Text("📥 MAL KABUL") }

                Button(
                    onClick = { scanMode = ScanMode.OUTBOUND },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (scanMode == ScanMode.OUTBOUND) Color(0xFFC62828) else Color(0xFF424242),
                        contentColor = Color.White
                    )
                ) { Text("📤 ÇIKIŞ") }
            }

            // Quantity selector
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text("Miktar: ", style = MaterialTheme.typography.bodyLarge)
                IconButton(
                    onClick = { if (quantity > 1) quantity-- },
                    modifier = Modifier.background(Color(0xFF424242), RoundedCornerShape(4.dp)).size(36.dp)
                ) { Text("-", color = Color.White) }
                
                Text(
                    quantity.toString(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
                
                IconButton(
                    onClick = { quantity++ },
                    modifier = Modifier.background(Color(0xFF424242), RoundedCornerShape(4.dp)).size(36.dp)
                ) { Text("+", color = Color.White) }

                Spacer(modifier = Modifier.width(16.dp))

                // Presets set the quantity exactly and are highlighted only on an exact match. For
                // example, pressing plus from 5 to 6 leaves no preset highlighted.
                listOf(1, 5, 10, 25).forEach { q ->
                    TextButton(
                        onClick = { quantity = q },
                        modifier = Modifier
                            .background(if (quantity == q) Color(0xFF1565C0) else Color(0xFF2C2C2C), RoundedCornerShape(4.dp))
                            .height(32.dp)
                    ) {
                        Text(q.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Location input (inbound only)
            if (scanMode == ScanMode.INBOUND) {
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    label = { Text("Lokasyon (Raf)") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color(0xFF2E7D32), focusedLabelColor = Color(0xFF2E7D32))
                )
            }

            // The spinner fills only the space below the mode, quantity and location controls,
            // which stay visible while the profile loads.
            if (isLoadingProfile) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.White)
                }
            } else if (isReadOnly) {
                Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("⚠️", fontSize = 64.sp)
                        Spacer(modifier = Modifier.height(16.dp))
                        // The title and body texts depend on currentPlan: "starter" gets the
                        // no-mobile-access texts, "pro" gets subscription expired, and any other
                        // plan gets trial expired.
                        Text(
                            if (currentPlan == "starter") "Mobil Erişim Kapalı" else "Erişim Kısıtlandı!",
                            color = Color(0xFFFF5252),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            if (currentPlan == "starter") "Başlangıç Paketi mobil uygulamayı desteklemez.\nLütfen web panelinden Pro Pakete geçin."
                            else if (currentPlan == "pro") "Abonelik süreniz dolmuştur.\nLütfen web panelinden paketinizi yenileyin."
                            else "Deneme süreniz dolmuştur.\nLütfen web panelinden paketinizi yükseltin.",
                            color = Color.LightGray,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else if (hasCameraPermission) {
                // Camera preview with overlay
                Box(modifier = Modifier.weight(1f)) {
                    // The factory runs when the view is created. The camera is bound once the
                    // provider future completes on the main executor. The callback reads the
                    // delegated state variables when it runs, so each scan uses the mode, quantity
                    // and location current at read time, not at binding.
                    AndroidView(
                        factory = { ctx ->
                            val previewView = PreviewView(ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            }
                            val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
                            cameraProviderFuture.addListener({
                                // Each value delivered to this lambda is compared with lastScanned
                                // before any Firestore work starts.
                                bindBarcodeCamera(cameraProviderFuture, ctx, previewView, lifecycleOwner, "ScannerScreen") { value ->
                                    if (value != lastScanned) {
                                        lastScanned = value
                                        // Gives immediate feedback, which processBarcode's
                                        // onResult replaces when the lookup and update finish.
                                        message = "🔍 Okundu: $value"
                                        messageIsError = false
                                        // Runs in the composition's coroutine scope, so the work
                                        // is cancelled if the screen leaves composition. Scans of
                                        // different codes read in quick succession can run
                                        // concurrently.
                                        scope.launch {
                                            processBarcode(
                                                barcode = value,
                                                mode = scanMode,
                                                qty = quantity,
                                                location = location,
                                                onResult = { msg, isErr ->
                                                    message = msg
                                                    messageIsError = isErr
                                                }
                                            )
                                        }
                                    }
                                }
                            }, ContextCompat.getMainExecutor(ctx))
                            previewView
                        },
                        modifier = Modifier.fillMaxSize()
                    )

                    // Mode indicator overlay
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 8.dp)
                            .background(
                                if (scanMode == ScanMode.INBOUND) Color(0xCC2E7D32) else Color(0xCCC62828),
                                shape = RoundedCornerShape(20.dp)
                            )
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                    ) {
                        // Shows the signed quantity of the next scan; for example, OUTBOUND with
                        // quantity 5 reads "−5".
                        Text(
                            text = if (scanMode == ScanMode.INBOUND) {
                                "📥 MAL KABUL MODU — +$quantity"
                            } else {
                                "📤 ÇIKIŞ MODU — −$quantity"
                            },
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Status message at bottom
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = if (messageIsError) Color(0xFF4E1212) else Color(0xFF1A1A2E)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 80.dp)
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // An empty message shows the scanning prompt in normal weight. Results are
                        // bold, and errors use the red text and background.
                        Text(
                            text = if (message.isEmpty()) "📷 Barkod kameraya gösterin..." else message,
                            color = if (messageIsError) Color(0xFFFF6B6B) else Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = if (message.isEmpty()) FontWeight.Normal else FontWeight.Bold
                        )
                    }
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("📷", fontSize = 48.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Kamera izni gerekiyor.", style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}

/**
 * Applies one scan to the tenant's inventory and reports the outcome as a message and an error
 * flag through onResult; the error flag is true for failures. The steps are: session check,
 * product lookup, outbound pre-check, transactional stock update, then the movement record.
 * Exceptions are caught and reported, never thrown to the caller.
 */
suspend fun processBarcode(
    barcode: String,
    mode: ScanMode,
    qty: Int,
    location: String = "",
    onResult: (String, Boolean) -> Unit
) {
    try {
        val db = FirebaseManager.firestore
        val auth = FirebaseManager.auth
        // The tenant id is the signed-in user's uid. A missing user becomes an empty string, which
        // stops the scan before any read.
        val tenantId = auth.currentUser?.uid ?: ""
        if (tenantId.isEmpty()) {
            onResult("❌ Hata: Oturum bulunamadı!", true)
            return
        }

        // The trimmed value is used for the lookup, the messages and the movement's scanned_value.
        val cleanBarcode = barcode.trim()

        // 1. Direct document lookup (barkod = document ID), 2. then the barcode field
        val inventoryRef = db.collection("tenants").document(tenantId).collection("inventory")
        // Server reads skip the local cache, so the lookup and stock check see current data. When
        // offline they throw and end up in the catch below. If several products share the barcode,
        // the first document returned is used.
        val targetSku = findInventoryProduct(inventoryRef, cleanBarcode)?.id

        // When no product matches, the whole inventory collection is read from the server, and its
        // size is shown for diagnosis. For example, "Ürün bulunamadı: 'ABC' (Toplam kayıtlı: 12
        // ürün)".
        if (targetSku == null) {
            // Debug: inventory'de kaç ürün var?
            val allDocs = inventoryRef.get(Source.SERVER).await()
            val count = allDocs.size()
            onResult("❌ Ürün bulunamadı: '$cleanBarcode'\n(Toplam kayıtlı: $count ürün)", true)
            return
        }

        // 3. Çıkışta stok yeterliliğini kontrol et
        if (mode == ScanMode.OUTBOUND) {
            // This pre-check gives a readable message before any write. A missing
            // quantity_available counts as 0, so stock 3 with qty 5, or a missing field with any
            // qty, stops here with "Mevcut: 3, İstenen: 5".
            val currentDoc = inventoryRef.document(targetSku).get(Source.SERVER).await()
            val currentStock = currentDoc.getLong("quantity_available") ?: 0L
            if (currentStock < qty) {
                onResult("❌ Yetersiz stok!\n$targetSku → Mevcut: $currentStock, İstenen: $qty", true)
                return
            }
        }

        // The delta is signed by mode: INBOUND qty 5 gives +5 and OUTBOUND qty 5 gives -5,
        // converted to Long for the Firestore increment.
        val qtyDelta = (if (mode == ScanMode.INBOUND) qty else -qty).toLong()
        val typeStr = if (mode == ScanMode.INBOUND) "inbound" else "outbound"
        val sign = if (mode == ScanMode.INBOUND) "+" else "−"
        val label = if (mode == ScanMode.INBOUND) "✅" else "📤"

        // FieldValue.increment adds the delta to the stored value on the server rather than
        // overwriting it with a number computed here.
        val updates = mutableMapOf<String, Any>(
            "quantity_available" to FieldValue.increment(qtyDelta)
        )

        // Mal Kabul ise lokasyon güncelle
        if (mode == ScanMode.INBOUND && location.isNotBlank()) {
            // A blank location leaves the stored location untouched. Otherwise the trimmed text
            // replaces it.
            updates["location"] = location.trim()
        }

        // 4. Stok güncelle. Outbound stock is read again in the same transaction as the update, so
        // concurrent scans cannot both pass the check above and drive the stock negative.
        val stockRef = inventoryRef.document(targetSku)
        // The read comes before the write, as Firestore transactions require, and Firestore may
        // rerun this block when the document changes concurrently. An exception thrown inside
        // fails the transaction without updating, and awaiting the failed task sends the error to
        // the catch below.
        db.runTransaction { transaction ->
            val stock = transaction.get(stockRef).getLong("quantity_available") ?: 0L
            if (mode == ScanMode.OUTBOUND && stock < qty) throw IllegalStateException("Yetersiz stok! ${stockRef.id} → Mevcut: $stock, İstenen: $qty")
            transaction.update(stockRef, updates)
        }.await()

        // 5. Hareket kaydı oluştur
        val movRef = db.collection("tenants").document(tenantId).collection("stock_movements").document()
        // The record stores the signed delta, the scanned text and the user's email, or "Mobil"
        // when there is none. created_at is filled in by the server.
        movRef.set(
            mapOf(
                "sku" to targetSku,
                "type" to typeStr,
                "quantity_change" to qtyDelta,
                "scanned_value" to cleanBarcode,
                "user" to (auth.currentUser?.email ?: "Mobil"),
                "created_at" to FieldValue.serverTimestamp()
            )
        ).await()

        // Worked success message: INBOUND 5 of SKU A1 gives "✅ A1", then "+5 adet (INBOUND)" on
        // the next line.
        onResult("$label $targetSku\n$sign$qty adet (${typeStr.uppercase()})", false)

    } catch (e: Exception) {
        // Every failure ends here, including server reads while offline, transaction failures and
        // the failed movement write. The exception message is shown with the error flag set.
        onResult("❌ Hata: ${e.message}", true)
    }
}
