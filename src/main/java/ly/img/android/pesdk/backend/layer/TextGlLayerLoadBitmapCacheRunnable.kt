/*
 * Main-thread task that asks the given text layer to load its bitmap cache when it runs.
 */
package ly.img.android.pesdk.backend.layer

import androidx.annotation.MainThread

import ly.img.android.pesdk.utils.ThreadUtils

class TextGlLayerLoadBitmapCacheRunnable(
    private val layer: TextGlLayer
) : ThreadUtils.MainThreadRunnable() {

    @MainThread
    override fun run() {
        layer.loadBitmapCache()
    }
}
