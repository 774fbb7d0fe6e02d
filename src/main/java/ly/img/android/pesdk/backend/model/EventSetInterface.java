package ly.img.android.pesdk.backend.model;

/** The items an event goes to, read under a read lock; get gives null past the end. */
public interface EventSetInterface {
  boolean readLock();

  void readUnlock();

  /**
   * Read get(0), get(1) and so on between readLock() and readUnlock(), until it gives null.
   */
  Object get(int index);
}
