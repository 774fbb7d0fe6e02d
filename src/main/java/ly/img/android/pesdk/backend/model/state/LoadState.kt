package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.ImageSize

/** The loaded image: its size in pixels (set by whoever loads it). */
class LoadState {
  /**
   * 0x0 until a loader sets it; ImageSize.isZero tells whether that is still so.
   */
  var sourceSize = ImageSize(0, 0)
}
