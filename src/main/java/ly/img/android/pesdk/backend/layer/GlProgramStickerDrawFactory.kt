/*
 * Factory function object that returns a new, unconfigured GlProgramStickerDraw each time it is
 * invoked.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw

internal object GlProgramStickerDrawFactory : () -> GlProgramStickerDraw {
    override fun invoke(): GlProgramStickerDraw {
        return GlProgramStickerDraw()
    }
}
