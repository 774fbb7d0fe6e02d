/*
 * Predicate that reports an image size as invalid when the layer has flagged its image data
 * invalid or the size is zero.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.model.ImageSize

internal class ImageSizeInvalidCheck(private val layer: TextGlLayer) : (ImageSize) -> Boolean {
    override fun invoke(imageSize: ImageSize): Boolean {
        return layer.imageDataIsInvalid || imageSize.isZero
    }
}
