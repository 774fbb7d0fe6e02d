/*
 * Drives a TextGlLayer under Robolectric against one StateHandler per test, so the layer, the
 * TextLayerSettings and the editor state models share the same state. setUp must run before
 * place(), because the layer reads the 1000x800 source size and the 0.5 world scale from LoadState
 * and EditorShowState. place() builds a fresh layer over the same settings object, and drawFrame()
 * then starts the cache worker and spins the main looper until the worker's result has been posted
 * back. The frames counter is bumped by EditorShowState's renderCallback, so tests read a render
 * request as a change in frames.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Looper
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.withLock

/** The text layer as the editor joins it: a 1000x800 image shown at half size on a 500x400 screen. */
@RunWith(RobolectricTestRunner::class)
class TextGlLayerTest {
  /**
   * JUnit creates a new test instance for each test, so every test starts with fresh state models.
   */
  private val stateHandler = StateHandler()
  /**
   * The 0.5 scale maps the 1000x800 image onto the 500x400 screen, so one screen pixel is two
   * image pixels in the drag arithmetic below.
   */
  private val world = Matrix().apply { setScale(0.5f, 0.5f) }
  /**
   * place() reuses this settings object, so a later place() keeps any position, flip or config an
   * earlier step stored here.
   */
  private val settings = TextLayerSettings(config("Hello wonderful world"))
  private var frames = 0
  /**
   * This is only set by place(), which is why teardown checks isInitialized before using it.
   */
  private lateinit var layer: TextGlLayer

  @Before
  fun setUp() {
    stateHandler.getStateModel(LoadState::class.java).sourceSize = ImageSize(1000, 800)
    stateHandler.getStateModel(EditorShowState::class.java).apply {
      setWorldTransformation(world)
      setVisibleImageRegion(RectF(0f, 0f, 1000f, 800f))
      // Counts every render the layer asks the editor for.
      renderCallback = Runnable { frames++ }
    }
  }

  /** A cache worker that outlives its test would lay out text after Robolectric tore the app down. */
  @After
  fun awaitWorkers() {
    if (!::layer.isInitialized) return
    // Waits for a pending wantRefresh as well as the current load, because a replayed refresh can
    // start a second worker run.
    awaitMain { !layer.isCacheLoading && !layer.wantRefresh }
    // Taking and releasing the lock blocks until a worker that still holds it has finished.
    layer.loadPictureCacheTaskLock.withLock {}
  }

