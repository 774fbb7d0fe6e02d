/*
 * Dispatches the "TextLayerSettings.PLACEMENT_INVALID" event. The instance stored in the
 * dispatcher's table under that key receives an event set and a revert flag. Under the set's read
 * lock, each of its three methods reads the set's items by rising index until get returns null. It
 * passes each item to the synchronous, main-thread or worker-thread listener method that the set
 * implements.
 */
package ly.img.android.events;

public class $EventCall_TextLayerSettings_PLACEMENT_INVALID implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_PLACEMENT_INVALID(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_PLACEMENT_INVALID_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_PLACEMENT_INVALID_WORKER_THREAD(T item, boolean revert);}

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.PLACEMENT_INVALID",new $EventCall_TextLayerSettings_PLACEMENT_INVALID());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        // The result of readLock gates the whole pass; on false, the try and its finally are
        // skipped.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_PLACEMENT_INVALID(value, revert);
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
                // In the body, a ClassCastException means the event set does not implement
                // MainThread, and the finally below still unlocks.
                while ((value = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_PLACEMENT_INVALID_MAIN_TREAD(value, revert);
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
                // Stops at the first null from get, so no index after it is read.
                while ((value = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_PLACEMENT_INVALID_WORKER_THREAD(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

}
