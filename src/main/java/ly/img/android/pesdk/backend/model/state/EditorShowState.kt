package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** What the editor shows: the image-to-screen transformation and the visible image region (image space). */
class EditorShowState {
  private val worldTransformation = Transformation.obtain()
  private val visibleImageRegion = MultiRect.obtain()

  var renderCallback: Runnable? = null

  /**
   * Copies the values; the caller's matrix stays its own.
   */
  fun setWorldTransformation(t: Matrix) = worldTransformation.set(t)

  fun setVisibleImageRegion(rect: RectF) = visibleImageRegion.set(rect)

  /**
   * A pooled copy that the caller owns and can recycle.
   */
  fun obtainWorldTransformation(): Transformation = Transformation.obtain(worldTransformation)

  fun obtainVisibleImageRegion(): MultiRect = MultiRect.obtain(visibleImageRegion)

  /** The visible region mapped by [t], written into [rect]. */
  fun getVisibleImageRegion(t: Transformation, rect: MultiRect): MultiRect {
    // Overwrites rect; the stored region is left unchanged.
    rect.set(visibleImageRegion)
    t.mapRect(rect)
    return rect
  }

  fun render() {
    // Without a callback, a render request does nothing.
    renderCallback?.run()
  }
}
