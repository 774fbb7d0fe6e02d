package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/** A pooled Matrix. */
class Transformation : Matrix(), Recyclable {
  /** Maps the four corner points of src (x,y pairs) onto those of dst. */
  fun setToCordsMapping(src: FloatArray, dst: FloatArray) {
    // src and dst each hold four x,y pairs (8 floats), such as MultiRect.getEdges gives.
    setPolyToPoly(src, 0, dst, 0, 4)
  }

  override fun recycle() {
    pool.recycle(this)
  }

  companion object {
    private val pool = Pool { Transformation() }

    @JvmStatic
    fun obtain(): Transformation = pool.obtain().apply { reset() }

    @JvmStatic
    fun obtain(m: Matrix): Transformation = pool.obtain().apply { set(m) }

    @JvmStatic
    fun obtainIn(mark: RecyclerMark): Transformation = obtain().setRecycler(mark)
  }
}
