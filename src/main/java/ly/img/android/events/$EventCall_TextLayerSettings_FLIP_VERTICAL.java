/*
 * Carries the "TextLayerSettings.FLIP_VERTICAL" event to listeners. The registered instance
 * receives an event set, takes its read lock and reads items by index until the first null. For
 * each item it calls a listener method on the event set with the item and the revert flag. The
 * three methods differ only in which interface they cast to.
 */
package ly.img.android.events;

public class $EventCall_TextLayerSettings_FLIP_VERTICAL implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_FLIP_VERTICAL(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_FLIP_VERTICAL_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_FLIP_VERTICAL_WORKER_THREAD(T item, boolean revert);}

    static {
        // The entry is added only when this class is initialized, so dispatch under this key
        // depends on that having happened first.
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.FLIP_VERTICAL",new $EventCall_TextLayerSettings_FLIP_VERTICAL());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                // Start index for get; it advances in the loop condition, not in the body.
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_FLIP_VERTICAL(value, revert);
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
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_FLIP_VERTICAL_MAIN_TREAD(value, revert);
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
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_FLIP_VERTICAL_WORKER_THREAD(value, revert);
                }} finally {
                // Released in finally, whether the loop ended at a null or a listener threw.
                eventCall.readUnlock();
            }
        }
    }

}
