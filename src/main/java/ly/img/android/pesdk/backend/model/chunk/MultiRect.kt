/*
 * A pooled RectF whose width and height setters resize it about its centre. obtain clears or
 * copies the instance it gets, because pooled objects keep their old values.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/** A pooled RectF with size helpers about its centre. */
class MultiRect : RectF(), Recyclable {
  var width: Float
    get() = right - left
    set(value) {
      // Example: left 0, right 100 and width = 50 give centre 50, so left becomes 25 and right 75.
      val c = centerX()
      left = c - value / 2
      right = c + value / 2
    }

  var height: Float
    get() = bottom - top
    set(value) {
      val c = centerY()
      top = c - value / 2
      bottom = c + value / 2
    }

  fun addMargin(m: Float): MultiRect {
    left -= m
    top -= m
    right += m
    bottom += m
    return this
  }

  fun scaleSize(f: Float): MultiRect {
    width *= f
    height *= f
    return this
  }

  /**
   * Same corner order as GlLayerRect; dst must hold at least 8 floats.
   */
  fun getEdges(dst: FloatArray): FloatArray {
    dst[0] = left; dst[1] = top
    dst[2] = left; dst[3] = bottom
    dst[4] = right; dst[5] = top
    dst[6] = right; dst[7] = bottom
    return dst
  }

  override fun recycle() {
    pool.recycle(this)
  }

  companion object {
    private val pool = Pool { MultiRect() }

    @JvmStatic
    fun obtain(): MultiRect = pool.obtain().apply { setEmpty() }

    @JvmStatic
    fun obtain(r: RectF): MultiRect = pool.obtain().apply { set(r) }

    @JvmStatic
    fun obtainIn(mark: RecyclerMark): MultiRect = obtain().setRecycler(mark)
  }
}
