/*
 * Delivers the "TextLayerSettings.CONFIG" event from an event set to its listener methods. All
 * three entry points share one shape: they lock for reading and loop over items from index zero
 * until get yields null. Each item is passed with the revert flag to the interface for the chosen
 * thread, and the lock is released in a finally block.
 */
package ly.img.android.events;

/**
 * Holds no fields, so the single instance made at registration carries no state between
 * dispatches.
 */
public class $EventCall_TextLayerSettings_CONFIG implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_CONFIG(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_CONFIG_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_CONFIG_WORKER_THREAD(T item, boolean revert);}

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.CONFIG",new $EventCall_TextLayerSettings_CONFIG());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        // Nothing is delivered when this returns false, because the try block, and with it the
        // unlock, is only entered after a granted lock.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_CONFIG(value, revert);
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
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_CONFIG_MAIN_TREAD(value, revert);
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
                // The index is bumped inside the condition, so an empty set makes a single get(0)
                // call and no listener call.
                while ((value = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_CONFIG_WORKER_THREAD(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

}
