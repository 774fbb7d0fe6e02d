/*
 * Keeps the listeners of one TextLayerSettings behind a read-write lock. It implements the
 * Synchrony, MainThread and WorkerThread call interfaces of each of its ten events. Every entry
 * point ends in the same cast and onStateChangeEvent call on the calling thread, and rebuilds the
 * event name as "TextLayerSettings." plus its suffix. The revert flag is ignored. Listeners change
 * under the write lock, while readers go through readLock, get and readUnlock.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import ly.img.android.events.*;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/** The listeners of one settings object; answers every entry point of the TextLayerSettings events. */
@SuppressWarnings("rawtypes")
public class EventSet implements EventSetInterface,
  $EventCall_TextLayerSettings_BOUNDING_BOX.Synchrony, $EventCall_TextLayerSettings_BOUNDING_BOX.MainThread, $EventCall_TextLayerSettings_BOUNDING_BOX.WorkerThread,
  $EventCall_TextLayerSettings_COLOR_FILTER.Synchrony, $EventCall_TextLayerSettings_COLOR_FILTER.MainThread, $EventCall_TextLayerSettings_COLOR_FILTER.WorkerThread,
  $EventCall_TextLayerSettings_CONFIG.Synchrony, $EventCall_TextLayerSettings_CONFIG.MainThread, $EventCall_TextLayerSettings_CONFIG.WorkerThread,
  $EventCall_TextLayerSettings_EDIT_MODE.Synchrony, $EventCall_TextLayerSettings_EDIT_MODE.MainThread, $EventCall_TextLayerSettings_EDIT_MODE.WorkerThread,
  $EventCall_TextLayerSettings_FLIP_HORIZONTAL.Synchrony, $EventCall_TextLayerSettings_FLIP_HORIZONTAL.MainThread, $EventCall_TextLayerSettings_FLIP_HORIZONTAL.WorkerThread,
  $EventCall_TextLayerSettings_FLIP_VERTICAL.Synchrony, $EventCall_TextLayerSettings_FLIP_VERTICAL.MainThread, $EventCall_TextLayerSettings_FLIP_VERTICAL.WorkerThread,
  $EventCall_TextLayerSettings_PLACEMENT_INVALID.Synchrony, $EventCall_TextLayerSettings_PLACEMENT_INVALID.MainThread, $EventCall_TextLayerSettings_PLACEMENT_INVALID.WorkerThread,
  $EventCall_TextLayerSettings_POSITION.Synchrony, $EventCall_TextLayerSettings_POSITION.MainThread, $EventCall_TextLayerSettings_POSITION.WorkerThread,
  $EventCall_TextLayerSettings_STATE_REVERTED.Synchrony, $EventCall_TextLayerSettings_STATE_REVERTED.MainThread, $EventCall_TextLayerSettings_STATE_REVERTED.WorkerThread,
  $EventCall_TextLayerSettings_TEXT_SIZE.Synchrony, $EventCall_TextLayerSettings_TEXT_SIZE.MainThread, $EventCall_TextLayerSettings_TEXT_SIZE.WorkerThread {
  // Keeps insertion order and duplicates; a listener added twice is listed twice.
  private final ArrayList<EventListenerInterface> listeners = new ArrayList<>();
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  // The write lock waits until no thread holds the read lock, so the list never changes while it
  // is being read by index.
  public void add(EventListenerInterface l) { lock.writeLock().lock(); try { listeners.add(l); } finally { lock.writeLock().unlock(); } }
  // Removes only the first equal entry; removing a listener that is not there changes nothing.
  public void remove(EventListenerInterface l) { lock.writeLock().lock(); try { listeners.remove(l); } finally { lock.writeLock().unlock(); } }
  // Always returns true. A thread that holds the read lock and then calls add or remove blocks for
  // good, because ReentrantReadWriteLock does not upgrade a read lock to a write lock.
  @Override public boolean readLock() { lock.readLock().lock(); return true; }
  @Override public void readUnlock() { lock.readLock().unlock(); }
  // Lets a reader walk the indices from 0 until null without knowing the size.
  @Override public Object get(int i) { return i < listeners.size() ? listeners.get(i) : null; }

  // item must be an EventListenerInterface, or the cast throws ClassCastException.
  private static void on(Object item, String name) { ((EventListenerInterface) item).onStateChangeEvent("TextLayerSettings." + name); }

  // Answers the event that the stickerWidth setter fires on a new value.
  @Override public void $callEvent_TextLayerSettings_BOUNDING_BOX(Object item, boolean revert) { on(item, "BOUNDING_BOX"); }
  // The main-thread and worker-thread variants do the same as the plain one; whoever calls them
  // chooses the thread.
  @Override public void $callEvent_TextLayerSettings_BOUNDING_BOX_MAIN_TREAD(Object item, boolean revert) { on(item, "BOUNDING_BOX"); }
  @Override public void $callEvent_TextLayerSettings_BOUNDING_BOX_WORKER_THREAD(Object item, boolean revert) { on(item, "BOUNDING_BOX"); }
  // Answers the event that colorMatrix fires when set to a value not equal to the current one.
  @Override public void $callEvent_TextLayerSettings_COLOR_FILTER(Object item, boolean revert) { on(item, "COLOR_FILTER"); }
  @Override public void $callEvent_TextLayerSettings_COLOR_FILTER_MAIN_TREAD(Object item, boolean revert) { on(item, "COLOR_FILTER"); }
  @Override public void $callEvent_TextLayerSettings_COLOR_FILTER_WORKER_THREAD(Object item, boolean revert) { on(item, "COLOR_FILTER"); }
  // Answers the event fired when stickerConfig is replaced.
  @Override public void $callEvent_TextLayerSettings_CONFIG(Object item, boolean revert) { on(item, "CONFIG"); }
  @Override public void $callEvent_TextLayerSettings_CONFIG_MAIN_TREAD(Object item, boolean revert) { on(item, "CONFIG"); }
  @Override public void $callEvent_TextLayerSettings_CONFIG_WORKER_THREAD(Object item, boolean revert) { on(item, "CONFIG"); }
  // Answers the event fired when isInEditMode changes.
  @Override public void $callEvent_TextLayerSettings_EDIT_MODE(Object item, boolean revert) { on(item, "EDIT_MODE"); }
  @Override public void $callEvent_TextLayerSettings_EDIT_MODE_MAIN_TREAD(Object item, boolean revert) { on(item, "EDIT_MODE"); }
  @Override public void $callEvent_TextLayerSettings_EDIT_MODE_WORKER_THREAD(Object item, boolean revert) { on(item, "EDIT_MODE"); }
  // Answers the event that each flipHorizontal call fires.
  @Override public void $callEvent_TextLayerSettings_FLIP_HORIZONTAL(Object item, boolean revert) { on(item, "FLIP_HORIZONTAL"); }
  @Override public void $callEvent_TextLayerSettings_FLIP_HORIZONTAL_MAIN_TREAD(Object item, boolean revert) { on(item, "FLIP_HORIZONTAL"); }
  @Override public void $callEvent_TextLayerSettings_FLIP_HORIZONTAL_WORKER_THREAD(Object item, boolean revert) { on(item, "FLIP_HORIZONTAL"); }
  // Answers the event that each flipVertical call fires, after the flip and the half turn.
  @Override public void $callEvent_TextLayerSettings_FLIP_VERTICAL(Object item, boolean revert) { on(item, "FLIP_VERTICAL"); }
  @Override public void $callEvent_TextLayerSettings_FLIP_VERTICAL_MAIN_TREAD(Object item, boolean revert) { on(item, "FLIP_VERTICAL"); }
  @Override public void $callEvent_TextLayerSettings_FLIP_VERTICAL_WORKER_THREAD(Object item, boolean revert) { on(item, "FLIP_VERTICAL"); }
  // TextLayerSettings has no setter that fires this one; it arrives only through dispatchEvent.
  @Override public void $callEvent_TextLayerSettings_PLACEMENT_INVALID(Object item, boolean revert) { on(item, "PLACEMENT_INVALID"); }
  @Override public void $callEvent_TextLayerSettings_PLACEMENT_INVALID_MAIN_TREAD(Object item, boolean revert) { on(item, "PLACEMENT_INVALID"); }
  @Override public void $callEvent_TextLayerSettings_PLACEMENT_INVALID_WORKER_THREAD(Object item, boolean revert) { on(item, "PLACEMENT_INVALID"); }
  // Answers the event that setPosition fires when any of its five values changed.
  @Override public void $callEvent_TextLayerSettings_POSITION(Object item, boolean revert) { on(item, "POSITION"); }
  @Override public void $callEvent_TextLayerSettings_POSITION_MAIN_TREAD(Object item, boolean revert) { on(item, "POSITION"); }
  @Override public void $callEvent_TextLayerSettings_POSITION_WORKER_THREAD(Object item, boolean revert) { on(item, "POSITION"); }
  // No TextLayerSettings member fires this by itself; it arrives only through dispatchEvent.
  @Override public void $callEvent_TextLayerSettings_STATE_REVERTED(Object item, boolean revert) { on(item, "STATE_REVERTED"); }
  @Override public void $callEvent_TextLayerSettings_STATE_REVERTED_MAIN_TREAD(Object item, boolean revert) { on(item, "STATE_REVERTED"); }
  @Override public void $callEvent_TextLayerSettings_STATE_REVERTED_WORKER_THREAD(Object item, boolean revert) { on(item, "STATE_REVERTED"); }
  // Answers the event that setPosition fires right after POSITION when the text size changed.
  @Override public void $callEvent_TextLayerSettings_TEXT_SIZE(Object item, boolean revert) { on(item, "TEXT_SIZE"); }
  @Override public void $callEvent_TextLayerSettings_TEXT_SIZE_MAIN_TREAD(Object item, boolean revert) { on(item, "TEXT_SIZE"); }
  @Override public void $callEvent_TextLayerSettings_TEXT_SIZE_WORKER_THREAD(Object item, boolean revert) { on(item, "TEXT_SIZE"); }
}
