/*
 * Fans the "TextLayerSettings.FLIP_HORIZONTAL" event out to listeners. A static block adds an
 * instance to the dispatcher's event table under that key. Each of call, callInMainThread and
 * callOnWorkerThread walks the event set's items from index zero. It passes each item and the
 * revert flag to the matching interface method, which the event set itself implements.
 */
package ly.img.android.events;

public class $EventCall_TextLayerSettings_FLIP_HORIZONTAL implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_FLIP_HORIZONTAL(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_FLIP_HORIZONTAL_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_FLIP_HORIZONTAL_WORKER_THREAD(T item, boolean revert);}

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.FLIP_HORIZONTAL",new $EventCall_TextLayerSettings_FLIP_HORIZONTAL());
    }

    /**
     * Synchronous variant: calls the Synchrony method for each item on the calling thread and
     * returns after the last one.
     */
    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_FLIP_HORIZONTAL(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        // Without a granted read lock the method returns at once and delivers nothing.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_FLIP_HORIZONTAL_MAIN_TREAD(value, revert);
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
                // For a set holding one item, get(0) yields it and get(1) returns null, so the
                // loop stops after one listener call.
                while ((value = eventCall.get(i++)) != null) {
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_FLIP_HORIZONTAL_WORKER_THREAD(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

}
