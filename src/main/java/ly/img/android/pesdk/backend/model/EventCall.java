package ly.img.android.pesdk.backend.model;

/** Delivers one event to every item of an event set, through the entry point of the wanted thread. */
public interface EventCall {
  /**
   * call delivers on the calling thread; the other two go through the entry point that their names
   * give.
   */
  void call(EventSetInterface set, boolean revert);

  void callInMainThread(EventSetInterface set, boolean revert);

  void callOnWorkerThread(EventSetInterface set, boolean revert);
}
