/*
 * Maps an event name to its EventCall through a static concurrent map and runs that call on the
 * main thread, directly when already there and otherwise posted to the main Looper. On a miss, the
 * class named after the event is loaded and initialised and the map is read once more. A name with
 * no such class throws IllegalArgumentException.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/** Finds the EventCall of an event by its name and delivers the event on the main thread. */
public final class ImglyEventDispatcher {
  public static final Map<String, EventCall> eventInterfaces = new ConcurrentHashMap<>();

  private ImglyEventDispatcher() {}

  public static void dispatch(String event, EventSetInterface set, boolean revert) {
    EventCall call = eventInterfaces.get(event);
    if (call == null) {
      try {
        // For "TextLayerSettings.POSITION" this loads $EventCall_TextLayerSettings_POSITION.
        Class.forName("ly.img.android.events.$EventCall_" + event.replace('.', '_'));
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("Unknown event " + event, e);
      }
      call = eventInterfaces.get(event);
    }
    // call is reassigned above, so the lambda needs this effectively final copy.
    EventCall found = call;
    if (Looper.myLooper() == Looper.getMainLooper()) {
      found.callInMainThread(set, revert);
    } else {
      new Handler(Looper.getMainLooper()).post(() -> found.callInMainThread(set, revert));
    }
  }
}
