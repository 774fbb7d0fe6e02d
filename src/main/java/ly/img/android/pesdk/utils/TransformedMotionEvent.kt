/*
 * Wraps a MotionEvent's pointer positions and measures how the gesture moved, scaled and turned
 * since its last checkpoint. The checkpoint state lives in the companion and is shared by every
 * instance: the previous pointer count, the start pointer count and up to two start points. Events
 * must therefore be wrapped in the order they arrive, one gesture at a time.
 * obtainTransformDifference compares the geometry of the current points with that of the start
 * points and fills a pooled TransformDiff, which the caller returns with recycle().
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot
import ly.img.android.pesdk.backend.model.chunk.Pool
import ly.img.android.pesdk.backend.model.chunk.Recyclable

/** A screen space touch event; the gesture's start points are kept from its checkpoint on. */
class TransformedMotionEvent(event: MotionEvent) {
  val screenEvent: TransformedMotionEvent get() = this
  val pointerCount: Int = event.pointerCount
  val isRelease: Boolean
  val isCheckpoint: Boolean
  private val points = FloatArray(pointerCount * 2) { if (it % 2 == 0) event.getX(it / 2) else event.getY(it / 2) }
  private var hasFixedPoint = false
  private var fixedX = 0f
  private var fixedY = 0f

  init {
    val action = event.actionMasked
    isRelease = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
    // A new or lifted pointer restarts the measurement, so the diff starts from zero whenever the
    // pointer count changes.
    isCheckpoint = action == MotionEvent.ACTION_DOWN || pointerCount != lastPointerCount
    lastPointerCount = pointerCount
    if (isCheckpoint) {
      // Only the first two pointers are kept, because startPoints holds four floats.
      startCount = minOf(pointerCount, 2)
      points.copyInto(startPoints, 0, 0, startCount * 2)
    }
  }

  /**
   * Returns a fresh array, so callers may map it in place.
   */
  fun getPosition(i: Int): FloatArray = floatArrayOf(points[2 * i], points[2 * i + 1])

  fun setFixedCenterPoint(x: Float, y: Float) {
    hasFixedPoint = true
    fixedX = x
    fixedY = y
  }

  fun obtainTransformDifference(): TransformDiff {
    val now = geometry(points, pointerCount)
    val start = geometry(startPoints, startCount)
    return TransformDiff.obtain().also {
      it.xDiff = now[0] - start[0]
      it.yDiff = now[1] - start[1]
      // Scale stays 1 when either distance is zero, as with one pointer and no fixed point; 200
      // now against 100 at the start gives 2.
      it.scale = if (now[2] == 0f || start[2] == 0f) 1f else now[2] / start[2]
      // Brings the difference into -180..180: now 170 and start -170 give 340, then (340 + 540) %
      // 360 - 180 = -20.
      it.angleDiff = ((now[3] - start[3]) % 360f + 540f) % 360f - 180f
      it.distance = now[2]
      it.centerX = now[0]
      it.centerY = now[1]
      it.pointerX = points[0]
      it.pointerY = points[1]
    }
  }

  fun isPositionHitting(i: Int, rect: RectF, matrix: Matrix): Boolean {
    val inverse = Matrix()
    matrix.invert(inverse)
    val point = getPosition(i)
    inverse.mapPoints(point)
    return rect.contains(point[0], point[1])
  }

  /** Centre x, y, distance and angle (degrees) of the two points: two pointers, or one and the fixed point. */
  private fun geometry(p: FloatArray, count: Int): FloatArray {
    // With one pointer and a fixed point, the centre is the fixed point, and distance and angle
    // are measured from it.
    val (x2, y2) = when {
      count > 1 -> p[2] to p[3]
      hasFixedPoint -> fixedX to fixedY
      else -> return floatArrayOf(p[0], p[1], 0f, 0f)
    }
    val dx = p[0] - x2
    val dy = p[1] - y2
    val angle = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
    return if (count > 1) {
      floatArrayOf((p[0] + x2) / 2, (p[1] + y2) / 2, hypot(dx, dy), angle)
    } else {
      floatArrayOf(x2, y2, hypot(dx, dy), angle)
    }
  }

  companion object {
    private var lastPointerCount = 0
    private var startCount = 0
    private val startPoints = FloatArray(4)
  }
}

/** How the gesture moved, scaled and turned since its checkpoint. */
class TransformDiff : Recyclable {
  var xDiff = 0f; internal set
  var yDiff = 0f; internal set
  var scale = 1f; internal set
  var angleDiff = 0f; internal set
  var distance = 0f; internal set
  internal var centerX = 0f
  internal var centerY = 0f
  internal var pointerX = 0f
  internal var pointerY = 0f

  override fun recycle() {
    pool.recycle(this)
  }

  companion object {
    private val pool = Pool { TransformDiff() }
    internal fun obtain() = pool.obtain()
  }
}

/** Signed distance of the pointer from the line through x,y orthogonal to the axis from the centre to x,y. */
fun TransformDiff.orthogonalDistanceTo(x: Float, y: Float): Float {
  // Projects the pointer's offset from x,y onto the unit axis from the centre: centre 0,0, x,y
  // 10,0 and pointer 13,5 give 3. A zero-length axis yields 0.
  val ax = x - centerX
  val ay = y - centerY
  val length = hypot(ax, ay)
  return if (length == 0f) 0f else ((pointerX - x) * ax + (pointerY - y) * ay) / length
}
