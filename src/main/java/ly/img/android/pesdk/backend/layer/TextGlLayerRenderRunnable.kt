/*
 * Main-thread task that renders the layer. If a refresh was requested, it then clears wantRefresh
 * and refreshes the texture, so one request causes one refresh.
 */
package ly.img.android.pesdk.backend.layer

import androidx.annotation.MainThread

import ly.img.android.pesdk.utils.ThreadUtils

class TextGlLayerRenderRunnable(
    private val layer: TextGlLayer
) : ThreadUtils.MainThreadRunnable() {
    @MainThread
    override fun run() {
        layer.render()

        if (layer.wantRefresh) {
            layer.wantRefresh = false

            layer.refreshTexture()
        }
    }
}
