/*
 * Keeps a box's centre, size and rotation in image space and draws it in screen space as an
 * outlined quad with five round handles: four corners and one at the middle of the right edge.
 * screenPoints() rotates the handle offsets about the centre, stores the image space results in
 * each EdgeUIElement and maps copies through the world transformation. draw() and
 * getTouchedElement() both call it, so the handles follow the setters made before each call.
 */
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.TransformedVector

/** The text's box in image space, drawn in screen space with four corner handles and a width handle. */
class AdjustableBoundingBoxUIElement {
  private val world = Transformation.obtain()
  private val density = Resources.getSystem().displayMetrics.density
  /**
   * Indices 0..3 are the corners and 4 (ELEMENT_ADJUST) is the width handle.
   */
  private val elements = Array(5) { EdgeUIElement(it) }
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var posX = 0f
  private var posY = 0f
  private var rotation = 0f
  private var width = 0f
  private var height = 0f

  fun setPos(x: Float, y: Float) {
    posX = x
    posY = y
  }

  fun setRotation(deg: Float) {
    rotation = deg
  }

  fun setSize(w: Float, h: Float) {
    width = w
    height = h
  }

  fun setWorldTransformation(t: Transformation) {
    world.set(t)
  }

  /** Places the handles in image space and returns their screen positions (x, y per handle). */
  private fun screenPoints(): FloatArray {
    val rad = Math.toRadians(rotation.toDouble())
    val c = cos(rad).toFloat()
    val s = sin(rad).toFloat()
    // Full-size offsets per handle, halved below: top-left, top-right, bottom-right, bottom-left,
    // then the middle of the right edge.
    val local = floatArrayOf(-width, -height, width, -height, width, height, -width, height, width, 0f)
    val points = FloatArray(10)
    for (i in 0 until 5) {
      val lx = local[2 * i] / 2
      val ly = local[2 * i + 1] / 2
      // Rotation about the centre: size 200x100, rotation 90 and centre 0,0 put handle 4 at (0,
      // 100).
      elements[i].worldX = posX + lx * c - ly * s
      elements[i].worldY = posY + lx * s + ly * c
      points[2 * i] = elements[i].worldX
      points[2 * i + 1] = elements[i].worldY
    }
    world.mapPoints(points)
    return points
  }

  fun draw(canvas: Canvas) {
    val p = screenPoints()
    val outline = Path().apply {
      moveTo(p[0], p[1])
      for (i in 1 until 4) lineTo(p[2 * i], p[2 * i + 1])
      close()
    }
    // A wide dark stroke under a thin white one keeps the outline visible on both light and dark
    // images.
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 3 * density
    paint.color = DARK
    canvas.drawPath(outline, paint)
    paint.strokeWidth = 1.5f * density
    paint.color = Color.WHITE
    canvas.drawPath(outline, paint)
    for (i in 0 until 5) {
      paint.style = Paint.Style.FILL
      paint.color = if (i == ELEMENT_ADJUST) ADJUST_COLOR else Color.WHITE
      canvas.drawCircle(p[2 * i], p[2 * i + 1], 6 * density, paint)
      paint.style = Paint.Style.STROKE
      paint.color = DARK
      canvas.drawCircle(p[2 * i], p[2 * i + 1], 6 * density, paint)
    }
  }

  fun getTouchedElement(screenPoint: FloatArray): EdgeUIElement? {
    val p = screenPoints()
    var best: EdgeUIElement? = null
    // Only handles within 24 dp count and the nearest wins; because of <=, a tie goes to the later
    // index.
    var bestDistance = 24 * density
    for (i in 0 until 5) {
      val d = hypot(p[2 * i] - screenPoint[0], p[2 * i + 1] - screenPoint[1])
      if (d <= bestDistance) {
        best = elements[i]
        bestDistance = d
      }
    }
    return best
  }

  /**
   * An image size of 1x1 makes relative values equal to source values.
   */
  fun obtainLocalToWorldTransformedVector(): TransformedVector =
    TransformedVector.obtain().also { it.updateTransformation(world, 1, 1) }

  companion object {
    const val ELEMENT_ADJUST = 4
    private val DARK = Color.argb(160, 0, 0, 0)
    private val ADJUST_COLOR = Color.rgb(33, 150, 243)
  }
}

/** A handle of the box; worldX/worldY is its image space position. */
class EdgeUIElement(val id: Int) {
  var worldX = 0f; internal set
  var worldY = 0f; internal set
}
