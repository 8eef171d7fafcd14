package com.example.edepo.ui.scanner

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * Binds the back camera's preview and an ML Kit barcode analyzer to [lifecycleOwner], as the
 * scanner, returns and cycle-count screens do; every code read is handed to [onBarcode].
 */
internal fun bindBarcodeCamera(
    cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    ctx: Context,
    previewView: PreviewView,
    lifecycleOwner: LifecycleOwner,
    logTag: String,
    onBarcode: (String) -> Unit
) {
    val cameraProvider = cameraProviderFuture.get()
    val preview = Preview.Builder().build()
    preview.setSurfaceProvider(previewView.surfaceProvider)

    val imageAnalysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()

    val scanner = BarcodeScanning.getClient()
    // The client holds native detector resources, so it is closed when the lifecycle ends.
    lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) scanner.close() })
    // Both the analyzer and the ML Kit listeners run on the main thread, so the Compose
    // state read and written in onBarcode is touched from one thread.
    imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(ctx)) { imageProxy ->
        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    for (barcodeObj in barcodes) {
                        barcodeObj.rawValue?.let(onBarcode)
                    }
                }
                .addOnCompleteListener { imageProxy.close() }
        } else {
            // Frames without an image must be closed too, or analysis stops.
            imageProxy.close()
        }
    }
    try {
        // Bindings from the earlier PreviewView are dropped first, so each rebind starts
        // from a clean state.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            imageAnalysis
        )
    } catch (exc: Exception) {
        Log.e(logTag, "Camera bind failed", exc)
    }
}
