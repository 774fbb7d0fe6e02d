/*
 * Holds one text layer's values and turns each real change into a named event. Setters compare
 * before writing, so setting an unchanged value fires nothing. fire prefixes the name with
 * "TextLayerSettings." and sends it through dispatchEvent to the listeners in eventSet.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.EventSet
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher

/** A text layer's state: its config, placement (relative, see TransformedVector), flips, edit mode and colour filter. */
class TextLayerSettings(stickerConfig: TextStickerConfig) {
  private val eventSet = EventSet()
  private var hasPosition = false
  /**
   * −1 until a width is set.
   */
  private var boxWidth = -1f

  var stickerConfig = stickerConfig
    set(value) { if (field != value) { field = value; fire("CONFIG") } }
  var stickerX = 0.5f
    private set
  var stickerY = 0.5f
    private set
  var stickerRotation = 0f
    private set
  var stickerTextSize = 0.05f
    private set
  var stickerWidth: Float
    get() = boxWidth
    set(value) { if (boxWidth != value) { boxWidth = value; fire("BOUNDING_BOX") } }
  var isHorizontalFlipped = false
    private set
  var isInEditMode = false
    set(value) { if (field != value) { field = value; fire("EDIT_MODE") } }
  var colorMatrix = ColorMatrix()
    set(value) { if (field != value) { field = value; fire("COLOR_FILTER") } }

  fun hasInitialPosition() = hasPosition

  fun setPosition(x: Float, y: Float, rotation: Float, textSize: Float, width: Float) {
    // Marks a position as set even when nothing changed.
    hasPosition = true
    // Compared before the fields are overwritten.
    val sizeChanged = stickerTextSize != textSize
    val changed = sizeChanged || stickerX != x || stickerY != y || stickerRotation != rotation || boxWidth != width
    stickerX = x
    stickerY = y
    stickerRotation = rotation
    stickerTextSize = textSize
    boxWidth = width
    // POSITION comes before TEXT_SIZE; a width change made through here fires POSITION but not
    // BOUNDING_BOX.
    if (changed) fire("POSITION")
    if (sizeChanged) fire("TEXT_SIZE")
  }

  fun flipHorizontal() {
    isHorizontalFlipped = !isHorizontalFlipped
    fire("FLIP_HORIZONTAL")
  }

  /** A vertical mirror: the horizontal flip plus a half turn. */
  fun flipVertical() {
    isHorizontalFlipped = !isHorizontalFlipped
    // Example: 270 becomes 450 % 360 = 90.
    stickerRotation = (stickerRotation + 180f) % 360f
    fire("FLIP_VERTICAL")
  }

  fun addCallback(listener: EventListenerInterface) = eventSet.add(listener)

  fun removeCallback(listener: EventListenerInterface) = eventSet.remove(listener)

  /** Dispatches [event] ("TextLayerSettings.STATE_REVERTED", ...) to the callbacks on the main thread. */
  fun dispatchEvent(event: String, revert: Boolean = false) = ImglyEventDispatcher.dispatch(event, eventSet, revert)

  private fun fire(name: String) = dispatchEvent("TextLayerSettings.$name")
}
