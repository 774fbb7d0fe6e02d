/*
 * Robolectric tests for the settings event plumbing. They check that ImglyEventDispatcher finds
 * and runs the $EventCall classes of TextLayerSettings, how an $EventCall class walks an event set
 * under its read lock, and that TextLayerSettings fires events only on real changes. A Recorder
 * listener logs each event name it receives, and each test compares that log with an expected
 * list.
 */
package ly.img.android.events

import android.graphics.ColorMatrix
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.EventSet
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings events: the $EventCall classes, their dispatcher and TextLayerSettings firing them. */
@RunWith(RobolectricTestRunner::class)
class EventCallTest {
  /**
   * The ten names the first test dispatches, each prefixed with its class name.
   */
  private val names = listOf("BOUNDING_BOX", "COLOR_FILTER", "CONFIG", "EDIT_MODE", "FLIP_HORIZONTAL", "FLIP_VERTICAL",
    "PLACEMENT_INVALID", "POSITION", "STATE_REVERTED", "TEXT_SIZE").map { "TextLayerSettings.$it" }

  private class Recorder : EventListenerInterface {
    val events = mutableListOf<String>()
    override fun onStateChangeEvent(event: String) {
      events += event
    }
  }

  @Test
  fun deliversEachItemThroughEveryEntry() {
    val first = Recorder()
    val second = Recorder()
    val set = EventSet().apply { add(first); add(second) }
    // Each name is resolved through the dispatcher, which loads its $EventCall class on first use.
    // On the Robolectric main thread the calls run at once, so both listeners log the names in
    // order.
    for (name in names) ImglyEventDispatcher.dispatch(name, set, false)
    assertEquals(names, first.events)
    assertEquals(names, second.events)

    // After dispatch the POSITION entry is in the map; call and callOnWorkerThread are each
    // expected to have delivered once by the assert.
    val call = ImglyEventDispatcher.eventInterfaces["TextLayerSettings.POSITION"]!!
    call.call(set, false)
    call.callOnWorkerThread(set, true)
    assertEquals(List(2) { "TextLayerSettings.POSITION" }, first.events.drop(names.size))
  }

  @Test
  fun stopsAtTheFirstNullAndSkipsWhenTheReadLockIsRefused() {
    val recorder = Recorder()
    var unlocks = 0
    // A hand-made set whose items are recorder, null, recorder. Each per-event method logs a fixed
    // label, so the log shows which path ran, not which item was reached.
    fun set(locked: Boolean) = object : EventSetInterface, `$EventCall_TextLayerSettings_CONFIG`.Synchrony<Any>,
      `$EventCall_TextLayerSettings_CONFIG`.MainThread<Any>, `$EventCall_TextLayerSettings_CONFIG`.WorkerThread<Any> {
      val items = arrayOf(recorder, null, recorder)
      override fun readLock() = locked
      override fun readUnlock() { unlocks++ }
      override fun get(index: Int) = items.getOrNull(index)
      override fun `$callEvent_TextLayerSettings_CONFIG`(item: Any, revert: Boolean) = recorder.onStateChangeEvent("sync")
      override fun `$callEvent_TextLayerSettings_CONFIG_MAIN_TREAD`(item: Any, revert: Boolean) = recorder.onStateChangeEvent("main")
      override fun `$callEvent_TextLayerSettings_CONFIG_WORKER_THREAD`(item: Any, revert: Boolean) = recorder.onStateChangeEvent("worker")
    }
    val call = `$EventCall_TextLayerSettings_CONFIG`()
    // With the lock granted, each path stops at the null at index 1 after one item and unlocks
    // once; with the lock refused, it calls nothing and does not unlock. The result is three
    // labels and three unlocks.
    for (locked in listOf(true, false)) {
      call.call(set(locked), false)
      call.callInMainThread(set(locked), false)
      call.callOnWorkerThread(set(locked), false)
    }
    assertEquals(listOf("sync", "main", "worker"), recorder.events)
    assertEquals(3, unlocks)
  }

  @Test
  fun settingsFireEachEventOnlyWhenTheValueChanges() {
    val config = TextStickerConfig("Hi", FontAsset(null), Paint.Align.LEFT, 0, 0)
    val settings = TextLayerSettings(config)
    val recorder = Recorder()
    settings.addCallback(recorder)
    // The first pass is expected to yield BOUNDING_BOX, POSITION and EDIT_MODE, with the config
    // and the identity colour matrix adding nothing. The repeat adds no event either.
    repeat(2) {
      settings.stickerConfig = config
      settings.stickerWidth = 0.4f
      settings.setPosition(0.2f, 0.3f, 10f, 0.05f, 0.4f)
      settings.isInEditMode = true
      settings.colorMatrix = ColorMatrix()
    }
    // Changing only the fourth argument yields POSITION and TEXT_SIZE.
    settings.setPosition(0.2f, 0.3f, 10f, 0.08f, 0.4f)
    settings.colorMatrix = ColorMatrix().apply { setSaturation(0f) }
    settings.flipVertical()
    assertEquals(listOf("BOUNDING_BOX", "POSITION", "EDIT_MODE", "POSITION", "TEXT_SIZE", "COLOR_FILTER", "FLIP_VERTICAL")
      .map { "TextLayerSettings.$it" }, recorder.events)
    // The vertical flip turned the rotation of 10 into 190.
    assertEquals(190f, settings.stickerRotation, 0f)

    settings.removeCallback(recorder)
    // After removeCallback the horizontal flip reaches no listener, so the log stays at seven.
    settings.flipHorizontal()
    assertEquals(7, recorder.events.size)
  }
}
