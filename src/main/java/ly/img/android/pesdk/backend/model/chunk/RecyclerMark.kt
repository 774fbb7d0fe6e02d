package ly.img.android.pesdk.backend.model.chunk

/** Collects objects to recycle them all at once. */
class RecyclerMark : Recyclable {
  private val marked = ArrayList<Recyclable>()

  internal fun mark(item: Recyclable) {
    marked.add(item)
  }

  /**
   * Recycles every marked item and then the mark itself; neither may be used afterwards.
   */
  override fun recycle() {
    marked.forEach { it.recycle() }
    marked.clear()
    pool.recycle(this)
  }

  companion object {
    private val pool = Pool { RecyclerMark() }

    @JvmStatic
    fun obtain(): RecyclerMark = pool.obtain()
  }
}

/** Marks this to be recycled with mark and returns it. */
fun <T : Recyclable> T.setRecycler(mark: RecyclerMark): T {
  mark.mark(this)
  return this
}
