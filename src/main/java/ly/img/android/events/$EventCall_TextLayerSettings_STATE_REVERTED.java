/*
 * Sends the "TextLayerSettings.STATE_REVERTED" event to listeners. Once the static block has put
 * an instance into the dispatcher's table, each of the three methods locks the given event set for
 * reading. It fetches items by index starting at zero and calls the thread-specific listener
 * method on the set with each item and the revert flag. It stops at the first null.
 */
package ly.img.android.events;

public class $EventCall_TextLayerSettings_STATE_REVERTED implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_STATE_REVERTED(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_STATE_REVERTED_MAIN_TREAD(T item, boolean revert);}

    /**
     * Listener contract for the worker-thread variant; callOnWorkerThread invokes it once per
     * item.
     */
    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_STATE_REVERTED_WORKER_THREAD(T item, boolean revert);}

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.STATE_REVERTED",new $EventCall_TextLayerSettings_STATE_REVERTED());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                // With items at indexes 0 and 1, the listener runs twice, and the null from get(2)
                // ends the loop, leaving i at 3.
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_STATE_REVERTED(value, revert);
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
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_STATE_REVERTED_MAIN_TREAD(value, revert);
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
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_STATE_REVERTED_WORKER_THREAD(value, revert);
                }} finally {
                // Unlock sits in finally so a throwing listener does not keep the read lock.
                eventCall.readUnlock();
            }
        }
    }

}
