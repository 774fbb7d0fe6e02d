package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface

/** A font file; its typeface loads at first use (Typeface.DEFAULT without a path). */
class FontAsset(val fontPath: String?) {
  /**
   * The file is read on first access, on that thread. Later reads return the same typeface.
   */
  val typeface: Typeface by lazy { fontPath?.let { Typeface.createFromFile(it) } ?: Typeface.DEFAULT }
}
