/*
 * Float clamp, static for Java callers; NaN comes back unchanged.
 */
package ly.img.android.pesdk.utils

/** Small math helpers. */
object MathUtils {
  @JvmStatic
  fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value
}
