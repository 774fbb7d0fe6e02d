/*
 * Passes the "TextLayerSettings.POSITION" event from an event set to its listeners. Each method
 * reads the set under its read lock, one item per index from zero until a null. It calls the
 * listener method for its thread variant with each item and the revert flag, which is handed on
 * unchanged.
 */
package ly.img.android.events;

/**
 * Stateless: each dispatch works only on the event set it is given.
 */
public class $EventCall_TextLayerSettings_POSITION implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_POSITION(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_POSITION_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_POSITION_WORKER_THREAD(T item, boolean revert);}

    static {
        // The instance is stored under this string key when the class is initialized.
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.POSITION",new $EventCall_TextLayerSettings_POSITION());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_POSITION(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        // If the lock is refused, no listener is called and readUnlock is not reached.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_POSITION_MAIN_TREAD(value, revert);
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
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_POSITION_WORKER_THREAD(value, revert);
                }} finally {
                // In finally, so the read lock is returned on every exit from the loop.
                eventCall.readUnlock();
            }
        }
    }

}
