package ly.img.android.pesdk.kotlin_extension

/** The larger of this and min. */
fun Float.butMin(min: Float): Float = if (this < min) min else this
