/*
 * Holds the four-vertex geometry that GlProgramStickerDraw reads: clip-space positions from
 * setShape, fixed texture coordinates, and background coordinates from setBackgroundTexture. Both
 * setters reuse one corners scratch array and copy it into their buffer at once. Drawing needs
 * enable, draw and disable in that order.
 */
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw

/** A quad (triangle strip) with position, texture and background coordinates for GlProgramStickerDraw. */
class GlLayerRect {
  private val position = floatBuffer()
  /**
   * Corner order is left-top, left-bottom, right-top, right-bottom, the same as mapCorners; a
   * triangle strip draws these as two triangles.
   */
  private val texture = floatBuffer().apply { put(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)).position(0) }
  private val background = floatBuffer()
  private val corners = FloatArray(8)
  private var locations = intArrayOf()

  /** rect's corners mapped by matrix, in clip space of region. */
  fun setShape(rect: RectF, matrix: Matrix?, region: RectF) {
    mapCorners(rect, matrix)
    for (i in 0 until 8 step 2) {
      // Example with region 0,0–800,640: x 200 gives 200/800 × 2 − 1 = −0.5, y 0 gives 1 and y 640
      // gives −1, because clip space has y pointing up.
      corners[i] = (corners[i] - region.left) / region.width() * 2f - 1f
      corners[i + 1] = 1f - (corners[i + 1] - region.top) / region.height() * 2f
    }
    // put leaves the position at 8, and glVertexAttribPointer reads from the buffer's current
    // position, so it must be rewound.
    position.put(corners).position(0)
  }

  /** rect's corners mapped by matrix, relative to fitRect (0..1 inside it). */
  fun setBackgroundTexture(rect: RectF, matrix: Matrix?, fitRect: RectF) {
    mapCorners(rect, matrix)
    for (i in 0 until 8 step 2) {
      // Not flipped: with fitRect spanning 0–800, a corner at x 400 becomes 0.5.
      corners[i] = (corners[i] - fitRect.left) / fitRect.width()
      corners[i + 1] = (corners[i + 1] - fitRect.top) / fitRect.height()
    }
    background.put(corners).position(0)
  }

  fun enable(program: GlProgramStickerDraw) {
    program.use()
    // Kept so that disable switches off the same attributes.
    locations = intArrayOf(program.attributePosition, program.attributeTexture, program.attributeBackground)
    for ((location, buffer) in locations.zip(listOf(position, texture, background))) {
      GLES20.glEnableVertexAttribArray(location)
      GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer)
    }
  }

  fun draw() {
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
  }

  fun disable() {
    locations.forEach { GLES20.glDisableVertexAttribArray(it) }
  }

  private fun mapCorners(rect: RectF, matrix: Matrix?) {
    floatArrayOf(rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top, rect.right, rect.bottom)
      .copyInto(corners)
    matrix?.mapPoints(corners)
  }

  private fun floatBuffer(): FloatBuffer =
    ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
}
