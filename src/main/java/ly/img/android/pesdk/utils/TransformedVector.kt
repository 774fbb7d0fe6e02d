/*
 * Holds an element's position, size, radius and rotation in image pixels (source) and converts
 * them to relative values and to destination values through a matrix. Relative positions divide by
 * image width and height, while relative sizes and radius divide by the shorter side. Destination
 * positions map through the matrix and its inverse; sizes and rotation use the scale and angle
 * taken from the matrix. updateTransformation sets the matrix and image size these conversions
 * read, so it belongs before the relative or destination accessors.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.Pool
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A position, size, radius and rotation in image space, read as source, relative or destination (through a transformation). */
class TransformedVector(private val recyclable: Boolean = true) : Recyclable {
  private val matrix = Matrix()
  private val inverse = Matrix()
  /**
   * Scratch array shared by mapped() and setDestinationPosition().
   */
  private val point = FloatArray(2)
  private var scale = 1f
  private var angle = 0f
  private var imageWidth = 1
  private var imageHeight = 1
  private val shortSide: Float
    get() = min(imageWidth, imageHeight).toFloat()

  var sourcePositionX = 0f
    private set
  var sourcePositionY = 0f
    private set
  var sourceWidth = 0f
  var sourceHeight = 0f
  var sourceRadius = 0f
  var sourceRotation = 0f

  fun updateTransformation(t: Transformation?, imageWidth: Int, imageHeight: Int) {
    if (t == null) matrix.reset() else matrix.set(t)
    matrix.invert(inverse)
    val v = FloatArray(9)
    matrix.getValues(v)
    // Scale is the length of the mapped x axis and angle is its direction: scaling by 2 and
    // turning 90 degrees gives MSCALE_X 0 and MSKEW_Y 2, so scale 2 and angle 90.
    scale = hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y])
    angle = Math.toDegrees(atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]).toDouble()).toFloat()
    this.imageWidth = imageWidth
    this.imageHeight = imageHeight
  }

  fun setRelativeSource(x: Float, y: Float, width: Float, height: Float, rotation: Float) {
    setSource(x * imageWidth, y * imageHeight)
    // Sizes are relative to the shorter side, so on a 1000x500 image a width of 0.2 gives 100
    // pixels.
    sourceWidth = width * shortSide
    sourceHeight = height * shortSide
    sourceRotation = rotation
  }

  fun setSource(x: Float, y: Float) {
    sourcePositionX = x
    sourcePositionY = y
  }

  val relativeSourcePositionX: Float
    get() = sourcePositionX / imageWidth
  val relativeSourcePositionY: Float
    get() = sourcePositionY / imageHeight
  val relativeSourceWidthShortSide: Float
    get() = sourceWidth / shortSide
  val relativeSourceHeightShortSide: Float
    get() = sourceHeight / shortSide
  var relativeSourceRadiusShortSide: Float
    get() = sourceRadius / shortSide
    set(value) {
      sourceRadius = value * shortSide
    }

  val destinationPositionX: Float
    get() = mapped()[0]
  val destinationPositionY: Float
    get() = mapped()[1]
  var destinationWidth: Float
    get() = sourceWidth * scale
    set(value) {
      sourceWidth = value / scale
    }
  var destinationHeight: Float
    get() = sourceHeight * scale
    set(value) {
      sourceHeight = value / scale
    }
  var destinationRadius: Float
    get() = sourceRadius * scale
    set(value) {
      sourceRadius = value / scale
    }
  var destinationRotation: Float
    get() = sourceRotation + angle
    set(value) {
      // With an angle of 90, a destination rotation of 100 stores 10.
      sourceRotation = value - angle
    }

  /**
   * Defaults are evaluated before the position moves and depend only on size, rotation, scale and
   * angle, so omitted values keep their destination value.
   */
  fun setDestination(
    x: Float, y: Float, width: Float = destinationWidth, height: Float = destinationHeight,
    rotation: Float = destinationRotation
  ) {
    setDestinationPosition(x, y)
    destinationWidth = width
    destinationHeight = height
    destinationRotation = rotation
  }

  fun setDestinationPosition(x: Float, y: Float) {
    point[0] = x
    point[1] = y
    inverse.mapPoints(point)
    setSource(point[0], point[1])
  }

  fun setDestinationPositionOffset(dx: Float, dy: Float) {
    // Each getter remaps the current source before the new position is mapped back.
    setDestinationPosition(destinationPositionX + dx, destinationPositionY + dy)
  }

  private fun mapped(): FloatArray {
    point[0] = sourcePositionX
    point[1] = sourcePositionY
    matrix.mapPoints(point)
    return point
  }

  override fun recycle() {
    // Instances made with recyclable false stay out of the pool.
    if (recyclable) pool.recycle(this)
  }

  companion object {
    private val pool = Pool { TransformedVector(true) }

    @JvmStatic
    fun obtain(): TransformedVector = pool.obtain().apply {
      // Resets a pooled instance to identity, a 1x1 image and zero source values, whatever it held
      // before.
      updateTransformation(null, 1, 1)
      setRelativeSource(0f, 0f, 0f, 0f, 0f)
      sourceRadius = 0f
    }
  }
}
