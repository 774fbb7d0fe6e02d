package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

/** Hands out Rects for measuring. */
object RectRecycler {
  /**
   * Always a new Rect; nothing here is pooled.
   */
  @JvmStatic
  fun obtain(): Rect = Rect()
}
