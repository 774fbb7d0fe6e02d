/*
 * Background task that repaints the text layer's canvas texture while holding the layer's cache
 * lock. It does nothing until setup is done. Otherwise it updates the worker-side text drawer,
 * clamps the requested cache size to 1..MAXIMUM_TEXTURE_SIZE, clears the locked canvas and draws
 * the text, scaled from drawer bounds to texture pixels. In every case the finally block clears
 * isCacheLoading and calls afterTextureUpdated, so the layer is told the load ended.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import android.graphics.PorterDuff

import androidx.annotation.WorkerThread

import kotlin.concurrent.withLock

import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.clamp

class TextGlLayerReplaceCacheRunnable(
    name: String,
    private val layer: TextGlLayer
) : ThreadUtils.ReplaceThreadRunnable(name) {

    @WorkerThread
    override fun run() {
        // Serializes this resize-and-draw with any other holder of loadPictureCacheTaskLock.
        layer.loadPictureCacheTaskLock.withLock {
            try {
                if (!layer.isSetupDone) {
                    // This early return still runs the finally block, so isCacheLoading is cleared
                    // even when nothing was drawn.
                    return
                }

                val updatedTextDrawer = layer.textDrawer.workerSafe.update()
                val drawerRect = updatedTextDrawer.obtainRealRectWithBounds()

                // Validate wanted size
                val width = layer.neededCacheSize[0].clamp(1, TextGlLayer.MAXIMUM_TEXTURE_SIZE)
                val height = layer.neededCacheSize[1].clamp(1, TextGlLayer.MAXIMUM_TEXTURE_SIZE)

                if (width >= 1 && height >= 1) {
                    val texture = layer.glTexture
                    texture.setSize(width, height)

                    val lockCanvas = texture.lockCanvas()
                    if (lockCanvas != null) {
                        try {
                            lockCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                            // Maps drawer coordinates onto texture pixels. For example, a texture
                            // 800 pixels wide over a drawer rect 400 wide gives scaleX 2.0, so the
                            // text fills the whole texture.
                            val scaleX = width / drawerRect.width()
                            val scaleY = height / drawerRect.height()
                            lockCanvas.scale(scaleX, scaleY)

                            layer.drawText(lockCanvas, layer.settings.stickerConfig, updatedTextDrawer)
                        } finally {
                            // Unlocking in finally releases the canvas even if drawing throws.
                            texture.unlock()
                        }
                    }
                    layer.isInitialTextureRendered = true
                }
                // Recycles the rect from obtainRealRectWithBounds once the scale factors no longer
                // need it.
                drawerRect.recycle()
            } finally {
                layer.isCacheLoading = false
                layer.afterTextureUpdated()
            }
        }
    }
}
