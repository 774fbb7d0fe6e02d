package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** The image's transform: its mirroring and its area. */
class TransformSettings(stateHandler: StateHandler) {
  private val loadState = stateHandler.getStateModel(LoadState::class.java)

  var isHorizontalFlipped = false

  /** The image's area (0, 0, sourceSize) mapped by [t]. */
  fun obtainFitRect(t: Transformation): MultiRect {
    val size = loadState.sourceSize
    val rect = MultiRect.obtain()
    rect.set(0f, 0f, size.width.toFloat(), size.height.toFloat())
    t.mapRect(rect)
    return rect
  }
}
