package ly.img.android.pesdk.backend.model.chunk

/** An object that can be handed back to its pool. */
interface Recyclable {
  /**
   * Once recycled, the object may be handed out again, so it must not be used afterwards.
   */
  fun recycle()
}
