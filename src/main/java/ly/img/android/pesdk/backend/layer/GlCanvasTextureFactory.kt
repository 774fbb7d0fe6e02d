/*
 * Supplies a new GlCanvasTexture on each call, with GL_LINEAR passed to setBehave before it is
 * returned.
 */
package ly.img.android.pesdk.backend.layer

import android.opengl.GLES20

import ly.img.android.opengl.textures.GlCanvasTexture

internal object GlCanvasTextureFactory : () -> GlCanvasTexture {
    override fun invoke(): GlCanvasTexture {
        return GlCanvasTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }
}
