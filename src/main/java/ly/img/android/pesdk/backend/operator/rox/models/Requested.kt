package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** A chunk to draw: its region, the image's transformation into it and whether it is a preview. */
class Requested(val region: MultiRect, val transformation: Transformation, val isPreviewMode: Boolean)
