/*
 * Delivers the "TextLayerSettings.TEXT_SIZE" event. The instance registered under that key takes
 * an event set and a revert flag. In each of its three methods, it reads the set's items by index
 * under the set's read lock until get returns null. Each item goes to the Synchrony, MainThread or
 * WorkerThread method implemented by the set.
 */
package ly.img.android.events;

/**
 * No fields: the three methods share nothing but the event set passed in.
 */
public class $EventCall_TextLayerSettings_TEXT_SIZE implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_TEXT_SIZE(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_TEXT_SIZE_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_TEXT_SIZE_WORKER_THREAD(T item, boolean revert);}

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.TEXT_SIZE",new $EventCall_TextLayerSettings_TEXT_SIZE());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        // Delivery and unlock both happen only when this lock is granted.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_TEXT_SIZE(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_TEXT_SIZE_MAIN_TREAD(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                // In the body, the raw cast hands the item on as Object. A set not implementing
                // WorkerThread throws ClassCastException at that cast, and the finally still
                // unlocks.
                while ((value = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_TEXT_SIZE_WORKER_THREAD(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

}
