/*
 * Checks TextInBoundsDrawer's wrapping and fitting, its line alignment, and the state copy that
 * only pushStateToWorker updates. It also checks that drawing without emoji keeps their space.
 * draw() sizes a bitmap from the worker copy's bounds and lets that copy paint into it.
 */
package ly.img.android.pesdk.backend.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TextInBoundsDrawer's wrapping, alignment, worker state and emoji. */
@RunWith(RobolectricTestRunner::class)
class TextInBoundsDrawerTest {
  private val d = TextInBoundsDrawer()

  private fun bounds() = d.getRealBounds(MultiRect())

  /**
   * The worker copy is read only after pushStateToWorker, so the bitmap matches what the worker
   * draws.
   */
  private fun draw(text: String, align: Paint.Align = Paint.Align.LEFT, emoji: Boolean = true): Bitmap {
    d.setText(text, true, TextPaint().apply { textSize = 40f; textAlign = align })
    d.pushStateToWorker()
    val b = d.workerSafe.update().getRealBounds(MultiRect())
    return Bitmap.createBitmap(b.width().toInt(), b.height().toInt(), Bitmap.Config.ARGB_8888)
      .also { d.workerSafe.draw(Canvas(it), emoji) }
  }

  /** Inked columns of rows y0 until y1. */
  private fun Bitmap.ink(y0: Int = 0, y1: Int = height, p: (Int) -> Boolean = { Color.alpha(it) > 0 }) =
    (0 until width).filter { x -> (y0 until y1).any { p(getPixel(x, it)) } }

  @Test fun wrapsAtWidthAndFitsOneLine() {
    d.setText("Hello wonderful world", false)
    // A width of 3000 in the drawer's units is too narrow for this text, so it wraps onto more
    // than one line.
    d.setWidth(3000)
    assertTrue(bounds().height() > d.lineHeight * 1.5f)
    // Fitting to 100000 shrinks the width to the measured text width, rounded up, so the text fits
    // on one line.
    val w = d.resetBoundsToFitSize(100000)
    assertEquals(Math.ceil(d.paint.measureText(d.text).toDouble()).toInt(), w)
    assertEquals(w.toFloat(), bounds().width(), 0f)
    assertTrue(bounds().height() < d.lineHeight * 1.5f)
  }

  @Test fun alignsLines() {
    val c = draw("Hello\nwonderful world", Paint.Align.CENTER)
    val h = d.lineHeight.toInt()
    val ic = c.ink(0, h)
    // The centred first line's ink midpoint lies within 3 px of the bitmap centre.
    assertEquals(c.width / 2f, (ic.first() + ic.last()) / 2f, 3f)
    val il = draw("Hello\nwonderful world").ink(0, h)
    assertTrue(il.first() < 5)
  }

  @Test fun workerSeesOnlyPushedState() {
    d.setText("Hi", true)
    d.pushStateToWorker()
    val old = d.workerSafe.update().getRealBounds(MultiRect())
    d.setText("Hello wonderful world", true)
    // setText alone leaves the worker's bounds at the old value.
    assertEquals(old, d.workerSafe.update().getRealBounds(MultiRect()))
    val m = d.lineHeight / 5
    val r = d.workerSafe.obtainRealRectWithBounds()
    // The worker rect adds a margin of lineHeight / 5 on every side of the pushed bounds.
    assertEquals(MultiRect().apply { set(-m, -m, old.right + m, old.bottom + m) }, r)
    d.pushStateToWorker()
    assertEquals(bounds(), d.workerSafe.update().getRealBounds(MultiRect()))
  }

  @Test fun leavesOutEmojiKeepingItsSpace() {
    assertTrue(TextInBoundsDrawer.textContainsEmoji("A\uD83D\uDE00B"))
    assertFalse(TextInBoundsDrawer.textContainsEmoji("AB"))
    val coloured = { c: Int -> Color.alpha(c) > 0 && (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c)) }
    val with = draw("A\uD83D\uDE00B", emoji = true)
    val without = draw("A\uD83D\uDE00B", emoji = false)
    val emoji = with.ink(p = coloured)
    assertTrue(emoji.isNotEmpty())
    // Removing the emoji's coloured columns from the emoji drawing leaves exactly the columns of
    // the drawing without emoji, so the space is kept.
    assertEquals(with.ink() - emoji.toSet(), without.ink())
  }
}
