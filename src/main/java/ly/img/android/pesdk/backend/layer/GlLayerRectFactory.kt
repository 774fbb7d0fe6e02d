/*
 * Factory function object that returns a new GlLayerRect on every call.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.opengl.canvas.GlLayerRect

internal object GlLayerRectFactory : () -> GlLayerRect {
    override fun invoke(): GlLayerRect {
        return GlLayerRect()
    }
}
