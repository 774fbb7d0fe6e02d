package ly.img.android.pesdk.backend.model

/** A width and height in pixels. */
class ImageSize(@JvmField val width: Int, @JvmField val height: Int) {
  /**
   * True when either side is 0, such as 1000x0.
   */
  val isZero: Boolean
    get() = width == 0 || height == 0
}
