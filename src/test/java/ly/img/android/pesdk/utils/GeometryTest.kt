/*
 * Checks that the object pools hand back recycled instances reset, and MultiRect's sizing about
 * its centre. It covers TransformedVector's conversions between source and destination through a
 * Transformation, and ThreadUtils' replace, sequenced and main thread runnables.
 */
package ly.img.android.pesdk.utils

import android.os.Looper
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pools, MultiRect, TransformedVector and the thread helpers. */
@RunWith(RobolectricTestRunner::class)
class GeometryTest {
  /**
   * True when any of 1000 fresh obtain() calls returns the very same instance as x.
   */
  private fun <T> handsOut(x: T, obtain: () -> T) = List(1000) { obtain() }.any { it === x }

  @Test fun poolsHandOutRecycledObjectsReset() {
    val mark = RecyclerMark.obtain()
    val r = MultiRect.obtainIn(mark).apply { set(1f, 2f, 3f, 4f) }
    val t = Transformation.obtainIn(mark).apply { setRotate(30f) }
    // Recycling the mark sends both objects back to their pools, and they come out empty and as
    // identity.
    mark.recycle()
    assertTrue(handsOut(r) { MultiRect.obtain() })
    assertTrue(r.isEmpty && r.left == 0f)
    assertTrue(handsOut(t) { Transformation.obtain() })
    assertTrue(t.isIdentity)
  }

  @Test fun multiRectSizesAboutCentre() {
    val r = MultiRect().apply { set(0f, 0f, 10f, 20f) }
    // Width 4 about centre x 5 gives 3..7, and height 10 about centre y 10 gives 5..15.
    r.width = 4f
    r.height = 10f
    assertEquals(MultiRect().apply { set(3f, 5f, 7f, 15f) }, r)
    r.addMargin(1f)
    assertEquals(MultiRect().apply { set(2f, 4f, 8f, 16f) }, r)
    // Halving 6x12 about the centre (5, 10) gives 3x6, that is 3.5..6.5 and 7..13.
    r.scaleSize(0.5f)
    assertEquals(MultiRect().apply { set(3.5f, 7f, 6.5f, 13f) }, r)
    // Edge order is left-top, left-bottom, right-top, right-bottom.
    assertArrayEquals(floatArrayOf(3.5f, 7f, 3.5f, 13f, 6.5f, 7f, 6.5f, 13f), r.getEdges(FloatArray(8)), 0f)
  }

  @Test fun transformedVectorConverts() {
    val v = TransformedVector(false)
    val t = Transformation().apply { setScale(0.5f, 0.5f) }
    v.updateTransformation(t, 1000, 800)
    // x = 0.5 * 1000 = 500, while width and height are relative to the short side 800: 480 and 40.
    // The 0.5 scale halves them on screen.
    v.setRelativeSource(0.5f, 0.5f, 0.6f, 0.05f, 0f)
    assertArrayEquals(floatArrayOf(500f, 480f, 40f, 250f, 240f),
      floatArrayOf(v.sourcePositionX, v.sourceWidth, v.sourceHeight, v.destinationPositionX, v.destinationWidth), 0.01f)
    v.destinationRadius = 100f
    // A radius of 100 on screen is 200 in the source, and 200 / 800 = 0.25.
    assertEquals(200f, v.sourceRadius, 0.01f)
    assertEquals(0.25f, v.relativeSourceRadiusShortSide, 1e-5f)
    t.postRotate(30f)
    v.updateTransformation(t, 1000, 800)
    v.sourceRotation = 10f
    assertEquals(40f, v.destinationRotation, 0.01f)
    v.setDestinationPosition(100f, 0f)
    // The inverse rotation by 30° turns (100, 0) into (86.6, -50), and undoing the 0.5 scale gives
    // (173.2, -100).
    assertEquals(173.205f, v.sourcePositionX, 0.01f)
    assertEquals(-100f, v.sourcePositionY, 0.01f)
  }

  @Test fun replaceRunnableQueuesNoSecondWaitingRun() {
    val runs = AtomicInteger()
    val started = CountDownLatch(1)
    val gate = CountDownLatch(1)
    val r = object : ThreadUtils.ReplaceThreadRunnable("t") {
      override fun run() {
        runs.incrementAndGet()
        started.countDown()
        gate.await()
      }
    }
    r()
    assertTrue(started.await(5, TimeUnit.SECONDS))
    // While the first run is blocked on the gate, 1000 calls must not each queue a run, so the
    // total stays between 2 and 99.
    repeat(1000) { r() }
    gate.countDown()
    // Waits up to about 5 s for the second run to start.
    repeat(500) { if (runs.get() < 2) Thread.sleep(10) }
    assertTrue("${runs.get()} runs", runs.get() in 2..99)
  }

  @Test fun sequencedRunsKeepOrderAndNeverOverlap() {
    val order = Collections.synchronizedList(ArrayList<Int>())
    val active = AtomicInteger()
    val overlap = AtomicInteger()
    val done = CountDownLatch(20)
    for (i in 0 until 20) object : ThreadUtils.SequencedThreadRunnable("g") {
      override fun run() {
        // The active counter records any moment when two runs of group "g" execute together.
        if (active.incrementAndGet() > 1) overlap.incrementAndGet()
        Thread.sleep(2)
        order.add(i)
        active.decrementAndGet()
        done.countDown()
      }
    }()
    assertTrue(done.await(5, TimeUnit.SECONDS))
    assertEquals((0 until 20).toList(), order)
    assertEquals(0, overlap.get())
  }

  @Test fun mainThreadRunnablePostsFromWorker() {
    val ranOnMain = mutableListOf<Boolean>()
    val r = object : ThreadUtils.MainThreadRunnable() {
      override fun run() { ranOnMain += ThreadUtils.thisIsUiThread() }
    }
    // Called from a worker, the run is posted, so nothing happens until the main looper idles.
    Thread { r() }.apply { start(); join() }
    assertEquals(emptyList<Boolean>(), ranOnMain)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(true), ranOnMain)
    // Called on the main thread, it runs at once.
    r()
    assertEquals(listOf(true, true), ranOnMain)
  }
}
