/*
 * Builds and runs a GLES 2.0 program that draws a texture through a colour matrix. It paints
 * fragments outside a rectangle, or outside the background's 0..1 coordinates, in a fixed colour.
 * The program is compiled lazily in use(), with the sampler type chosen by setProgramConfig;
 * changing that type deletes the program, so the next use() rebuilds it. Uniform setters look up
 * their location by name and act on the program in use, so they belong after use(), on the thread
 * that holds the GL context.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES11Ext
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlCanvasTexture

/** GLES 2.0 program drawing a texture through a colour matrix, coloured outside a range (crop) rect. */
class GlProgramStickerDraw {
  private var isExternalTexture = false
  private var handle = 0
  private var built = false

  internal var attributePosition = 0
    private set
  internal var attributeTexture = 0
    private set
  internal var attributeBackground = 0
    private set

  fun setProgramConfig(isExternalTexture: Boolean) {
    if (built && isExternalTexture != this.isExternalTexture) {
      GLES20.glDeleteProgram(handle)
      built = false
    }
    this.isExternalTexture = isExternalTexture
  }

  internal fun use() {
    if (!built) build()
    GLES20.glUseProgram(handle)
  }

  fun setUniformImage(texture: GlCanvasTexture) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    // External (OES) textures must be bound to their own target.
    val target = if (texture.isExternalTexture) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
    GLES20.glBindTexture(target, texture.textureHandle)
    GLES20.glUniform1i(uniform("u_image"), 0)
  }

  /** Android's 4x5 matrix (offsets in 0..255) as a mat4 and a vec4 offset. */
  fun setAndroidColorMatrix(colorMatrix: ColorMatrix) {
    val a = colorMatrix.array
    // The ColorMatrix array is row-major, with 4 rows of 5, while the mat4 is read column-major,
    // so index it takes row it % 4 and column it / 4. For it = 1 that is a[5], the green row's red
    // factor.
    val matrix = FloatArray(16) { a[(it % 4) * 5 + it / 4] }
    GLES20.glUniformMatrix4fv(uniform("u_colorMatrix"), 1, false, matrix, 0)
    // The fifth column holds the offsets, at 4, 9, 14 and 19, scaled from 0..255 to the shader's
    // 0..1.
    GLES20.glUniform4f(uniform("u_colorOffset"), a[4] / 255f, a[9] / 255f, a[14] / 255f, a[19] / 255f)
  }

  fun setUniformOutsideLineColor(rgba: FloatArray) {
    GLES20.glUniform4fv(uniform("u_outsideColor"), 1, rgba, 0)
  }

  fun setUniformOutsideLineAspect(aspect: Float) {
    GLES20.glUniform1f(uniform("u_outsideAspect"), aspect)
  }

  /** The crop rect as fractions of the region. */
  fun setUniformOutsideRangeRect(centerX: Float, centerY: Float, width: Float, height: Float) {
    GLES20.glUniform4f(uniform("u_rangeRect"), centerX, centerY, width, height)
  }

  private fun uniform(name: String) = GLES20.glGetUniformLocation(handle, name)

  private fun build() {
    // The sampler lines go first because GLSL ES wants #extension before any non-preprocessor
    // token, and FRAGMENT declares u_image with SAMPLER.
    val sampler = if (isExternalTexture) "#extension GL_OES_EGL_image_external : require\n" +
      "#define SAMPLER samplerExternalOES\n" else "#define SAMPLER sampler2D\n"
    handle = GLES20.glCreateProgram()
    val shaders = listOf(compile(GLES20.GL_VERTEX_SHADER, VERTEX), compile(GLES20.GL_FRAGMENT_SHADER, sampler + FRAGMENT))
    shaders.forEach { GLES20.glAttachShader(handle, it) }
    GLES20.glLinkProgram(handle)
    // Attached shaders are only flagged for deletion here and are freed with the program.
    shaders.forEach { GLES20.glDeleteShader(it) }
    attributePosition = GLES20.glGetAttribLocation(handle, "a_position")
    attributeTexture = GLES20.glGetAttribLocation(handle, "a_texCoord")
    attributeBackground = GLES20.glGetAttribLocation(handle, "a_backgroundCoord")
    built = true
  }

  private fun compile(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
    GLES20.glShaderSource(it, source)
    GLES20.glCompileShader(it)
  }

  private companion object {
    /**
     * v_regionCoord maps clip space to 0..1 with y flipped: a_position (-1, 1) gives (0, 0) and
     * (1, -1) gives (1, 1).
     */
    const val VERTEX = """
attribute vec4 a_position;
attribute vec2 a_texCoord;
attribute vec2 a_backgroundCoord;
varying vec2 v_texCoord;
varying vec2 v_backgroundCoord;
varying vec2 v_regionCoord;
void main() {
  gl_Position = a_position;
  v_texCoord = a_texCoord;
  v_backgroundCoord = a_backgroundCoord;
  v_regionCoord = vec2(a_position.x + 1.0, 1.0 - a_position.y) * 0.5;
}
"""

    /**
     * The texel is unpremultiplied, passed through the matrix, clamped and premultiplied again. A
     * fragment is outside when it leaves the range rect (edge softened over 0.002, x scaled by
     * u_outsideAspect) or the background's 0..1 range. For example, a rect with centre 0.5,0.5 and
     * size 0.4,0.4 at (0.8, 0.5) gives away.x 0.1, which is fully outside. The outside colour is
     * scaled by texel alpha.
     */
    const val FRAGMENT = """
precision mediump float;
uniform SAMPLER u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform vec4 u_outsideColor;
uniform float u_outsideAspect;
uniform vec4 u_rangeRect;
varying vec2 v_texCoord;
varying vec2 v_backgroundCoord;
varying vec2 v_regionCoord;
void main() {
  vec4 texel = texture2D(u_image, v_texCoord);
  vec4 color = texel.a > 0.0 ? vec4(texel.rgb / texel.a, texel.a) : vec4(0.0);
  color = clamp(u_colorMatrix * color + u_colorOffset, 0.0, 1.0);
  color.rgb *= color.a;
  vec2 away = abs(v_regionCoord - u_rangeRect.xy) - u_rangeRect.zw * 0.5;
  away.x *= u_outsideAspect;
  float outside = smoothstep(0.0, 0.002, max(away.x, away.y));
  vec2 inside = step(vec2(0.0), v_backgroundCoord) * step(v_backgroundCoord, vec2(1.0));
  outside = max(outside, 1.0 - inside.x * inside.y);
  gl_FragColor = mix(color, u_outsideColor * texel.a, outside);
}
"""
  }
}
