/*
 * Maps screen values into a snap system in which each target takes a band of extra length. A moved
 * value therefore stays on a target while the input crosses the band, then moves on. Callers map
 * the start value in with a to call, move it there, and map back with from. The x, y and rotation
 * Axis objects keep the state between the two calls. Targets are the region centre and the centre
 * positions where the bounds touch the padded border. Rotation uses the snap angles, with a band
 * derived from a distance.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.TransformedVector

/** Sticky snapping of the text's centre to guide lines and of its rotation to snap angles, in screen space. */
class SnappingHelper(
  rangeDp: Float,
  private val padLeft: Float,
  private val padTop: Float,
  private val padRight: Float,
  private val padBottom: Float,
  private val snapToHorizontalCenter: Boolean,
  private val snapToVerticalCenter: Boolean,
  private val rotationSnapPoints: FloatArray
) {
  /**
   * range is in pixels; the bands for x and y are 2 × range wide.
   */
  private val range = rangeDp * Resources.getSystem().displayMetrics.density
  private val xAxis = Axis(false)
  private val yAxis = Axis(false)
  private val rotationAxis = Axis(true)
  private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = Resources.getSystem().displayMetrics.density
    color = 0xFFFF4081.toInt()
  }

  var appliedOffsetX = 0f
    private set
  var appliedOffsetY = 0f
    private set

  fun hasOffset() = appliedOffsetX != 0f || appliedOffsetY != 0f

  /** Clears the applied offsets; the checkpoint is taken anew by the next map...ToSnapSystem. */
  fun reset() {
    appliedOffsetX = 0f
    appliedOffsetY = 0f
  }

  fun mapXToSnapSystem(x: Float, region: RectF, bounds: RectF) = xAxis.to(x, xTargets(region, bounds), 2 * range)

  fun mapYToSnapSystem(y: Float, region: RectF, bounds: RectF) = yAxis.to(y, yTargets(region, bounds), 2 * range)

  fun mapXFromSnapSystem(x: Float, region: RectF, bounds: RectF): Float =
    xAxis.from(x, xTargets(region, bounds), 2 * range).also { appliedOffsetX = xAxis.offset }

  fun mapYFromSnapSystem(y: Float, region: RectF, bounds: RectF): Float =
    yAxis.from(y, yTargets(region, bounds), 2 * range).also { appliedOffsetY = yAxis.offset }

  fun mapRotationToSnapSystem(rotation: Float, distance: Float) =
    rotationAxis.to(rotation, rotationSnapPoints, rotationBand(distance), 360f)

  fun mapRotationFromSnapSystem(rotation: Float, distance: Float, doSnap: Boolean) =
    rotationAxis.from(rotation, rotationSnapPoints, if (doSnap) rotationBand(distance) else 0f, 360f)

  fun drawSnappingGuides(canvas: Canvas, vector: TransformedVector, bounds: MultiRect, rotatedBounds: MultiRect, region: MultiRect) {
    val x = vector.destinationPositionX
    val y = vector.destinationPositionY
    val halfWidth = rotatedBounds.width() / 2
    val halfHeight = rotatedBounds.height() / 2
    val left = region.left + padLeft * region.width()
    val right = region.right - padRight * region.width()
    val top = region.top + padTop * region.height()
    val bottom = region.bottom - padBottom * region.height()
    for (lineX in listOf(if (snapToHorizontalCenter && near(x, region.centerX())) region.centerX() else null,
      if (near(x - halfWidth, left)) left else null, if (near(x + halfWidth, right)) right else null)) {
      if (lineX != null) canvas.drawLine(lineX, region.top, lineX, region.bottom, guidePaint)
    }
    for (lineY in listOf(if (snapToVerticalCenter && near(y, region.centerY())) region.centerY() else null,
      if (near(y - halfHeight, top)) top else null, if (near(y + halfHeight, bottom)) bottom else null)) {
      if (lineY != null) canvas.drawLine(region.left, lineY, region.right, lineY, guidePaint)
    }
    // A turned text on a snap angle gets a line along it; the unturned one none, to keep the view calm.
    val rotation = (vector.destinationRotation % 360f + 360f) % 360f
    if (!near(rotation, 0f) && !near(rotation, 360f) && rotationSnapPoints.any { near(rotation, it) }) {
      val rad = Math.toRadians(rotation.toDouble())
      // The line reaches half the bounds' width plus 2 × range on each side of the centre, along
      // the rotation angle.
      val dx = (cos(rad) * (bounds.width() / 2 + 2 * range)).toFloat()
      val dy = (sin(rad) * (bounds.width() / 2 + 2 * range)).toFloat()
      canvas.drawLine(x - dx, y - dy, x + dx, y + dy, guidePaint)
    }
  }

  /**
   * 0.1 px, far tighter than the snap bands, so guides appear only for values that landed on a
   * line.
   */
  private fun near(a: Float, b: Float) = abs(a - b) < GUIDE_TOLERANCE

  /**
   * Twice the angle that range subtends at distance: range 10 px at distance 100 gives 2 ×
   * atan(0.1) ≈ 11.4°. A distance of 0 gives no band.
   */
  private fun rotationBand(distance: Float) =
    if (distance == 0f) 0f else 2 * Math.toDegrees(atan(range / distance).toDouble()).toFloat()

  /**
   * Centre x values that put the centre on the region centre, or the bounds' left or right edge on
   * the padded border; they are sorted because Axis walks them in ascending order.
   */
  private fun xTargets(region: RectF, bounds: RectF) = targets(
    if (snapToHorizontalCenter) region.centerX() else null,
    region.left + padLeft * region.width() + bounds.width() / 2,
    region.right - padRight * region.width() - bounds.width() / 2)

  private fun yTargets(region: RectF, bounds: RectF) = targets(
    if (snapToVerticalCenter) region.centerY() else null,
    region.top + padTop * region.height() + bounds.height() / 2,
    region.bottom - padBottom * region.height() - bounds.height() / 2)

  private fun targets(vararg t: Float?) = t.filterNotNull().sorted().toFloatArray()

  /**
   * One snapped value. In the snap system every target takes a band of [band] width (repeating every period when
   * that is not 0); a value keeps its last mapping consistent when the targets or the band change (offset).
   */
  private class Axis(val keepsOffset: Boolean) {
    var offset = 0f
    private var totalOffset = 0f
    private var last = Float.NaN
    private var lastShift = 0f
    private var heldIndex = -1
    private var heldTarget = 0f

    fun to(v: Float, t: FloatArray, band: Float, period: Float = 0f): Float {
      totalOffset = 0f
      val local = if (period == 0f) v else v - floor(v / period) * period
      // local only serves to find a target the value lies on, within EPS.
      remember(v, t, band, period, t.indexOfFirst { abs(local - it) <= EPS })
      return v + lastShift
    }

    fun from(s: Float, t: FloatArray, band: Float, period: Float = 0f): Float {
      // offset keeps the last result in place when the targets or the band changed since it was
      // remembered. The last value, moved along with its held target, is shifted again under the
      // new layout and compared with the old shift.
      offset = if (last.isNaN()) 0f else {
        shift(if (heldIndex >= 0) last + t[heldIndex] - heldTarget else last, t, band, period, heldIndex >= 0) - lastShift
      }
      totalOffset += offset
      // Snap-space length of one period: targets 0, 90, 180 and 270 with band 10 give 360 + 4 × 10
      // = 400. A target at the period's end is not counted twice.
      val cycle = period + band * t.count { it < period - EPS }
      // The rotation axis keeps adding offsets until the next to(); x and y apply only the current
      // one.
      val value = if (keepsOffset) s + totalOffset else s + offset
      // With a cycle of 400, a snap value of 405 gives one turn and local 5, which lies inside the
      // band of target 0, so the result is 360.
      val turns = if (period == 0f) 0f else floor(value / cycle)
      val local = value - turns * cycle
      var bandsBelow = 0f
      // Example with target 400 and band 20: to(400) gave 410. from(415) lies in the band 400–420
      // and returns 400; from(425) lies past it and returns 425 − 20 = 405.
      for ((i, target) in t.withIndex()) {
        val start = target + bandsBelow
        if (local < start) break
        if (local <= start + band) {
          remember(target + turns * period, t, band, period, i)
          return last
        }
        bandsBelow += band
      }
      remember(local - bandsBelow + turns * period, t, band, period, -1)
      return last
    }

    /** The shift of a value into the snap system: a band for each target below it, half one for the one it is on. */
    private fun shift(v: Float, t: FloatArray, band: Float, period: Float, onTarget: Boolean): Float {
      val turns = if (period == 0f) 0f else floor(v / period)
      val local = v - turns * period
      var s = turns * band * t.count { it < period - EPS }
      // Half a band when on the target, so an on-target value maps to the middle of its band.
      for (target in t) s += if (onTarget && abs(local - target) <= EPS) band / 2 else if (local > target) band else 0f
      return s
    }

    private fun remember(v: Float, t: FloatArray, band: Float, period: Float, held: Int) {
      last = v
      lastShift = shift(v, t, band, period, held >= 0)
      heldIndex = held
      heldTarget = if (held >= 0) t[held] else 0f
    }
  }

  private companion object {
    const val EPS = 0.01f
    const val GUIDE_TOLERANCE = 0.1f
  }
}
