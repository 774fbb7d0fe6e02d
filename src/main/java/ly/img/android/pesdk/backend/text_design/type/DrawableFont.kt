/*
 * Wraps one Typeface and a single lazily created TextPaint that every measuring method
 * reconfigures before use. Results therefore depend on the size and alignment each call sets. The
 * lazy values use no thread synchronisation, so the shared paint and path are meant for one
 * thread. Bounds are written into a caller-supplied rect, or by default into one obtained from
 * RectRecycler or MultiRect. The companion builds letter-spaced text by inserting scaled
 * non-breaking spaces.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ScaleXSpan

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * Wraps a font and provides text measurement utils.
 *
 * @property [font] The TypeFace for the Font
 */
class DrawableFont(
    val font: Typeface
) {

    /**
     * Secondary constructor that takes the typeface from a FontAsset.
     */
    constructor(font: FontAsset) : this(font.typeface)

    companion object {
        /**
         * The non breaking space character.
         */
        const val NON_BREAKING_SPACE = "\u00A0" // \u00A0 non breaking space

        /**
         * Add character separation to a text.
         */
        @JvmStatic
        fun letterSpaceSpanable(
            text: CharSequence,
            letterSpace: Float
        ): Spannable {
            val insertString = NON_BREAKING_SPACE
            // If the input is already a SpannableStringBuilder, it is modified in place; any other
            // text is copied first.
            val spannable = (text as? SpannableStringBuilder) ?: SpannableStringBuilder(text)

            // For empty or one-character text, lastIndex is below 1, so the loop does not run and
            // the text comes back unchanged.
            val lastIndex = spannable.length - 1

            // We start from the end to keep indexes valid
            for (i in lastIndex downTo 1) {
                // Puts a non-breaking space before character i and scales it horizontally by
                // letterSpace. Tracing "abc": i=2 gives "ab c" with a span at 2..3. Then i=1 gives
                // "a b c", the new span sits at 1..2, and the earlier span shifts to 3..4.
                spannable.insert(i, insertString).setSpan(
                    ScaleXSpan(letterSpace), i, i + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            return spannable
        }
    }


    /**
     * A Lazy loaded Paint to calculate text measures.
     */
    val paint by lazy(LazyThreadSafetyMode.NONE) {
        // Built with the defaults only: typeface, anti-aliasing, bitmap filtering and left
        // alignment.
        createTextPaint()
    }
    /**
     * Scratch path that each boundsOf call overwrites with the outline of the measured text.
     */
    val dummyMeasurePath: Path by lazy(LazyThreadSafetyMode.NONE) { Path() }

    /**
     * Sets the size and left alignment on the shared paint and returns its metrics for that size.
     */
    fun fontMetrics(fontSize: Float): Paint.FontMetrics {
        paint.textSize = fontSize
        paint.textAlign = Paint.Align.LEFT
        return paint.fontMetrics
    }

    /**
     * params runs after the defaults are applied, so it can override the typeface, alignment or
     * flags.
     */
    fun createTextPaint(params: (Paint) -> Unit = {}): TextPaint {
        return TextPaint().apply {
            typeface = font
            isAntiAlias = true
            isFilterBitmap = true
            textAlign = Paint.Align.LEFT
        }.also(params)
    }

    /**
     * Fills destinationRect with integer glyph bounds from Paint.getTextBounds. The shared paint
     * is set back to LEFT alignment afterwards.
     */
    fun approximatelyBoundsOf(
        str: String,
        fontSize: Float,
        destinationRect: Rect = RectRecycler.obtain()
    ): Rect {
        paint.textSize = fontSize
        paint.getTextBounds(str, 0, str.length, destinationRect)
        paint.textAlign = Paint.Align.LEFT
        return destinationRect
    }

    /**
     * Lays out the text outline at origin (0,0) with the given alignment, so CENTER or RIGHT move
     * the bounds left of 0. computeBounds then writes the exact float box into destinationRect.
     */
    fun boundsOf(
        str: String,
        fontSize: Float,
        destinationRect: MultiRect = MultiRect.obtain(),
        lineSpacing: Float = 1f,
        alignment: Paint.Align = Paint.Align.LEFT
    ): MultiRect {
        paint.textSize = fontSize
        paint.textAlign = alignment
        paint.getTextPath(str, 0, str.length, 0f, 0f, dummyMeasurePath)
        dummyMeasurePath.computeBounds(destinationRect, true)

        // Scale the height by the line spacing.
        if (lineSpacing != 1f) {
            // Only the height is scaled; for example, a height of 20 with lineSpacing 1.5 becomes
            // 30.
            destinationRect.height = destinationRect.height * lineSpacing
        }
        return destinationRect
    }

    /**
     * Returns the advance width from Paint.measureText, which can differ from the tight glyph box
     * that boundsOf gives.
     */
    fun widthOf(
        str: String,
        size: Float
    ): Float {
        paint.textSize = size
        return paint.measureText(str)
    }
}
