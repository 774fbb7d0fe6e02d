/*
 * Dispatches the "TextLayerSettings.BOUNDING_BOX" event. The instance registered below receives an
 * event set and forwards each of its items, with the revert flag unchanged, to one of three
 * listener interfaces. Which interface is used depends on which method the dispatcher calls. The
 * event set itself is cast to that interface, so it must implement it or a ClassCastException
 * follows.
 */
package ly.img.android.events;

public class $EventCall_TextLayerSettings_BOUNDING_BOX implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_BOUNDING_BOX(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_BOUNDING_BOX_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_BOUNDING_BOX_WORKER_THREAD(T item, boolean revert);}

    static {
        // Registration happens during class initialization, so the key exists in the table only
        // after this class has been loaded.
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.BOUNDING_BOX",new $EventCall_TextLayerSettings_BOUNDING_BOX());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                // get is called with 0, 1, 2 and so on. With two items, the third call returns
                // null and ends the loop, and no index after that first null is read.
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_BOUNDING_BOX(value, revert);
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
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_BOUNDING_BOX_MAIN_TREAD(value, revert);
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
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_BOUNDING_BOX_WORKER_THREAD(value, revert);
                }} finally {
                // Runs even when a listener throws, so the read lock is released.
                eventCall.readUnlock();
            }
        }
    }

}
