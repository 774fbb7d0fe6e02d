/*
 * Routes the "TextLayerSettings.EDIT_MODE" event to listener code. The instance stored under that
 * key offers three methods, and each reads the event set's items in index order under a read lock.
 * For every item up to the first null, it invokes the matching Synchrony, MainThread or
 * WorkerThread method on the event set itself.
 */
package ly.img.android.events;

public class $EventCall_TextLayerSettings_EDIT_MODE implements ly.img.android.pesdk.backend.model.EventCall {

    /**
     * Listener contract for direct delivery; T is the item type, though the dispatch methods pass
     * items through a raw cast.
     */
    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_EDIT_MODE(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_EDIT_MODE_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_EDIT_MODE_WORKER_THREAD(T item, boolean revert);}

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.EDIT_MODE",new $EventCall_TextLayerSettings_EDIT_MODE());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_EDIT_MODE(value, revert);
                }} finally {
                // Placed in finally so an exception from a listener cannot leave the read lock
                // held.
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
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_EDIT_MODE_MAIN_TREAD(value, revert);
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
                while ((value = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_EDIT_MODE_WORKER_THREAD(value, revert);
                }} finally {
                // Same release as in the other two methods, reached both on normal exit and when a
                // listener throws.
                eventCall.readUnlock();
            }
        }
    }

}
