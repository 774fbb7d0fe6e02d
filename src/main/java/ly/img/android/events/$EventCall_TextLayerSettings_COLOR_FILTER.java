/*
 * Forwards the "TextLayerSettings.COLOR_FILTER" event to listeners. Each of the three methods
 * guards a pass over the event set with its read lock and reads items by rising index until the
 * first null. For each item it calls the synchronous, main-thread or worker-thread listener method
 * on the event set, passing the item and the given revert flag.
 */
package ly.img.android.events;

public class $EventCall_TextLayerSettings_COLOR_FILTER implements ly.img.android.pesdk.backend.model.EventCall {

    public static interface Synchrony<T> { public void $callEvent_TextLayerSettings_COLOR_FILTER(T item, boolean revert);}

    public static interface MainThread<T> { public void $callEvent_TextLayerSettings_COLOR_FILTER_MAIN_TREAD(T item, boolean revert);}

    public static interface WorkerThread<T> { public void $callEvent_TextLayerSettings_COLOR_FILTER_WORKER_THREAD(T item, boolean revert);}

    static {
        // Puts one instance under the event key in the dispatcher's static table when this class
        // is initialized.
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TextLayerSettings.COLOR_FILTER",new $EventCall_TextLayerSettings_COLOR_FILTER());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall, boolean revert) {
        // A false result from readLock skips delivery entirely, and readUnlock is then not called
        // either.
        if(eventCall.readLock()) {
            try {
                int i = 0;
                Object value = null;
                while ((value = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TextLayerSettings_COLOR_FILTER(value, revert);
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
                // In the body, the raw cast hands each item on as Object, so the listener's type
                // parameter is not checked here, and the event set must implement MainThread.
                while ((value = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_TextLayerSettings_COLOR_FILTER_MAIN_TREAD(value, revert);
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
                    ((WorkerThread) eventCall).$callEvent_TextLayerSettings_COLOR_FILTER_WORKER_THREAD(value, revert);
                }} finally {
                eventCall.readUnlock();
            }
        }
    }

}
