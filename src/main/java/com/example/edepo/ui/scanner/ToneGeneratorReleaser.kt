/*
 * Releases the ToneGenerator when the disposable effect is disposed, freeing its native audio
 * resources.
 */
package com.example.edepo.ui.scanner

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

class ToneGeneratorReleaser(private val toneGen: ToneGenerator) : DisposableEffectResult {
    override fun dispose() {
        toneGen.release()
    }
}
