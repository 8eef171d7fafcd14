/*
 * Returned from a Compose DisposableEffect, this releases the given ToneGenerator when the effect
 * leaves composition.
 */
package com.example.edepo.ui.scanner

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

class ToneGeneratorDisposable(private val toneGen: ToneGenerator) : DisposableEffectResult {
    override fun dispose() {
        toneGen.release()
    }
}
