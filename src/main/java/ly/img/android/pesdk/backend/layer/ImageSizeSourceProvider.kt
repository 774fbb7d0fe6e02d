/*
 * Returns the layer's load-state source size. Each read also clears the image-data-invalid flag
 * that ImageSizeInvalidCheck tests.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.model.ImageSize

internal class ImageSizeSourceProvider(private val layer: TextGlLayer) : () -> ImageSize {
    override fun invoke(): ImageSize {
        layer.imageDataIsInvalid = false
        return layer.loadState.sourceSize
    }
}
