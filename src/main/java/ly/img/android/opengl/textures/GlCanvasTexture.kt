package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A bitmap drawn with a Canvas (any thread) and uploaded as a GLES 2D texture (GL thread). */
class GlCanvasTexture {
  val isExternalTexture = false
  var textureHandle = 0
    private set
  var bitmap: Bitmap? = null
    private set

  private val lock = ReentrantLock()
  private var filter = GLES20.GL_LINEAR
  private var width = 0
  private var height = 0
  private var needsUpload = false
  private var hasImage = false

  fun setBehave(filter: Int) {
    this.filter = filter
  }

  fun setSize(width: Int, height: Int) {
    this.width = width
    this.height = height
  }

  /** Locks the bitmap and returns a Canvas on it, null without a size; call unlock() after drawing. */
  fun lockCanvas(): Canvas? {
    // Without a size nothing is locked and null comes back, so unlock() must not be called then.
    if (width == 0 || height == 0) return null
    lock.lock()
    val old = bitmap
    // The bitmap is reused while the size stays the same, and it keeps its old pixels. A new size
    // starts a blank bitmap.
    val target = if (old != null && old.width == width && old.height == height) old
    else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap = it }
    return Canvas(target)
  }

  fun unlock() {
    // Must run on the thread that locked, because the lock is a ReentrantLock.
    needsUpload = true
    lock.unlock()
  }

  fun drawOnIt(width: Int, height: Int, block: (Canvas) -> Unit): Boolean {
    setSize(width, height)
    // With no size the block does not run and false is returned.
    val canvas = lockCanvas() ?: return false
    try {
      block(canvas)
    } finally {
      unlock()
    }
    return true
  }

  /** Uploads a newly drawn bitmap; true when the texture holds an image. */
  fun updateTexture(): Boolean = lock.withLock {
    if (needsUpload) {
      if (textureHandle == 0) {
        val handles = IntArray(1)
        GLES20.glGenTextures(1, handles, 0)
        textureHandle = handles[0]
      }
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
      needsUpload = false
      hasImage = true
    }
    // Stays true after the first upload, even when nothing new was drawn.
    hasImage
  }
}
