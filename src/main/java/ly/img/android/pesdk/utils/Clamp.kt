/*
 * Clamps an Int, both as a function and as an extension calling it.
 */
package ly.img.android.pesdk.utils

/** value limited to min..max. */
fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

/**
 * Keeps the extension apart from clamp on the JVM, where both take three ints.
 */
@JvmName("clampExtension")
fun Int.clamp(min: Int, max: Int): Int = clamp(this, min, max)
