package ly.img.android.pesdk.backend.model.config

import android.graphics.Paint
import android.graphics.Typeface

/** A text sticker's content and look. */
class TextStickerConfig(
  val text: String,
  val font: FontAsset,
  val align: Paint.Align,
  val color: Int,
  val backgroundColor: Int
) {
  val typeface: Typeface
    get() = font.typeface

  /** Loads the font now, on the calling thread. */
  fun loadExternalFont() {
    // Touching the lazy typeface loads it now, so later draws don't read the file.
    font.typeface
  }
}
