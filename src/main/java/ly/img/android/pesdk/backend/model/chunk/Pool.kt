package ly.img.android.pesdk.backend.model.chunk

import java.util.concurrent.ConcurrentLinkedQueue

/** Thread-safe pool: obtain() hands out a recycled item, or a new one from factory. */
internal class Pool<T>(private val factory: () -> T) {
  private val items = ConcurrentLinkedQueue<T>()

  /**
   * There is no size limit. A recycled item comes back as it was left, so callers of obtain()
   * reset it.
   */
  fun obtain(): T = items.poll() ?: factory()

  fun recycle(item: T) {
    items.add(item)
  }
}