  /**
   * The pixel counts below look for RED and BLUE, the two colours given here.
   */
  private fun config(text: String) =
    TextStickerConfig(text, FontAsset("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), Paint.Align.CENTER, Color.RED, Color.BLUE)

  /**
   * With attach = false the layer is never attached to the UI, and the export test relies on that.
   */
  private fun place(attach: Boolean = true) {
    layer = TextGlLayer(stateHandler, settings)
    if (attach) layer.onAttachedToUI(stateHandler)
    layer.setImageRect(Rect(0, 0, 500, 400))
  }

  private fun drawFrame() {
    // The region covers the whole 500x400 screen and uses the same world transform as the editor
    // state.
    layer.drawLayer(Requested(MultiRect.obtain().apply { set(0f, 0f, 500f, 400f) }, Transformation.obtain(world), true))
    // drawLayer hands the cache rendering to a worker, so the texture is only ready after the
    // looper has run what it posts back.
    awaitMain { !layer.isCacheLoading }
  }

  /**
   * The `!!` throws if no bitmap exists yet, so call this only after drawFrame.
   */
  private fun texture() = layer.glTexture.bitmap!!

  /**
   * Walks pixels in row-major order: index i is x = i % width and y = i / width.
   */
  private fun Bitmap.count(color: Int) = (0 until width * height).count { getPixel(it % width, it / width) == color }

  /**
   * Tries at most 500 times with 10 ms between tries, about 5 s, and returns quietly on timeout so
   * the next assertion reports the failure.
   */
  private fun awaitMain(done: () -> Boolean) {
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return
      Thread.sleep(10)
    }
  }

  private fun touch(action: Int, x: Float, y: Float) = TransformedMotionEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

  /**
   * The halfway move gives the layer a real intermediate step before the final position.
   */
  private fun drag(x: Float, y: Float, dx: Float, dy: Float) {
    layer.onMotionEvent(touch(MotionEvent.ACTION_DOWN, x, y))
    layer.onMotionEvent(touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2))
    layer.onMotionEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy))
    layer.onMotionEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy))
  }

  @Test
  fun placesNewTextInTheCentreFittedToTheText() {
    place()
    assertEquals(0.5f, settings.stickerX, 1e-4f)
    assertEquals(0.5f, settings.stickerY, 1e-4f)
    // The measured width is scaled by 40/1000 into image pixels and divided by the short side,
    // 800, to match the relative stickerWidth, within a tolerance of 2 px.
    val textWidth = layer.textDrawer.paint.measureText("Hello wonderful world") * 40f / 1000f
    assertEquals(textWidth / 800f, settings.stickerWidth, 2f / 800f)
  }

  @Test
  fun placedTextFollowsAMirroredImageAndAGivenPosition() {
    stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped = true
    place()
    assertTrue(settings.isHorizontalFlipped)
    assertEquals(0f, settings.stickerRotation, 0f)

    // The second place() reuses settings, so the layer keeps this position instead of centring the
    // text.
    settings.setPosition(0.3f, 0.4f, 0f, 0.05f, 0.2f)
    place()
    assertEquals(0.3f, settings.stickerX, 0f)
    // A relative width of 0.2 is 0.2 * 800 = 160 image px, and at the drawer's 1000/40 = 25 times
    // scale that gives 160 * 25 = 4000.
    assertEquals(4000f, layer.textDrawer.getRealBounds(MultiRect.obtain()).width(), 1f)
  }

  @Test
  fun rendersTheTextIntoItsCacheTextureOnAWorker() {
    place()
    drawFrame()
    assertTrue(texture().count(Color.RED) > 100)
    assertTrue(texture().count(Color.BLUE) > 100)
    // One short line fills a texture 128 px high, which is the lower clamp seen in the next test.
    assertEquals(128, texture().height)
    val wide = texture().width

    // A config change reloads the cache on its own, so the test only waits for a narrower texture.
    settings.stickerConfig = config("Hi")
    awaitMain { !layer.isCacheLoading && texture().width < wide }
    assertTrue(texture().width < wide)
    assertTrue(texture().count(Color.RED) > 100)
  }

  @Test
  fun clampsTheCacheSizeAndRedrawsOnlyPastTheThreshold() {
    place()
    drawFrame()
    // A request for 900 px, 12.5% wider, keeps the 800 px texture, while 950 px, about 19% wider,
    // redraws it.
    layer.loadBitmapCache(800, 300, true)
    assertEquals(800, texture().width)
    layer.loadBitmapCache(900, 300, true)
    assertEquals(800, texture().width)
    layer.loadBitmapCache(950, 300, true)
    assertEquals(950, texture().width)
    // Both axes are clamped: 40 rises to 128 and 3000 falls to 2048.
    layer.loadBitmapCache(40, 3000, true)
    assertEquals(128, texture().width)
    assertEquals(2048, texture().height)
  }

  @Test
  fun replaysARefreshAskedForWhileLoading() {
    place()
    drawFrame()
    // Faking a load in flight makes the config change only set wantRefresh, so the drawer still
    // holds the old text.
    layer.isCacheLoading = true
    settings.stickerConfig = config("Later")
    assertTrue(layer.wantRefresh)
    assertEquals("Hello wonderful world", layer.textDrawer.text)

    layer.isCacheLoading = false
    // Once loading ends, afterTextureUpdated replays the refresh that was held back.
    layer.afterTextureUpdated()
    assertEquals("Later", layer.textDrawer.text)
  }

  @Test
  fun drawsFromTheCacheInPreviewAndAtRegionSizeInExport() {
    place()
    val before = frames
    drawFrame()
    assertTrue(layer.isSetupDone() && layer.isInitialTextureRendered)
    // While attached, the layer draws from a cache sized to the text and not to the 500 px region.
    assertNotEquals(500, texture().width)
    assertTrue(frames > before)

    // Detached, the layer renders straight at the region size of 500x400.
    place(attach = false)
    assertFalse(layer.isInitialTextureRendered)
    drawFrame()
    assertEquals(500, texture().width)
    assertEquals(400, texture().height)
    // Kotlin's infix or/and apply left to right, so this is (pixel or RED) and BLUE, which equals
    // BLUE only when the centre pixel's blue channel is full.
    assertEquals(Color.BLUE, texture().getPixel(250, 200) or Color.RED and Color.BLUE)
    assertTrue(texture().count(Color.RED) > 100)
  }

  @Test
  fun drawsTheEditUiOnlyInEditMode() {
    place()
    drawFrame()
    val screen = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888)
    layer.onDrawUI(Canvas(screen))
    // Outside edit mode onDrawUI leaves every pixel transparent, so the count of painted pixels is
    // 0.
    assertEquals(0, screen.count(Color.TRANSPARENT).let { 500 * 400 - it })

    settings.isInEditMode = true
    layer.onDrawUI(Canvas(screen))
    val box = layer.obtainSpriteScreenBounds(true)
    // In edit mode there is ink at the middle of the box's right edge and at a point near the top
    // centre of the screen.
    assertNotEquals(Color.TRANSPARENT, screen.getPixel(box.right.toInt(), box.centerY().toInt()))
    assertNotEquals(Color.TRANSPARENT, screen.getPixel(250, 10))
  }

  @Test
  fun movesScalesAndSnapsByTouch() {
    place()
    drawFrame()
    settings.isInEditMode = true
    settings.setPosition(0.3f, 0.3f, 0f, 0.05f, settings.stickerWidth)
    // 40 and 20 screen px become 80 and 40 image px, so x moves by 80/1000 = 0.08 to 0.38 and y by
    // 40/800 = 0.05 to 0.35.
    drag(150f, 120f, 40f, 20f)
    assertEquals(0.38f, settings.stickerX, 1e-3f)
    assertEquals(0.35f, settings.stickerY, 1e-3f)

    // 65 screen px are 130 image px, which would reach 0.51, but the position snaps to the centre,
    // 0.5.
    drag(190f, 140f, 65f, 0f)
    assertEquals(0.5f, settings.stickerX, 0f)

    // 1000 screen px would carry x far past the image, yet it stops at exactly 1.
    drag(250f, 140f, 1000f, 0f)
    assertEquals(1f, settings.stickerX, 1e-4f)

    settings.setPosition(0.3f, 0.3f, 0f, 0.05f, settings.stickerWidth)
    val box = layer.obtainSpriteScreenBounds(true)
    // Dragging the corner handle grows the text size past 0.055 while the centre x stays at 0.3.
    drag(box.right, box.top, 20f, -5f)
    assertTrue(settings.stickerTextSize > 0.055f)
    assertEquals(0.3f, settings.stickerX, 1e-3f)
  }

  @Test
  fun widensTheBoxWithTheWidthHandleDownToOneLineHeight() {
    place()
    drawFrame()
    settings.isInEditMode = true
    val width = settings.stickerWidth
    val box = layer.obtainSpriteScreenBounds(true)
    drag(box.right, box.centerY(), 30f, 0f)
    // 30 screen px are 60 image px on each side, so the width grows by 2 * 60 / 800 = 0.15 about a
    // fixed centre.
    assertEquals(width + 2 * 30f * 2f / 800f, settings.stickerWidth, 1e-3f)

    val narrow = layer.obtainSpriteScreenBounds(true)
    drag(narrow.right, narrow.centerY(), -1000f, 0f)
    val lineHeight = layer.textDrawer.lineHeight
    assertEquals(lineHeight * 40f / 1000f / 800f, settings.stickerWidth, 1e-4f)
    assertTrue(layer.textDrawer.getRealBounds(MultiRect.obtain()).height() > 3 * lineHeight)
  }

  @Test
  fun hitsTheTextAndItsMarginOnly() {
    place()
    val box = layer.obtainSpriteScreenBounds(true)
    // A touch 4 px past the right edge still hits, but one 8 px past it misses.
    assertTrue(layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, box.centerX(), box.centerY())))
    assertTrue(layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, box.right + 4f, box.centerY())))
    assertFalse(layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, box.right + 8f, box.centerY())))
    assertFalse(layer.isInBitmap(touch(MotionEvent.ACTION_DOWN, box.centerX(), box.bottom + 40f)))
  }

  @Test
  fun reactsToTheSettingsEventsOnlyAfterSetupAndWhileAttached() {
    place()
    settings.isInEditMode = true
    val beforeSetup = frames
    // Before the first drawFrame the layer is not set up, so this event causes no render.
    settings.dispatchEvent("TextLayerSettings.STATE_REVERTED")
    assertEquals(beforeSetup, frames)

    drawFrame()
    // Each of these events asks for exactly one render.
    for (event in listOf("POSITION", "EDIT_MODE", "COLOR_FILTER", "PLACEMENT_INVALID")) {
      val before = frames
      settings.dispatchEvent("TextLayerSettings.$event")
      assertEquals(event, before + 1, frames)
    }
    // Each of these events lays the drawer out again, so the forced width of 100 does not survive.
    for (event in listOf("CONFIG", "STATE_REVERTED", "BOUNDING_BOX")) {
      // Waiting first keeps a running worker from interfering with the forced width.
      awaitMain { !layer.isCacheLoading }
      layer.textDrawer.setWidth(100)
      settings.dispatchEvent("TextLayerSettings.$event")
      assertNotEquals(event, 100f, layer.textDrawer.getRealBounds(MultiRect.obtain()).width())
    }
    awaitMain { !layer.isCacheLoading }
    // After detaching, a settings change no longer asks for a render.
    layer.onDetachedFromUI(stateHandler)
    val detached = frames
    settings.isInEditMode = false
    assertEquals(detached, frames)
  }

  @Test
  fun followsAFlippedImage() {
    place()
    val transformSettings = stateHandler.getStateModel(TransformSettings::class.java)
    transformSettings.isHorizontalFlipped = true
    layer.onFlipImage(transformSettings)
    // A second call with the same state still leaves the sticker flipped, so the call follows the
    // transform state rather than toggling it.
    layer.onFlipImage(transformSettings)
    assertTrue(settings.isHorizontalFlipped)
  }

  @Test
  fun loadsTheFontOnAWorkerThenRefreshes() {
    place()
    drawFrame()
    layer.textDrawer.paint.typeface = Typeface.MONOSPACE
    // Called through the invoke operator, the runnable loads the font on a worker, and the test
    // waits until the config's typeface is back on the paint.
    TextGlLayerLoadFontRunnable("font", layer)()
    awaitMain { layer.textDrawer.paint.typeface == settings.stickerConfig.typeface }
    assertEquals(settings.stickerConfig.typeface, layer.textDrawer.paint.typeface)
  }

  @Test
  @Suppress("DEPRECATION")
  fun drawsEmojiFromAQuarterSizeBitmapWhenAllowed() {
    // "A" followed by one emoji written as a UTF-16 surrogate pair.
    settings.stickerConfig = config("A\uD83D\uDE00")
    try {
      for (allowed in listOf(false, true)) {
        // The flag is global, so the finally block sets it back to false for the other tests.
        TextGlLayer.ALLOW_SYSTEM_EMOJI = allowed
        place()
        drawFrame()
        // Counts bright pixels that are neither RED nor BLUE, with red and green channels above
        // 150, and expects more than 50 of them only when system emoji are allowed.
        val other = (0 until texture().width * texture().height).count {
          texture().getPixel(it % texture().width, it / texture().width) !in setOf(Color.RED, Color.BLUE)
            && Color.red(texture().getPixel(it % texture().width, it / texture().width)) > 150
            && Color.green(texture().getPixel(it % texture().width, it / texture().width)) > 150
        }
        assertEquals("emoji allowed: $allowed", allowed, other > 50)
      }
    } finally {
      TextGlLayer.ALLOW_SYSTEM_EMOJI = false
    }
  }
}
