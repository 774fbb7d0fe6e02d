/*
 * Checks DrawableFont's letter spacing spans, the text paint it builds, and how its font metrics
 * and text measures scale with size and line spacing.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.text.style.ScaleXSpan
import ly.img.android.pesdk.backend.model.config.FontAsset
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DrawableFont's spacing, paint and measures. */
@RunWith(RobolectricTestRunner::class)
class DrawableFontTest {
  private val font = DrawableFont(FontAsset("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))

  @Test fun letterSpaceSpanableInsertsScaledNonBreakingSpaces() {
    // For "abc", one no-break space goes between each pair of letters, each covered by a
    // ScaleXSpan of 0.3, at 1..2 and 3..4.
    val s = DrawableFont.letterSpaceSpanable("abc", 0.3f)
    assertEquals("a\u00A0b\u00A0c", s.toString())
    val spans = s.getSpans(0, s.length, ScaleXSpan::class.java).sortedBy { s.getSpanStart(it) }
    assertEquals(listOf(1, 3), spans.map { s.getSpanStart(it) })
    assertEquals(listOf(2, 4), spans.map { s.getSpanEnd(it) })
    spans.forEach { assertEquals(0.3f, it.scaleX, 0f) }
    // A single letter gets no spacer.
    assertEquals("a", DrawableFont.letterSpaceSpanable("a", 0.3f).toString())
  }

  @Test fun paintHasFontAndParamsAndMetricsScale() {
    val p = font.createTextPaint { it.textSize = 33f }
    assertSame(font.font, p.typeface)
    assertEquals(33f, p.textSize, 0f)
    assertTrue(p.isAntiAlias)
    val a = font.fontMetrics(20f).ascent
    assertTrue(a < 0)
    // Ascent is negative and doubles with text size, within 0.5.
    assertEquals(2 * a, font.fontMetrics(40f).ascent, 0.5f)
  }

  @Test fun measures() {
    val w = font.widthOf("Hello", 100f)
    assertEquals(2 * w, font.widthOf("Hello", 200f), 1f)
    assertEquals(w, font.approximatelyBoundsOf("Hello", 100f).width().toFloat(), w * 0.1f)
    val b = font.boundsOf("Hello", 100f)
    val s = font.boundsOf("Hello", 100f, lineSpacing = 1.5f)
    assertTrue(b.height > 50)
    // Line spacing of 1.5 stretches the height by 1.5 and leaves the width unchanged.
    assertEquals(1.5f * b.height, s.height, 0.01f)
    assertEquals(b.width, s.width, 0.01f)
  }
}
