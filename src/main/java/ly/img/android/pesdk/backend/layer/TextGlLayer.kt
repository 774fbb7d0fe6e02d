/*
 * Renders one editable text sticker as a GL layer and handles the touch gestures that move, scale,
 * rotate and resize it. Text is laid out by a TextInBoundsDrawer in a space where the sprite
 * height is 1000 units, and every position is rebuilt on demand from the relative values stored in
 * TextLayerSettings. setImageRect leads to init, then refreshTexture, then loadBitmapCache, which
 * starts a worker task that draws the text into the shared glTexture. onDrawLayer either shows
 * that cached texture in preview or draws the text straight into the requested region.
 * isCacheLoading, wantRefresh and the cache-size arrays are shared between the main thread and the
 * worker, and loadPictureCacheTaskLock guards the texture.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.chunk.setRecycler
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * Registers itself as a listener on its settings while attached. Stored values are relative:
 * stickerX, stickerY, stickerWidth, stickerTextSize and stickerRotation. Screen and image
 * coordinates are always derived from them through TransformedVector, never kept separately.
 */
@SuppressLint("ViewConstructor")
@Suppress("LeakingThis", "JoinDeclarationAndAssignment")
open class TextGlLayer(stateHandler: StateHandler, val settings: TextLayerSettings) : GlLayer(stateHandler),
  EventListenerInterface {

  private val transformSettings by stateHandlerResolve<TransformSettings>()
  internal val loadState by stateHandlerResolve<LoadState>()

  /**
   * True once the first cache texture has been rendered.
   **/
  var isInitialTextureRendered = false

  /**
   * The identity hash gives each layer instance its own task ID instead of one shared by every
   * text layer.
   */
  private val renderTaskID = "TextRenderer" + System.identityHashCode(this)

  /**
   * Vectors reused across motion events: startPos holds the sprite at the last checkpoint, and
   * formatPos receives the newly computed state or width.
   */
  private var formatPos = TransformedVector(false)
  private var startPos = TransformedVector(false)
  /**
   * Holds the adjust handle's screen position and the sticker width captured when a width drag
   * starts.
   */
  private var startAdjustWidth = TransformedVector(false)
  /**
   * Captured at a checkpoint and reapplied on every later event of the same gesture, so scaling
   * and rotation pivot on the sprite center.
   */
  private var startFixedCenterPointX = 0f
  private var startFixedCenterPointY = 0f

  /**
   * Gesture mode, chosen at the checkpoint from the touched UI element and read until the next
   * checkpoint.
   */
  private var isMotionToAdjustBoundingBox = false
  private var isMotionWithFixedCenterPoint = false

  /**
   * Clamped target size that loadBitmapCache writes for the cache task to render at.
   */
  internal var neededCacheSize = intArrayOf(0, 0)

  /**
   * Last cache size requested. A zero in either slot means no request yet and forces the next
   * loadBitmapCache to issue one. refreshTexture, glSetup and onRebound reset it for that reason.
   */
  private var lastRequestedCacheSize = intArrayOf(0, 0)

  /**
   * Set by setImageRect before init so the image size is obtained again for the new
   * transformation.
   */
  internal var imageDataIsInvalid = true

  // Recreated whenever the image data was invalidated
  private val imageSize: ImageSize by SingletonReference(ImageSizeSourceProvider(this), ImageSizeInvalidCheck(this))

  /**
   * Gates refreshTexture and glSetup until init has applied text and position at least once.
   */
  private var isInitialInfoLoaded = false

  /**
   * Set by refreshTexture in place of starting a second load while isCacheLoading is true. It is
   * volatile because main and worker threads both touch these flags.
   */
  @Volatile
  var wantRefresh = false

  /**
   * Raised when a cache load starts. Cleared when loadBitmapCache finds nothing to load, by
   * glSetup and by onRebound.
   */
  @Volatile
  var isCacheLoading = false

  /**
   * Padding in drawer units, one fifth of a line. For example, a lineHeight of 500 gives a padding
   * of 100 before scaling to the sprite.
   */
  private val textPadding: Float
    get() = textDrawer.lineHeight / 5f

  /**
   * Layout happens at a reference sprite height of 1000, so callers multiply by sourceHeight /
   * 1000 (preScale) to convert to image units.
   */
  internal val textDrawer = TextInBoundsDrawer()

  /**
   * True only when ALLOW_SYSTEM_EMOJI is set and the current text contains emoji. It selects the
   * extra bitmap pass in drawText.
   */
  private var renderEmoji = false
  private val backgroundPaint = Paint()

  private val boundingBoxUIElement = AdjustableBoundingBoxUIElement()

  /**
   * The companion snap values are passed in at construction, so reassigning those fields later
   * does not affect layers that already exist.
   */
  private val snappingHelper: SnappingHelper =
    SnappingHelper(SNAP_RANGE_IN_DP, SNAP_PADDING_LEFT, SNAP_PADDING_TOP, SNAP_PADDING_RIGHT,
      SNAP_PADDING_BOTTOM, SNAP_TO_HORIZONTAL_CENTER, SNAP_TO_VERTICAL_CENTER, SORTED_ROTATION_SNAP_POINTS)

  internal val glTexture by SetupInit(GlCanvasTextureFactory)
  private val glLayerRect by SetupInit(GlLayerRectFactory)
  private val glProgramSticker by SetupInit(GlProgramStickerDrawFactory)

  /**
   * Held by onDrawLayer while drawing into glTexture, so the export path and the cache task never
   * write the texture at the same time.
   */
  internal val loadPictureCacheTaskLock = ReentrantLock()

  override fun onAttachedToUI(stateHandler: StateHandler) {
    super.onAttachedToUI(stateHandler)
    settings.addCallback(this)
  }

  override fun onDetachedFromUI(stateHandler: StateHandler) {
    super.onDetachedFromUI(stateHandler)
    settings.removeCallback(this)
  }

  /**
   * Read through settings on each access, so it always reflects the current stickerConfig.
   */
  private val config: TextStickerConfig
    get() = settings.stickerConfig

  /**
   * Updates the image to screen transformation and reinitializes the text.
   **/
  @MainThread
  override fun setImageRect(rect: Rect) {
    // The rect argument is not used. The world transformation is taken from showState, and the
    // image data is marked invalid so imageSize is recomputed before init lays the text out again.
    imageToScreenUITransformation = showState.obtainWorldTransformation()
    imageDataIsInvalid = true
    init()
  }

  @MainThread
  private fun init() {
    val config = settings.stickerConfig
    val text = config.text
    // Typeface and alignment go on the paint before setText so the layout is measured with them.
    val textPaint = textDrawer.paint
    textPaint.typeface = config.typeface
    textPaint.textAlign = config.align


    textDrawer.setText(text, false, textPaint)
    renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(text)

    // An existing position is kept, and only the drawer width is derived from its width-to-height
    // ratio. Otherwise a default placement is computed.
    if (settings.hasInitialPosition()) {
      updateDrawerWidth()
    } else {
      setInitialPosition()
    }
    // Pushed after every layout change so workerSafe readers see the same layout as the main
    // thread.
    textDrawer.pushStateToWorker()
    // On the first init this returns early because isInitialInfoLoaded is still false. The first
    // cache load then comes from afterGlSetupDone.
    refreshTexture()

    isInitialInfoLoaded = true
    render()
  }

  /**
   * Override to set a custom initial position.
   */
  @MainThread
  protected open fun setInitialPosition() {
    // Places the sticker in the center of the visible region, 0.75 of its short side wide and 0.05
    // high. For a 1000×800 region, that is width 600 and height 40. setFitSize then replaces the
    // width with one fitted to the text.
    val pool = RecyclerMark.obtain()

    val vector = obtainSpriteVector(null).setRecycler(pool)
    val visibleImageArea = showState.obtainVisibleImageRegion().setRecycler(pool)
    val posX: Float = visibleImageArea.centerX()
    val posY: Float = visibleImageArea.centerY()
    val width: Float = min(visibleImageArea.width, visibleImageArea.height) * 0.75f
    val height: Float = min(visibleImageArea.width, visibleImageArea.height) * 0.05f
    val rotation = 0f
    vector.setDestination(posX, posY, width, height, rotation)

    settings.setPosition(vector.relativeSourcePositionX,
      vector.relativeSourcePositionY,
      vector.sourceRotation,
      vector.relativeSourceHeightShortSide,
      vector.relativeSourceWidthShortSide
    )

    // Matches the sticker's flip to the image's current flip before the width is fitted.
    onFlipImage(transformSettings)
    setFitSize()

    pool.recycle()
  }

  /**
   * Call this method on Transformer flip image
   */
  fun onFlipImage(transformSettings: TransformSettings) {
    // Toggles only when the two differ, so calling it repeatedly leaves the state unchanged.
    if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
      settings.flipHorizontal()
    }
  }

  @MainThread
  fun updateDrawerWidth() {
    // Converts the sprite aspect ratio into drawer units. A sourceWidth of 300 and a sourceHeight
    // of 60 give a layout width of 300 × 1000 / 60 = 5000.
    val vector = obtainSpriteVector(imageToScreenUITransformation)
    val newWidth = (vector.sourceWidth * 1000f / vector.sourceHeight).roundToInt()
    textDrawer.setWidth(newWidth)
    vector.recycle()
  }

  @MainThread
  protected fun setFitSize() {
    // Fits the layout to the text, capped at the visible region width, and stores the result as a
    // relative width. With sourceHeight 60, preScale is 0.06. A 1200-wide region allows 20000
    // drawer units, and a fitted 4000 becomes a radius of 240.
    val vector = obtainSpriteVector(imageToScreenUITransformation)
    // Brought up to date before use, so the relative value read at the end uses the current image
    // size and transformation.
    formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
    val visibleImageRegion = showState.obtainVisibleImageRegion()
    val preScale = vector.sourceHeight / 1000f
    formatPos.sourceRadius = textDrawer.resetBoundsToFitSize(
      (visibleImageRegion.width / preScale).roundToInt()) * preScale

    visibleImageRegion.recycle()

    settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
    vector.recycle()
  }

  @MainThread
  open fun refreshTexture(sync: Boolean = false) {
    if (!isInitialInfoLoaded) return
    if (isCacheLoading && !sync) {
      wantRefresh = true
    } else {
      isCacheLoading = true
      // Zeroing the last request guarantees that loadBitmapCache issues a new cache load.
      lastRequestedCacheSize[0] = 0
      lastRequestedCacheSize[1] = 0

      val textPaint = textDrawer.paint
      // Changes are found by comparing the drawer's current paint and text with the config.
      // Alignment is applied unconditionally because it is not part of that check.
      val hasChangedFont = textPaint.typeface != config.typeface
      val hasChangedText = textDrawer.text != config.text
      if (hasChangedText) {
        renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(config.text)
      }
      textPaint.textAlign = config.align

      if (!hasChangedFont && !hasChangedText) {

        // A negative stickerWidth means no width has been chosen yet, so it is fitted to the text.
        if (settings.stickerWidth < 0) {
          setFitSize()
        } else {
          updateDrawerWidth()
        }

      } else {
        textPaint.typeface = config.typeface

        // A new font or text invalidates the layout. With auto fit on, the box width follows the
        // new text, and otherwise the stored width is kept.
        textDrawer.invalidate(BOUNDING_BOX_WIDTH_AUTO_FIT)
        textDrawer.setText(config.text, BOUNDING_BOX_WIDTH_AUTO_FIT)

        if (BOUNDING_BOX_WIDTH_AUTO_FIT) {
          setFitSize()
        } else {
          updateDrawerWidth()
        }
      }
      textDrawer.pushStateToWorker()

      loadBitmapCache(sync)
      render()
    }
  }

  @MainThread
  open fun loadBitmapCache(sync: Boolean = false) {
    // sync bypasses the setup check. A headless renderer never uses the cache, because onDrawLayer
    // always takes its direct drawing path there.
    if (sync || isSetupDone()) {
      if (isHeadlessRenderer()) {
        isCacheLoading = false
        return
      }

      // The destination rect under the UI transformation gives the pixel size the cache should
      // have on screen.
      val size = obtainSpriteDestinationRect(imageToScreenUITransformation)
      loadBitmapCache(size.width.roundToInt(), size.height.roundToInt(), sync)
      size.recycle()
    } else {
      // Nothing to load, reset the loading flag
      isCacheLoading = false
    }
  }

  // Draws the text into the cache texture on a worker thread
  private val loadPictureCacheTask: ThreadUtils.ReplaceThreadRunnable =
    TextGlLayerReplaceCacheRunnable(renderTaskID, this)

  val afterTextureUpdated: ThreadUtils.MainThreadRunnable = TextGlLayerRenderRunnable(this)

  /**
   * Invoked by onDrawLayer in preview mode after each frame drawn from the cache.
   */
  private val requestCacheReloading: ThreadUtils.MainThreadRunnable = TextGlLayerLoadBitmapCacheRunnable(this)

  @SuppressLint("WrongThread")
  @MainThread
  open fun loadBitmapCache(width: Int, height: Int, sync: Boolean = false) {
    if ((sync || isSetupDone()) && !isHeadlessRenderer()) {
      // Both sides are clamped to the range 128 to 2048. For example, a width of 3000 becomes 2048
      // and a width of 50 becomes 128.
      val targetWidth = clamp(width, CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)
      val targetHeight = clamp(height, CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)

      // A reload happens only on the first request or when a side moves more than 128 pixels from
      // the last request. With a last width of 512, a new width of 600 is skipped and 700 reloads.
      val needs = lastRequestedCacheSize[0] == 0 || lastRequestedCacheSize[1] == 0
      val change = (CACHE_THRESHOLD < abs(width - lastRequestedCacheSize[0]) ||
          CACHE_THRESHOLD < abs(height - lastRequestedCacheSize[1]))
      if (needs || change) {
        lastRequestedCacheSize[0] = targetWidth
        lastRequestedCacheSize[1] = targetHeight
        neededCacheSize[0] = targetWidth
        neededCacheSize[1] = targetHeight

        // sync runs the task on the calling thread. The plain invoke is the asynchronous path.
        if (sync) {
          loadPictureCacheTask.run()
        } else {
          loadPictureCacheTask()
        }
      } else {
        // Clears the flag so the next refreshTexture is not turned into a deferred wantRefresh.
        isCacheLoading = false
      }
    }
  }

  private val loadExternalFont: ThreadUtils.SequencedThreadRunnable =
    TextGlLayerLoadFontRunnable("FontLoader_" + System.identityHashCode(this), this)

  /**
   * Kotlin runs initializers in declaration order, so this block has to stay below
   * loadExternalFont; above it, the runnable would still be null.
   */
  init {
    setWillDrawUi(true)
    loadExternalFont()
  }

  /**
   * Bitmap filtering smooths the quarter-size emoji bitmap when drawText scales it back up.
   */
  private val emojiImagePaint = Paint().apply {
    isFilterBitmap = true
  }

  @AnyThread
  override fun isRelativeToCrop() = false

  @WorkerThread
  override fun glSetup(): Boolean {
    // Fails until init has run. On success it resets the cache bookkeeping so the new GL setup
    // starts with a fresh cache request.
    if (!isInitialInfoLoaded) {
      return false
    }

    isCacheLoading = false
    lastRequestedCacheSize[0] = 0
    lastRequestedCacheSize[1] = 0
    return true
  }


  @WorkerThread
  override fun afterGlSetupDone() {
    // Blocks the worker until a synchronous refresh on the main thread has passed the loading and
    // setup checks.
    ThreadUtils.syncWithMainThread { refreshTexture(true) }
  }

  /**
   * Returns a vector describing position, size and rotation of the sprite under the given
   * transformation. The caller has to recycle it.
   */
  open fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
    val vector = TransformedVector.obtain()
    vector.updateTransformation(transformation, imageSize.width, imageSize.height)
    vector.setRelativeSource(settings.stickerX, settings.stickerY,
      settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)
    return vector
  }

  private fun obtainRealBounds(): MultiRect {
    // The UI thread reads the live layout. Other threads read the workerSafe copy pushed by
    // pushStateToWorker, so they never see a half-changed layout.
    return if (ThreadUtils.thisIsUiThread()) {
      textDrawer.getRealBounds(MultiRect.obtain())
    } else {
      textDrawer.workerSafe.getRealBounds(MultiRect.obtain())
    }
  }

  /**
   * Returns the text bounds centered around 0/0, with padding, scaled to the sprite height.
   * The caller has to recycle it.
   */
  @AnyThread
  open fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
    // Bounds are centered on 0/0 by shifting half their right and bottom, padded, and then scaled
    // from drawer units by sourceHeight / 1000. For example, 0..4000 × 0..1000 becomes -2000..2000
    // × -500..500 before padding.
    val vector = obtainSpriteVector(transformation)
    val preScale = vector.sourceHeight / 1000f

    val rect = obtainRealBounds()
    rect.offset(-rect.right / 2, -rect.bottom / 2)
    rect.addMargin(textPadding)
    rect.scaleSize(preScale)

    vector.recycle()
    return rect
  }

  /**
   * Returns the bounds of the sprite in screen space, optionally rotated.
   * The caller has to recycle it.
   *
   * @param withRotation - apply the sprite rotation
   */
  @AnyThread
  open fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
    val vector = obtainSpriteVector(imageToScreenUITransformation)
    val rect = obtainRealBounds()

    // Screen height is used here instead of image height, so the result is in screen pixels.
    val preScale = vector.destinationHeight / 1000f

    rect.offset(-rect.right / 2, -rect.bottom / 2)
    rect.addMargin(textPadding)
    rect.scaleSize(preScale)

    // Recenters after padding and scaling, so the flip and rotation below pivot on the sprite
    // center.
    rect.offset(-rect.centerX(), -rect.centerY())

    val gr = Transformation.obtain()
    gr.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
    if (settings.isHorizontalFlipped) {
      gr.postScale(-1f, 1f, vector.destinationPositionX, vector.destinationPositionY)
    }

    if (withRotation) {
      gr.postRotate(vector.destinationRotation, vector.destinationPositionX,
        vector.destinationPositionY)
    }
    gr.mapRect(rect)
    gr.recycle()
    vector.recycle()
    return rect
  }

  /**
   * Returns the transformation of the sprite in image space.
   * The caller has to recycle it.
   */
  @AnyThread
  open fun obtainSpriteMatrix(): Transformation {
    val vector = obtainSpriteVector(null)
    val gr = Transformation.obtain()
    // Order matters: translate to the sprite position, mirror about it if flipped, then rotate
    // about it. This maps the centered rect from obtainSpriteDestinationRect into image space.
    gr.postTranslate(vector.sourcePositionX, vector.sourcePositionY)
    if (settings.isHorizontalFlipped) {
      gr.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
    }
    gr.postRotate(vector.sourceRotation, vector.sourcePositionX,
      vector.sourcePositionY)
    vector.recycle()
    return gr
  }

  /**
   * Clears cache bookkeeping so the next load is issued from scratch, then asks for a redraw.
   */
  override fun onRebound() {
    super.onRebound()
    isCacheLoading = false
    lastRequestedCacheSize[0] = 0
    lastRequestedCacheSize[1] = 0
    render()
  }

  /**
   * Draws the text layer into the requested chunk.
   */
  @WorkerThread
  override fun onDrawLayer(requested: Requested) {
    val pool = RecyclerMark.obtain()
    // A headless renderer never counts as preview, so it always draws text at full resolution.
    val renderInPreviewMode = requested.isPreviewMode && !isHeadlessRenderer()
    val region = requested.region

    val rect = obtainSpriteDestinationRect(requested.transformation).setRecycler(pool)

    // In preview nothing is drawn until a cache texture exists. Export always draws.
    if (isInitialTextureRendered || !renderInPreviewMode) {

      val fitRect = transformSettings.obtainFitRect(requested.transformation).setRecycler(pool)

      val spriteMatrix = obtainSpriteMatrix().setRecycler(pool)
      spriteMatrix.postConcat(requested.transformation)

      if (renderInPreviewMode) {
        // Preview draws a quad shaped like the sprite and sampling the cached texture, then
        // requests a reload so the cache tracks the current size.
        glLayerRect.setShape(rect, spriteMatrix, region)
        glLayerRect.setBackgroundTexture(rect, spriteMatrix, fitRect)

        requestCacheReloading()
      } else {
        // Export path: the text is drawn directly into a texture the size of the requested region,
        // and the quad covers that region.
        val safe = textDrawer.workerSafe.update()

        glLayerRect.setShape(region, null, region)
        glLayerRect.setBackgroundTexture(region, null, fitRect)

        // Default corners of a unit quad, overwritten by getEdges below.
        val oldCords = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
        val newCords = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

        val transformation = Transformation.obtainIn(pool)

        val originalBounds = safe.obtainRealRectWithBounds().setRecycler(pool)
        // Moved to 0/0 because drawText translates by the negative left and top, so the drawn
        // content starts at the origin.
        originalBounds.offset(-originalBounds.left, -originalBounds.top)

        originalBounds.getEdges(oldCords)
        rect.getEdges(newCords)

        // Maps drawer-space corners onto the sprite rect, then applies the sprite matrix to reach
        // the requested space. Subtracting the region origin turns the result into texture pixels.
        transformation.setToCordsMapping(oldCords, newCords)
        transformation.postConcat(spriteMatrix)
        transformation.postTranslate(-region.left, -region.top)

        // Regions of at most 1×1 skip the drawing step.
        if (region.width > 1 || region.height > 1) {
          // The cache task's lock keeps it from drawing into the shared texture at the same time.
          val didDraw = loadPictureCacheTaskLock.withLock {
            glTexture.drawOnIt(region.width.roundToInt(), region.height.roundToInt()) { canvas ->
              canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
              canvas.setMatrix(transformation)
              drawText(canvas, settings.stickerConfig, safe)
            }
          }

          // A failed draw marks the frame incomplete. The pool is recycled here because the method
          // returns early.
          if (!didDraw) {
            flagAsIncomplete()
            pool.recycle()
            return
          }
        }
      }

      // Shader inputs are relative to the region. For a 1000×500 region with a fitRect centered at
      // 500,250 and 800 wide, the inputs are center 0.5/0.5, width 0.8 and aspect 2.
      val scaleCenterX = fitRect.centerX() / region.width
      val scaleCenterY = fitRect.centerY() / region.height

      val lineAspect = region.width / region.height

      val rectWidth = fitRect.width / region.width
      val rectHeight = fitRect.height / region.height

      if (glTexture.updateTexture()) {
        glProgramSticker.setProgramConfig(glTexture.isExternalTexture)

        glLayerRect.enable(glProgramSticker)
        glProgramSticker.setUniformImage(glTexture)
        glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
        glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
        glProgramSticker.setUniformOutsideLineAspect(lineAspect)
        glProgramSticker.setUniformOutsideRangeRect(
          scaleCenterX,
          scaleCenterY,
          rectWidth, rectHeight
        )
        glLayerRect.draw()
        glLayerRect.disable()
      } else {
        // Clearing the flag makes preview skip this layer until a cache texture has been rendered
        // again.
        flagAsIncomplete()
        isInitialTextureRendered = false
      }
    }

    pool.recycle()
  }

  @MainThread
  override fun onWorldTransformationChanged(showState: EditorShowState) {
    super.onWorldTransformationChanged(showState)
  }

  @MainThread
  override fun onDrawUI(canvas: Canvas) {
    super.onDrawUI(canvas)

    // Snapping guides need both the unrotated and the rotated bounds. The bounding box is
    // refreshed from settings right before drawing.
    if (settings.isInEditMode) {
      val pool = RecyclerMark.obtain()
      val bounds = obtainSpriteScreenBounds(false).setRecycler(pool)
      val rotatedBounds = obtainSpriteScreenBounds(true).setRecycler(pool)
      val spriteVector = obtainSpriteVector(imageToScreenUITransformation).setRecycler(pool)
      val visibleImageRegion = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(pool))
      snappingHelper.drawSnappingGuides(canvas, spriteVector, bounds, rotatedBounds, visibleImageRegion)

      pool.recycle()

      updateUIElements()
      boundingBoxUIElement.draw(canvas)
    }
  }

  private fun updateUIElements() {
    // Built the same way as obtainSpriteVector with the UI transformation. The box gets the
    // image-space position and rotation and maps them itself through the world transformation.
    val spriteVector = TransformedVector.obtain().also {
      it.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
      it.setRelativeSource(settings.stickerX, settings.stickerY,
        settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)
    }

    boundingBoxUIElement.setWorldTransformation(imageToScreenUITransformation)
    boundingBoxUIElement.setPos(spriteVector.sourcePositionX,
      spriteVector.sourcePositionY)
    boundingBoxUIElement.setRotation(spriteVector.sourceRotation)

    val absBounds = obtainSpriteDestinationRect(imageToScreenUITransformation)
    boundingBoxUIElement.setSize(absBounds.width(), absBounds.height())
    absBounds.recycle()
    spriteVector.recycle()
  }

  @MainThread
  override fun onMotionEvent(event: TransformedMotionEvent) {
    // Nothing happens outside edit mode. At a checkpoint the start state and gesture mode are
    // captured, and every later event rebuilds the state from that start plus the accumulated
    // difference.
    val pool = RecyclerMark.obtain()
    val absImageReg: MultiRect
    if (settings.isInEditMode) {
      updateUIElements()
      startPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
      formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
      startAdjustWidth.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
      val absBounds = obtainSpriteScreenBounds().setRecycler(pool)

      absImageReg = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(pool))
      if (event.isCheckpoint) {
        startPos.setRelativeSource(settings.stickerX, settings.stickerY,
          settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)
        val element = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
        // The adjust handle starts a width drag pivoting on the center. An EdgeUIElement starts a
        // centered scale or rotation, and anything else is a free move.
        if (element != null && element.id == AdjustableBoundingBoxUIElement.ELEMENT_ADJUST) {
          isMotionToAdjustBoundingBox = true
          isMotionWithFixedCenterPoint = true
          val v = boundingBoxUIElement.obtainLocalToWorldTransformedVector()
          v.setSource(element.worldX, element.worldY)
          startAdjustWidth.setDestination(v.destinationPositionX, v.destinationPositionY)
          v.recycle()
          startAdjustWidth.relativeSourceRadiusShortSide = settings.stickerWidth
        } else {
          isMotionToAdjustBoundingBox = false
          isMotionWithFixedCenterPoint = element is EdgeUIElement
        }
        if (isMotionWithFixedCenterPoint) {
          startFixedCenterPointX = startPos.destinationPositionX
          startFixedCenterPointY = startPos.destinationPositionY
          event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
        }
        val diff = event.screenEvent.obtainTransformDifference().setRecycler(pool)
        val distance = diff.distance
        // The start position is mapped into the snap system so that mapping back on later events
        // yields the snapped result.
        startPos.setDestination(snappingHelper.mapXToSnapSystem(startPos.destinationPositionX,
          absImageReg, absBounds), snappingHelper.mapYToSnapSystem(startPos.destinationPositionY,
          absImageReg, absBounds), rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance))
        snappingHelper.reset()
      } else if (event.isRelease) {
        snappingHelper.reset()
      } else {
        if (isMotionWithFixedCenterPoint) {
          event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
        }
        if (isMotionToAdjustBoundingBox) {
          val diff = event.screenEvent.obtainTransformDifference()
          // The center stays fixed, so the width grows by twice the handle's orthogonal movement.
          // A start of 300 plus 20 gives 340. The minimum is one line at screen scale: a
          // lineHeight of 1200 at height 50 gives 60.
          val width = startAdjustWidth.destinationRadius + 2 * diff.orthogonalDistanceTo(
            startAdjustWidth.destinationPositionX, startAdjustWidth.destinationPositionY)
          val minWidth = textDrawer.lineHeight * startPos.destinationHeight / 1000f
          formatPos.destinationRadius = width.butMin(minWidth)
          // A width drag writes only stickerWidth. Position and rotation stay untouched.
          settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
          diff.recycle()
          updateDrawerWidth()
        } else {
          formatPos.setDestination(startPos.destinationPositionX, startPos.destinationPositionY,
            startPos.destinationWidth, startPos.destinationHeight, startPos.destinationRotation)
          val diff = event.screenEvent.obtainTransformDifference().setRecycler(pool)
          formatPos.setDestinationPositionOffset(diff.xDiff, diff.yDiff)
          formatPos.destinationWidth *= diff.scale
          formatPos.destinationHeight *= diff.scale
          // Rotation snapping applies to multi-touch or pivoted gestures, as signalled by the last
          // argument.
          formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
            formatPos.destinationRotation + diff.angleDiff,
            diff.distance,
            event.pointerCount > 1 || isMotionWithFixedCenterPoint)

          val newX = snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, absImageReg, absBounds)
          val newY = snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, absImageReg, absBounds)

          formatPos.setDestinationPosition(newX, newY)
          // The result is clamped so the sprite center never leaves the visible image region.
          val clampedPosX: Float = MathUtils.clamp(formatPos.destinationPositionX, absImageReg.left, absImageReg.right)
          val clampedPosY: Float = MathUtils.clamp(formatPos.destinationPositionY, absImageReg.top, absImageReg.bottom)
          formatPos.setDestinationPosition(clampedPosX, clampedPosY)
          settings.setPosition(
            formatPos.relativeSourcePositionX,
            formatPos.relativeSourcePositionY,
            formatPos.sourceRotation,
            formatPos.relativeSourceHeightShortSide,
            formatPos.relativeSourceWidthShortSide
          )

          // Moves the start by the snap offset so the next event continues from the snapped
          // position.
          if (snappingHelper.hasOffset()) {
            startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
          }
        }
      }
      render()
    }
    pool.recycle()
  }

  @Deprecated("Use doRespondOnClick instead.", replaceWith = ReplaceWith("doRespondOnClick"))
  @MainThread
  override fun isInBitmap(event: TransformedMotionEvent): Boolean {
    return doRespondOnClick(event)
  }

  @MainThread
  override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
    // The hit area is the sprite rect widened by 10 times uiDensity before the sprite-to-screen
    // matrix is applied, so it rotates and flips with the sticker.
    val pool = RecyclerMark.obtain()
    val rect = obtainSpriteDestinationRect(imageToScreenUITransformation)
    rect.addMargin(uiDensity * 10)
    rect.setRecycler(pool)

    val spriteMatrix = obtainSpriteMatrix()
    spriteMatrix.postConcat(imageToScreenUITransformation)
    spriteMatrix.setRecycler(pool)
    val didHit = event.isPositionHitting(0, rect, spriteMatrix)

    pool.recycle()
    return didHit
  }

  /**
   * Provides Paint object for rendering emoji images.
   */
  fun getEmojiImagePaint(): Paint {
    return emojiImagePaint
  }


  /**
   * Synchronized on the layer, because the cache task and the export path both change
   * backgroundPaint and the workerSafe paint here.
   */
  @WorkerThread
  @Synchronized
  open fun drawText(
    canvas: Canvas, config: TextStickerConfig,
    workerSafe: TextInBoundsDrawer.WorkerSafe) {
    val textPaint = workerSafe.paint

    backgroundPaint.color = config.backgroundColor
    val imageReg = workerSafe.obtainRealRectWithBounds()
    canvas.run {
      save()
      try {
        // Moves the padded bounds to the canvas origin and fills them with the background color.
        translate(-imageReg.left, -imageReg.top)
        drawRect(imageReg, backgroundPaint)

        if (renderEmoji) {
          // Emoji go into a quarter-size bitmap. A 4000×1000 region gives 1000×250. The first pass
          // draws with the flag set. The second, with DST_OUT and a stroke of 8, removes
          // everything it covers, so the text outlines are cut from the bitmap.
          val scale = 4
          val bitmap = Bitmap.createBitmap(
            (imageReg.width / scale).roundToInt(),
            (imageReg.height / scale).roundToInt(),
            Bitmap.Config.ARGB_8888)
          val canvasEmoji = Canvas(bitmap)
          canvasEmoji.save()
          canvasEmoji.scale(1f / scale, 1f / scale)
          canvasEmoji.translate(-imageReg.left, -imageReg.top)

          textPaint.color = Color.WHITE
          workerSafe.draw(canvasEmoji, true)
          textPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
          textPaint.style = Paint.Style.FILL_AND_STROKE
          textPaint.strokeWidth = (2f * scale)
          workerSafe.draw(canvasEmoji, false)
          // Style and xfermode are reset so the final text pass below draws normally.
          textPaint.style = Paint.Style.FILL

          textPaint.xfermode = null
          canvasEmoji.restore()

          // The filtered bitmap is scaled back up over the same region, and the regular text is
          // drawn on top of it.
          drawBitmap(bitmap, null, imageReg, emojiImagePaint)
        }
        imageReg.recycle()

        textPaint.color = config.color
        workerSafe.draw(canvas, false)
      } finally {
        // Restoring in finally keeps the canvas save and restore balanced even if drawing throws.
        restore()
      }
    }

  }

  /**
   * Events are ignored until setup is done. Config, revert and bounding-box changes need a new
   * layout and cache, while the others only redraw.
   */
  override fun onStateChangeEvent(event: String) {
    if (isSetupDone()) {
      when (event) {
        "TextLayerSettings.EDIT_MODE", "TextLayerSettings.POSITION" -> render()
        "TextLayerSettings.COLOR_FILTER" -> render()
        "TextLayerSettings.CONFIG",
        "TextLayerSettings.STATE_REVERTED",
        "TextLayerSettings.BOUNDING_BOX" -> refreshTexture()
        "TextLayerSettings.PLACEMENT_INVALID" -> render()
      }
    }
  }

  /**
   * Mutable global settings for every instance. The emoji and auto-fit flags are read at each
   * refresh, while the snap values are read only when a layer is constructed.
   */
  companion object {
    /**
     * Allows system emoji to be rendered into the text.
     */
    @Deprecated("It is highly recommended not to use this option because emoji are device specific, pixelated, and have a long render time.")
    @JvmField
    var ALLOW_SYSTEM_EMOJI = false

    /**
     * Auto fit the bounding box width while typing
     * If set on false the bounding box is not changed by typing.
     */
    @JvmField
    var BOUNDING_BOX_WIDTH_AUTO_FIT = true

    /**
     * Color drawn outside of the crop area.
     */
    @JvmField
    var OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255f, 24f / 255f, 24f / 255f, 1f)

    /**
     * Snap distance passed to SnappingHelper, in density-independent pixels.
     */
    @JvmField
    var SNAP_RANGE_IN_DP = 10f

    @JvmField
    var SNAP_PADDING_TOP = 0.05f

    @JvmField
    var SNAP_PADDING_LEFT = 0.05f

    @JvmField
    var SNAP_PADDING_RIGHT = 0.05f

    @JvmField
    var SNAP_PADDING_BOTTOM = 0.05f

    @JvmField
    var SNAP_TO_VERTICAL_CENTER = true

    @JvmField
    var SNAP_TO_HORIZONTAL_CENTER = true

    /**
     * Sorted rotation snap points in degrees.
     */
    @JvmField
    var SORTED_ROTATION_SNAP_POINTS_90: FloatArray = floatArrayOf(0.0f, 90.0f, 180.0f, 270.0f, 360.0f)
    @JvmField
    var SORTED_ROTATION_SNAP_POINTS_45: FloatArray = floatArrayOf(0.0f, 45.0f, 90.0f, 135.0f, 180.0f, 225.0f, 270.0f, 315.0f, 360.0f)
    /**
     * The 45-degree set is the default. The array reference is handed to each SnappingHelper at
     * construction.
     */
    @JvmField
    var SORTED_ROTATION_SNAP_POINTS: FloatArray = SORTED_ROTATION_SNAP_POINTS_45

    /**
     * The max size for the internal cached bitmap.
     */
    internal const val MAXIMUM_TEXTURE_SIZE = 2048

    /**
     * The minimal change until a new bitmap reload is triggered
     */
    private const val CACHE_THRESHOLD = 128
  }


}
