/*
 * Wraps the asset-pack AssetPackManager behind the AssetPackWrapper interface, turning its Task
 * results and state updates into calls on the I...Callback interfaces. Each listener records
 * Looper.myLooper() when it is built and posts a Runnable to a Handler on that looper. Callbacks
 * therefore run on the thread that made the request. The single instance owns pendingPacks and the
 * shared StateUpdateListener kept in stateListener. monitorDownloads queries each pack's state,
 * reports packs that already have an error or status 4, 5 or 0, and fetches the others through
 * requestDownload. Once no pack is pending, the shared listener unregisters itself.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*package*/ final class AssetPackWrapperImpl implements AssetPackWrapper {
    /**
     * Turns the Integer result of showCellularDataConfirmation into a boolean, which it delivers
     * on the looper recorded at construction.
     */
    private static final class MobileDataConfirmationListener implements OnSuccessListener {
        public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback iAssetPackManagerMobileDataConfirmationCallback) {
            this.callback = iAssetPackManagerMobileDataConfirmationCallback;
            // The constructing thread must have a looper, because this value builds the Handler
            // that delivers the result.
            this.looper = Looper.myLooper();
        }
        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;
        /**
         * A null callback drops the result. Otherwise RESULT_OK (-1) maps to true and any other
         * code, such as RESULT_CANCELED (0), maps to false.
         */
        private void notifyResult(Integer resultCode) {
            if (this.callback != null) {
                new Handler(this.looper)
                        .post(new MobileDataConfirmationListener.ConfirmationRunnable(
                                this.callback, resultCode.intValue() == Activity.RESULT_OK));
            }
        }

        public final void onSuccess(Object result) {
            // A successful task's result arrives as an Integer result code and is unboxed in
            // notifyResult.
            notifyResult((Integer) result);
        }

        /**
         * Carries the callback and the flag over to the recorded looper's thread.
         */
        private static final class ConfirmationRunnable implements Runnable {
            ConfirmationRunnable(
                    IAssetPackManagerMobileDataConfirmationCallback iAssetPackManagerMobileDataConfirmationCallback,
                    boolean confirmed) {
                this.callback = iAssetPackManagerMobileDataConfirmationCallback;
                this.confirmed = confirmed;
            }

            private IAssetPackManagerMobileDataConfirmationCallback callback;
            private boolean confirmed;

            public final void run() {
                this.callback.onMobileDataConfirmationResult(this.confirmed);
            }
        }
    }

    /**
     * Flattens an AssetPackStates reply into parallel arrays for onStatusResult, holding each
     * pack's name, status and error code at the same index. When the task failed, it builds error
     * arrays instead.
     */
    private static final class PackStatesCompleteListener implements OnCompleteListener {
        public PackStatesCompleteListener(IAssetPackManagerStatusQueryCallback iAssetPackManagerStatusQueryCallback, String[] packNames) {
            this.callback = iAssetPackManagerStatusQueryCallback;
            this.looper = Looper.myLooper();
            this.packNames = packNames;
        }

        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;
        private String[] packNames;

        public final void onComplete(Task task) {
            // Without a callback the reply is ignored and no Handler is built.
            if (this.callback == null) return;
            try {
                // getResult throws RuntimeExecutionException for a failed task, which sends
                // control to the catch block below.
                AssetPackStates states = (AssetPackStates) task.getResult();
                Map packStates = states.packStates();
                // The arrays are sized by the reply map, not by packNames, so their length follows
                // the number of packs the reply covers.
                String[] callbackPackNames = new String[packStates.size()];
                int[] callbackStatuses = new int[packStates.size()];
                int[] callbackErrorCodes = new int[packStates.size()];
                int i = 0;
                // One counter i indexes all three arrays together, in the map's value iteration
                // order.
                for (AssetPackState assetPackState : (Collection<AssetPackState>) packStates.values()) {
                    callbackPackNames[i] = assetPackState.name();
                    callbackStatuses[i] = assetPackState.status();
                    callbackErrorCodes[i] = assetPackState.errorCode();
                    i++;
                }
                new Handler(this.looper)
                        .post(new PackStatesCompleteListener.StatusQueryRunnable(
                                this.callback, states.totalBytes(), callbackPackNames,
                                callbackStatuses, callbackErrorCodes));
            } catch (RuntimeExecutionException runtimeExecutionException) {

                // If the failure message names a requested pack, only the first such pack in
                // packNames is reported, with status 0, the exception's error code and 0 bytes.
                // Matching is by substring, so a name inside a longer word of the message also
                // counts.
                String runtimeExecExceptionMessage = runtimeExecutionException.getMessage();
                for (String packName : this.packNames) {
                    if (runtimeExecExceptionMessage.contains(packName)) {
                        new Handler(this.looper)
                                .post(new PackStatesCompleteListener.StatusQueryRunnable(
                                        this.callback,
                                        0,
                                        new String[] {packName},
                                        new int[] {0},
                                        new int[] {runtimeExecutionException.getErrorCode()}));
                        return;
                    }
                }
                // When no pack name appears in the message, every requested pack gets status 0 and
                // the same error code, with totalBytes 0.
                int[] statuses = new int[this.packNames.length];
                int[] errorCodes = new int[this.packNames.length];
                for (int j = 0; j < this.packNames.length; ++j) {
                    statuses[j] = 0;
                    errorCodes[j] = runtimeExecutionException.getErrorCode();
                }
                new Handler(this.looper).post(new PackStatesCompleteListener.StatusQueryRunnable(
                        this.callback,
                        0L,
                        this.packNames,
                        statuses,
                        errorCodes));
            }
        }

        /**
         * Holds the arguments of one onStatusResult call so the call can run on the recorded
         * looper.
         */
        private static final class StatusQueryRunnable implements Runnable {

            StatusQueryRunnable(
                    IAssetPackManagerStatusQueryCallback iAssetPackManagerStatusQueryCallback,
                    long totalBytes, String[] packNames,
                    int[] statuses, int[] errorCodes) {
                callback = iAssetPackManagerStatusQueryCallback;
                this.totalBytes = totalBytes;
                this.packNames = packNames;
                this.statuses = statuses;
                this.errorCodes = errorCodes;
            }

            private String[] packNames;
            private int[] errorCodes;
            private int[] statuses;
            private IAssetPackManagerStatusQueryCallback callback;
            private long totalBytes;

            public final void run() {
                this.callback.onStatusResult(this.totalBytes,
                        this.packNames, this.statuses, this.errorCodes);
            }
        }
    }

    /**
     * Handles the getPackStates reply for one pack from monitorDownloads. A pack with a nonzero
     * error code or status 4, 5 or 0 is reported once through postStatus. Any other pack is
     * fetched through requestDownload with the same callback and looper.
     */
    private static final class DownloadStatusCompleteListener implements OnCompleteListener {
        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;

        public DownloadStatusCompleteListener(IAssetPackManagerDownloadStatusCallback iAssetPackManagerDownloadStatusCallback, String packName) {
            this.callback = iAssetPackManagerDownloadStatusCallback;
            this.looper = Looper.myLooper();
            this.packName = packName;
        }

        private void postStatus(String name, int status, int statusError, long totalBytes) {
            // Status 4 reports the full size as downloaded and any other status reports 0 bytes.
            // For example, status 4 with totalBytes 1000 posts 1000 of 1000. Progress is posted as
            // 0 on this path.
            long  bytesDownloaded = status == 4 ? totalBytes : 0L;
            // The single callback is wrapped in a singleton set, so StatusUpdateRunnable serves
            // both this path and the multi-callback StateUpdateListener path.
            new Handler(this.looper)
                    .post(new StatusUpdateRunnable(
                            Collections.singleton(this.callback),
                            name, status, totalBytes,
                            bytesDownloaded, 0, statusError));
        }

        public final void onComplete(Task task) {
            AssetPackStates states;
            try {
                states = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException runtimeExecutionException) {
                // A failed query reports the monitored packName with status 0, the exception's
                // error code and zero sizes.
                postStatus(this.packName, 0, runtimeExecutionException.getErrorCode(), 0);
                return;
            }
            Map packStates = states.packStates();
            // An empty state map posts nothing, so the callback gets no report for this pack from
            // this query.
            if (packStates.size() == 0) {
                return;
            }
            for (Object assetPackState : packStates.values()) {
                AssetPackState state = (AssetPackState) assetPackState;
                if (state.errorCode() != 0 || state.status() == 4 || state.status() == 5 ||
                        state.status() == 0) {
                    // states.totalBytes() covers the whole reply. Because monitorDownloads queries
                    // one pack at a time, here it is that pack's total.
                    postStatus(state.name(), state.status(), state.errorCode(), states.totalBytes());
                    continue;
                }
                // This nested class is static, so it goes through the static instance. The
                // callback and the recorded looper carry over, so later updates reach the same
                // thread.
                instance.requestDownload(state.name(), this.callback, this.looper);
            }
        }
    }

    /**
     * Non-static listener that reaches the outer pendingPacks and stateListener directly, and
     * sends each state update to its set of callbacks on one looper.
     */
    private final class StateUpdateListener
            implements AssetPackStateUpdateListener {
        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback) {
            this(callback, Looper.myLooper());
        }

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
            // Being a HashSet, the set keeps only one copy of a callback added twice, so each
            // update calls that callback once.
            this.callbacks = new HashSet();
            this.callbacks.add(callback);
            this.looper = looper;
        }

        private Set callbacks;
        private Looper looper;

        /**
         * The clone is shallow: the runnable gets its own set holding the same callbacks. A later
         * addCallback therefore cannot change the set while run iterates over it on the looper
         * thread.
         */
        private Set copyCallbacks(HashSet callbacks) {
            return (Set) callbacks.clone();
        }

        /**
         * Status 4, 5 or 0 removes the pack from pendingPacks under the instance lock. When none
         * remain, the shared listener is unregistered and cleared, so the next requestDownload
         * registers a fresh one.
         */
        private synchronized void handleState(AssetPackState assetPackState) {
            if (assetPackState.status() == 4 || assetPackState.status() == 5 ||
                    assetPackState.status() == 0) {
                synchronized (AssetPackWrapperImpl.instance) {
                    pendingPacks.remove(assetPackState.name());
                    if (pendingPacks.isEmpty()) {
                        unregisterListener(stateListener);
                        stateListener = null;
                    }
                }
            }
            // The pending bookkeeping above happens before this check, so it runs even with no
            // callbacks. The pack's last update is still posted after it leaves pendingPacks.
            if (this.callbacks.size() == 0) return;
            new Handler(this.looper)
                    .post(new StatusUpdateRunnable(
                            copyCallbacks((HashSet) this.callbacks),
                            assetPackState.name(), assetPackState.status(),
                            assetPackState.totalBytesToDownload(),
                            assetPackState.bytesDownloaded(),
                            assetPackState.transferProgressPercentage(),
                            assetPackState.errorCode()));
        }

        /**
         * requestDownload calls this when a shared listener already exists, so each later fetch
         * adds its callback to that listener.
         */
        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
            this.callbacks.add(callback);
        }

        /**
         * The listener interface delivers an Object, which is cast and handled in handleState.
         */
        public final void onStateUpdate(Object state) {
            this.handleState((AssetPackState) state);
        }
    }

    /**
     * Carries one status snapshot and calls onStatusUpdate with it on each callback in the set, on
     * the thread whose Handler runs it.
     */
    private static final class StatusUpdateRunnable implements Runnable {

        StatusUpdateRunnable(Set callbacks,
                             String packName, int status,
                             long totalBytes, long bytesDownloaded,
                             int transferProgressPercentage, int errorCode) {
            this.callbacks = callbacks;
            this.packName = packName;
            this.status = status;
            this.totalBytes = totalBytes;
            this.bytesDownloaded = bytesDownloaded;
            this.progress = transferProgressPercentage;
            this.errorCode = errorCode;
        }

        private Set callbacks;
        private String packName;
        private int status;
        private long totalBytes;
        private long bytesDownloaded;
        private int progress;
        private int errorCode;

        public final void run() {
            for (Object callback : this.callbacks) {
                IAssetPackManagerDownloadStatusCallback iAssetPackManagerDownloadStatusCallback =
                        (IAssetPackManagerDownloadStatusCallback) callback;
                iAssetPackManagerDownloadStatusCallback.onStatusUpdate(this.packName,
                        this.status, this.totalBytes, this.bytesDownloaded, this.progress, this.errorCode);
            }
        }
    }

    private AssetPackWrapperImpl(Context context) {
        // A second construction throws. getInstance constructs only while instance is null.
        if (instance != null) {
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }
        // Every operation of this wrapper goes through this manager.
        this.packManager = AssetPackManagerFactory.getInstance(context);
        this.pendingPacks = new HashSet();
    }

    private AssetPackManager packManager;
    private HashSet pendingPacks;
    private Object stateListener;
    /**
     * Set on the first getInstance call. It also serves as the lock for pendingPacks and
     * stateListener.
     */
    private static AssetPackWrapperImpl instance;

    /**
     * The first call creates the wrapper with the given context. Later calls ignore the context
     * and return the same object.
     */
    public static AssetPackWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new AssetPackWrapperImpl(context);
        }
        return instance;
    }

    /**
     * Registers the shared StateUpdateListener on first use, or adds the callback to the existing
     * one. It then marks packName as pending and starts the fetch. The listener is registered
     * before fetch so that updates from this fetch reach it.
     */
    private void requestDownload(String packName,
                                                    IAssetPackManagerDownloadStatusCallback iAssetPackManagerDownloadStatusCallback,
                                                    Looper looper) {
        synchronized (instance) {
            if (this.stateListener == null) {
                AssetPackWrapperImpl.StateUpdateListener
                        stateUpdateListener =
                        new StateUpdateListener(iAssetPackManagerDownloadStatusCallback, looper);
                this.packManager.registerListener(stateUpdateListener);
                this.stateListener =
                        stateUpdateListener;
            } else {
                ((AssetPackWrapperImpl.StateUpdateListener) this.stateListener).addCallback(
                        iAssetPackManagerDownloadStatusCallback);
            }
            // pendingPacks is a set, so fetching a pack that is already pending adds no second
            // entry, and one update with status 4, 5 or 0 clears it.
            this.pendingPacks.add(packName);
            this.packManager.fetch(Collections.singletonList(packName));
            return;
        }
    }

    @Override
    public void cancelPacks(String[] packs) {
        // Cancels all named packs in one call. A null array makes Arrays.asList throw
        // NullPointerException.
        this.packManager.cancel(Arrays.asList(packs));
    }

    @Override
    public void monitorDownloads(String[] packs, IAssetPackManagerDownloadStatusCallback iAssetPackManagerDownloadStatusCallback) {
        // Each pack gets its own query and its own listener, so every pack is reported or fetched
        // on its own.
        for (String pack : packs) {
            this.packManager.getPackStates(Collections.singletonList(pack))
                    .addOnCompleteListener(new AssetPackWrapperImpl.DownloadStatusCompleteListener(
                            iAssetPackManagerDownloadStatusCallback, pack));
        }
    }

    @Override
    public void queryPackStatus(String[] packNames,
                                                       IAssetPackManagerStatusQueryCallback iAssetPackManagerStatusQueryCallback) {
        // All names go into a single query. The listener also keeps packNames to build its reply
        // when the task fails.
        this.packManager.getPackStates(Arrays.asList(packNames))
                .addOnCompleteListener(new AssetPackWrapperImpl.PackStatesCompleteListener(
                        iAssetPackManagerStatusQueryCallback, packNames));
    }

    @Override
    public void removePack(String packName) {
        this.packManager.removePack(packName);
    }

    @Override
    public Object registerStatusListener(IAssetPackManagerDownloadStatusCallback iAssetPackManagerDownloadStatusCallback) {
        // Each call creates a separate listener, not the shared one in stateListener. The caller
        // keeps the returned object to pass to unregisterListener.
        AssetPackWrapperImpl.StateUpdateListener stateUpdateListener =
                new StateUpdateListener(iAssetPackManagerDownloadStatusCallback);
        this.packManager.registerListener(stateUpdateListener);
        return stateUpdateListener;
    }

    @Override
    public void unregisterListener(Object listener) {
        // Objects of any other type, including null, are ignored.
        if (!(listener instanceof StateUpdateListener)) {
            return;
        }
        this.packManager.unregisterListener(
                (AssetPackStateUpdateListener) listener);
    }

    @Override
    public String getPackPath(String packName) {
        AssetPackLocation location = this.packManager.getPackLocation(packName);
        // A pack with no location gives an empty string instead of null.
        if (location == null) {
            return "";
        } else {
            return location.assetsPath();
        }
    }

    @Override
    public void showCellularDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback iAssetPackManagerMobileDataConfirmationCallback) {
       // Only a success listener is attached, so the callback is called only when the confirmation
       // task succeeds.
       packManager.showCellularDataConfirmation(activity)
               .addOnSuccessListener(new MobileDataConfirmationListener(iAssetPackManagerMobileDataConfirmationCallback));
    }
}
