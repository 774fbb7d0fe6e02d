/*
 * Walks one text layer through placement, a first draw, the edit overlay and touch input. All of
 * it shares one StateHandler, whose LoadState and EditorShowState the layer reads. The steps keep
 * an order: the layer is attached and given its screen rect before drawLayer, and the cache
 * texture is read only after it. Each gesture reads the screen bounds again, because the one
 * before it moved or widened the text.
 */
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.io.File
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the editor's part for one text layer: loads an image size, shows it on an 800x640 screen,
 * places a text, draws a frame, draws the edit UI into a PNG, drags the text and its width handle
 * and taps on and beside it. It prints what each step gave; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class TextLayerExample {

  @Test
  fun run() {
    val stateHandler = StateHandler()
    stateHandler.getStateModel(LoadState::class.java).sourceSize = ImageSize(1000, 800)
    // 0.8 maps the 1000x800 image exactly onto the 800x640 screen used below: 1000 × 0.8 = 800 and
    // 800 × 0.8 = 640.
    val world = Matrix().apply { setScale(0.8f, 0.8f) }
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    showState.setWorldTransformation(world)
    showState.setVisibleImageRegion(RectF(0f, 0f, 1000f, 800f))
    var frames = 0
    // Counts each request for a new frame, since EditorShowState.render does nothing but run this
    // callback.
    showState.renderCallback = Runnable { frames++ }

    val font = FontAsset("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
    val settings = TextLayerSettings(
      TextStickerConfig("Hello wonderful world", font, Paint.Align.CENTER, Color.WHITE, Color.argb(160, 0, 90, 160)))
    val layer = TextGlLayer(stateHandler, settings)
    layer.onAttachedToUI(stateHandler)
    layer.setImageRect(Rect(0, 0, 800, 640))
    println("placed: x=%.3f y=%.3f width=%.3f textSize=%.3f".format(
      settings.stickerX, settings.stickerY, settings.stickerWidth, settings.stickerTextSize))

    layer.drawLayer(Requested(MultiRect.obtain().apply { set(0f, 0f, 800f, 640f) }, Transformation.obtain(world), true))
    // !! throws when the layer's texture holds no bitmap yet.
    val texture = layer.glTexture.bitmap!!
    println("drawn: setup done=${layer.isSetupDone()}, cache texture ${texture.width}x${texture.height}, frames=$frames")

    // Changing the flag fires TextLayerSettings.EDIT_MODE; setting it to the value it already has
    // would fire nothing.
    settings.isInEditMode = true
    val screen = Bitmap.createBitmap(800, 640, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(screen)
    canvas.drawColor(Color.rgb(90, 110, 70))
    // The GL side is not drawn here, so the cache texture is put where the sprite lies on the screen.
    val sprite = layer.obtainSpriteMatrix().apply { postConcat(world) }
    // save and restore take the sprite matrix off the canvas again before onDrawUI, so the UI is
    // not drawn through it.
    canvas.save()
    canvas.concat(sprite)
    canvas.drawBitmap(texture, null, layer.obtainSpriteDestinationRect(Transformation.obtain()), Paint(Paint.FILTER_BITMAP_FLAG))
    canvas.restore()
    layer.onDrawUI(canvas)
    // The target directory must exist, or outputStream throws FileNotFoundException.
    val png = File("target/text-layer-example.png")
    png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("edit UI drawn into ${png.absolutePath}")

    val bounds = layer.obtainSpriteScreenBounds(true)
    // Grabs the text at its centre and moves it 60 px right and 40 px down, in screen pixels.
    drag(layer, bounds.centerX(), bounds.centerY(), 60f, 40f)
    println("text dragged by 60,40 px: x=%.3f y=%.3f".format(settings.stickerX, settings.stickerY))

    val box = layer.obtainSpriteScreenBounds(true)
    val width = settings.stickerWidth
    // Starts at the middle of the right edge and moves only along x.
    drag(layer, box.right, box.centerY(), 50f, 0f)
    println("width handle dragged by 50 px: width %.3f -> %.3f".format(width, settings.stickerWidth))

    // Bounds are read again because the two drags changed both the place and the width.
    val hit = layer.obtainSpriteScreenBounds(true)
    println("tap on the text: ${layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, hit.centerX(), hit.centerY()))}")
    // 60 px below the bottom edge, a point outside the bounds.
    println("tap beside the text: ${layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, hit.centerX(), hit.bottom + 60f))}")
    layer.onDetachedFromUI(stateHandler)
  }

  /**
   * Feeds one gesture: a down at (x, y), four moves at quarter steps and an up at the end point;
   * with dx = 60 the moves land at x+15, x+30, x+45 and x+60.
   */
  private fun drag(layer: TextGlLayer, x: Float, y: Float, dx: Float, dy: Float) {
    layer.onMotionEvent(touch(MotionEvent.ACTION_DOWN, x, y))
    for (step in 1..4) {
      layer.onMotionEvent(touch(MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4))
    }
    layer.onMotionEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy))
    // Runs what was posted to the main looper during the gesture, so the prints that follow see
    // its effects.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun touch(action: Int, x: Float, y: Float): TransformedMotionEvent {
    val time = SystemClock.uptimeMillis()
    return TransformedMotionEvent(MotionEvent.obtain(time, time, action, x, y, 0))
  }
}
