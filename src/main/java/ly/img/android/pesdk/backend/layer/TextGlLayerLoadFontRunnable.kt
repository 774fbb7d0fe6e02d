/*
 * Sequenced background task that loads the sticker config's external font on a worker thread. When
 * loading finishes, it posts a main-thread task that refreshes the layer's texture, so the text is
 * redrawn with the loaded font. The font load therefore always happens before that refresh.
 */
package ly.img.android.pesdk.backend.layer

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import ly.img.android.pesdk.utils.ThreadUtils

class TextGlLayerLoadFontRunnable(
    name: String,
    private val layer: TextGlLayer
) : ThreadUtils.SequencedThreadRunnable(name) {
    @WorkerThread
    override fun run() {
        layer.settings.stickerConfig.loadExternalFont()

        object : ThreadUtils.MainThreadRunnable() {
            @MainThread
            override fun run() {
                layer.refreshTexture()
            }
        }.invoke()
    }
}
