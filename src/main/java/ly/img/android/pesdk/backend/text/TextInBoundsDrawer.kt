package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** Lays a text out at font size 1000, wrapped at a width; its WorkerSafe copy draws it off the main thread. */
class TextInBoundsDrawer {
  val paint = newPaint()
  var text = ""
    private set
  private var width = 0
  val lineHeight: Float
    get() = lineHeightOf(paint)
  val workerSafe = WorkerSafe()

  fun setText(text: String, resetWidth: Boolean, paint: TextPaint = this.paint) {
    this.text = text
    // Passing the drawer's own paint skips copying it onto itself.
    if (paint !== this.paint) this.paint.set(paint)
    invalidate(resetWidth)
  }

  fun invalidate(resetWidth: Boolean) {
    // Int.MAX_VALUE makes the width the widest unwrapped line.
    if (resetWidth) resetBoundsToFitSize(Int.MAX_VALUE)
  }

  fun setWidth(width: Int) {
    this.width = width
  }

  /** Sets the width to the widest unwrapped line, at most maxWidth, and returns it. */
  fun resetBoundsToFitSize(maxWidth: Int): Int {
    // Empty text still splits into one empty line, so maxOf has an element and the width becomes
    // 0.
    val widest = text.split('\n').maxOf { paint.measureText(it) }
    // Rounded up so the widest line fits without wrapping, e.g. 412.3 becomes 413.
    width = min(ceil(widest).toInt(), maxWidth)
    return width
  }

  fun getRealBounds(rect: MultiRect): MultiRect = boundsOf(text, paint, width, rect)

  fun pushStateToWorker() {
    // A copy of the paint, so later changes reach the worker only with the next push.
    workerSafe.pending.set(State(text, TextPaint(paint), width))
  }

  /** The drawer's state as last pushed, for worker threads. */
  class WorkerSafe internal constructor() {
    internal val pending = AtomicReference<State?>()
    val paint = newPaint()
    private var text = ""
    private var width = 0

    /** Takes the last pushed state. */
    fun update(): WorkerSafe {
      // Each pushed state is taken once; of several pushes between updates only the last counts,
      // and without a push the previous state stays.
      pending.getAndSet(null)?.let {
        text = it.text
        width = it.width
        paint.set(it.paint)
      }
      return this
    }

    fun getRealBounds(rect: MultiRect): MultiRect = boundsOf(text, paint, width, rect)

    /** The real bounds grown by a fifth of the line height on every side. */
    fun obtainRealRectWithBounds(): MultiRect = getRealBounds(MultiRect.obtain()).addMargin(lineHeightOf(paint) / 5f)

    /** Draws the lines at 0/0; without emoji those are drawn transparent, their space kept. */
    fun draw(canvas: Canvas, withEmoji: Boolean) {
      // Transparent emoji keep their advance, so the layout and bounds match the drawing with
      // emoji.
      layout(if (withEmoji) text else hideEmoji(text), paint, width).draw(canvas)
    }
  }

  internal class State(val text: String, val paint: TextPaint, val width: Int)

  companion object {
    @JvmStatic
    fun textContainsEmoji(text: String): Boolean = text.codePoints().anyMatch { isEmoji(it) }

    /**
     * Checked per code point, so emoji built from surrogate pairs count as one.
     */
    private fun isEmoji(codePoint: Int) = codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF

    private fun newPaint() = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 1000f }

    private fun lineHeightOf(paint: Paint) = paint.descent() - paint.ascent()

    private fun boundsOf(text: String, paint: TextPaint, width: Int, rect: MultiRect): MultiRect {
      // Bounds start at 0/0: the set width and the height of the wrapped layout.
      rect.set(0f, 0f, width.toFloat(), layout(text, paint, width).height.toFloat())
      return rect
    }

    /** StaticLayout wants a LEFT aligned paint; paint.textAlign becomes the layout's alignment. */
    private fun layout(text: CharSequence, paint: TextPaint, width: Int): StaticLayout {
      val alignment = when (paint.textAlign) {
        Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
        Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        else -> Layout.Alignment.ALIGN_NORMAL
      }
      // A copy, so the caller's paint keeps its alignment.
      val layoutPaint = TextPaint(paint).apply { textAlign = Paint.Align.LEFT }
      return StaticLayout.Builder.obtain(text, 0, text.length, layoutPaint, width)
        .setAlignment(alignment).setIncludePad(false).build()
    }

    private fun hideEmoji(text: String): CharSequence {
      val spannable = SpannableString(text)
      var i = 0
      while (i < text.length) {
        val codePoint = text.codePointAt(i)
        // charCount is 2 for a supplementary code point, so the span covers its whole surrogate
        // pair.
        val end = i + Character.charCount(codePoint)
        if (isEmoji(codePoint)) spannable.setSpan(ForegroundColorSpan(Color.TRANSPARENT), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        i = end
      }
      return spannable
    }
  }
}
