/*
 * Checks SnappingHelper by mapping a value into its snap system, adding a raw drag or turn, and
 * mapping it back. A target holds the result over a band and then lets it continue without a jump.
 * Guides are drawn only while a target holds.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SnappingHelper's sticky targets and guides (range 10 px at density 1). */
@RunWith(RobolectricTestRunner::class)
class SnappingHelperTest {
  /**
   * FloatArray(9) { it * 45f } holds the snap angles 0, 45, 90 and so on up to 360.
   */
  private val h = SnappingHelper(10f, .05f, .05f, .05f, .05f, true, true, FloatArray(9) { it * 45f })
  private val region = MultiRect().apply { set(0f, 0f, 1000f, 800f) }
  private val bounds = MultiRect().apply { set(200f, 375f, 400f, 425f) }

  @Test fun dragHoldsOnTargetsAndGoesOnWithoutJump() {
    assertEquals(1f, Resources.getSystem().displayMetrics.density)
    // The bounds centre starts at x = 300, so a drag of 200 reaches the region centre at 500 and
    // holds there until 220. At 227 it resumes at 507. To the left it holds at 150, where the
    // 200-wide bounds sit 50 px = 0.05 * 1000 from the edge.
    val s = h.mapXToSnapSystem(300f, region, bounds)
    mapOf(0f to 300f, 50f to 350f, 199f to 499f, 200f to 500f, 210f to 500f, 220f to 500f, 227f to 507f,
      -149f to 151f, -150f to 150f, -170f to 150f, -175f to 145f).forEach { (d, x) ->
      assertEquals("drag $d", x, h.mapXFromSnapSystem(s + d, region, bounds), 0.01f)
    }
    assertEquals(300f, h.mapYFromSnapSystem(h.mapYToSnapSystem(300f, region, bounds), region, bounds), 0.01f)
  }

  @Test fun rotationHoldsOnSnapAngleOnlyWhenSnapping() {
    // atan(10/100) is the angle the 10 px range spans at radius 100, and twice that, about 11.4°,
    // is the width of the hold.
    val band = 2 * Math.toDegrees(Math.atan(0.1)).toFloat()
    val s = h.mapRotationToSnapSystem(30f, 100f)
    // From 30°, +14 gives 44 and +16 gives the held 45, which lasts until 16 + band, where it
    // resumes at 46.
    mapOf(14f to 44f, 16f to 45f, 14f + band to 45f, 16f + band to 46f).forEach { (d, r) ->
      assertEquals("turn $d", r, h.mapRotationFromSnapSystem(s + d, 100f, true), 0.01f)
    }
    // With snapping off there is no hold, so 30 + 16 gives 46.
    assertEquals(46f, h.mapRotationFromSnapSystem(h.mapRotationToSnapSystem(30f, 100f) + 16f, 100f, false), 0.01f)
    assertEquals(30f, h.mapRotationFromSnapSystem(h.mapRotationToSnapSystem(30f, 100f), 100f, false), 0.01f)
  }

  @Test fun guideOnlyForHeldTarget() {
    fun inkedColumns(x: Float): Set<Int> {
      val v = TransformedVector(false).apply { updateTransformation(null, 1000, 800); setSource(x, 300f) }
      val b = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)
      h.drawSnappingGuides(Canvas(b), v, bounds, bounds, region)
      return (0 until 1000).filter { b.getPixel(it, 100) != 0 }.toSet()
    }
    // Guide ink appears only in columns 499 and 500 while the target at 500 holds, and none at
    // 520.
    assertTrue(inkedColumns(500f).run { isNotEmpty() && all { it in 499..500 } })
    assertEquals(emptySet<Int>(), inkedColumns(520f))
  }
}
