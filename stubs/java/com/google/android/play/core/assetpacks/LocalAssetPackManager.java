// Stand-in for Play Core's asset delivery service (the store app on a device, not available here). It knows the
// packs listed in play-core/asset_packs.json; a fetch moves a pack through downloading and transferring to
// completed, writing the pack under the app's files dir, and reports each state to the registered listeners.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LocalAssetPackManager implements AssetPackManager {
    static final int STATUS_DOWNLOADING = 2;
    static final int STATUS_TRANSFERRING = 3;
    static final int STATUS_COMPLETED = 4;
    static final int STATUS_CANCELED = 6;
    static final int STATUS_NOT_INSTALLED = 8;
    static final int ERROR_PACK_UNAVAILABLE = -2;
    static final long STEP_MILLIS = 200;

    private final File packsDir;
    private final Map<String, Long> packSizes = new HashMap<>();
    /**
     * Transfers in progress live only in this map, so they end with the process, unlike the
     * store's downloads, which run outside the app; finished packs are recognised by their
     * directory on disk.
     */
    private final Map<String, AssetPackState> transfers = new HashMap<>();
    private final Set<AssetPackStateUpdateListener> listeners = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    LocalAssetPackManager(Context context) {
        packsDir = new File(context.getFilesDir(), "assetpacks");
        try (InputStream in = LocalAssetPackManager.class.getResourceAsStream("/play-core/asset_packs.json")) {
            JSONArray packs = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("packs");
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.getJSONObject(i);
                packSizes.put(pack.getString("name"), pack.getLong("size"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("asset pack list unreadable", e);
        }
    }

    private File assetsDir(String packName) {
        return new File(new File(packsDir, packName), "assets");
    }

    private synchronized AssetPackState stateOf(String packName) {
        long size = packSizes.get(packName);
        if (assetsDir(packName).isDirectory()) {
            return new AssetPackState(packName, STATUS_COMPLETED, 0, size, size);
        }
        AssetPackState transfer = transfers.get(packName);
        return transfer != null ? transfer : new AssetPackState(packName, STATUS_NOT_INSTALLED, 0, size, 0);
    }

    private RuntimeExecutionException unavailable(List<String> packNames) {
        for (String packName : packNames) {
            if (!packSizes.containsKey(packName)) {
                return new RuntimeExecutionException("Asset pack unavailable: " + packName, ERROR_PACK_UNAVAILABLE);
            }
        }
        return null;
    }

    private AssetPackStates statesOf(List<String> packNames) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String packName : packNames) {
            states.put(packName, stateOf(packName));
        }
        return new AssetPackStates(states);
    }

    @Override
    public synchronized void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    private void update(AssetPackState state) {
        Set<AssetPackStateUpdateListener> targets;
        synchronized (this) {
            if (state.status() == STATUS_COMPLETED || state.status() == STATUS_CANCELED) {
                transfers.remove(state.name());
            } else {
                transfers.put(state.name(), state);
            }
            targets = new HashSet<>(listeners);
        }
        for (AssetPackStateUpdateListener listener : targets) {
            listener.onStateUpdate(state);
        }
    }

    @Override
    public Task<AssetPackStates> fetch(List<String> packNames) {
        RuntimeExecutionException failure = unavailable(packNames);
        if (failure != null) {
            return Task.forFailure(failure);
        }
        for (String packName : packNames) {
            int status = stateOf(packName).status();
            if (status != STATUS_COMPLETED && status != STATUS_DOWNLOADING && status != STATUS_TRANSFERRING) {
                long size = packSizes.get(packName);
                // A fetch starts at DOWNLOADING here, while the library's packs pass through
                // PENDING first.
                update(new AssetPackState(packName, STATUS_DOWNLOADING, 0, size, 0));
                handler.postDelayed(() -> step(packName), STEP_MILLIS);
            }
        }
        return Task.forResult(statesOf(packNames));
    }

    private void step(String packName) {
        AssetPackState current;
        synchronized (this) {
            current = transfers.get(packName);
        }
        // A cancelled or removed transfer stops here.
        if (current == null) {
            return;
        }
        long size = current.totalBytesToDownload();
        if (current.bytesDownloaded() < size) {
            // Each step adds half the size, so a 1000-byte pack reads 500 at 200 ms and 1000 at
            // 400 ms, then TRANSFERRING at 600 ms and COMPLETED at 800 ms.
            update(new AssetPackState(packName, STATUS_DOWNLOADING, 0, size, Math.min(size, current.bytesDownloaded() + size / 2)));
        } else if (current.status() == STATUS_DOWNLOADING) {
            update(new AssetPackState(packName, STATUS_TRANSFERRING, 0, size, size));
        } else {
            File dir = assetsDir(packName);
            try (FileOutputStream out = new FileOutputStream(new File(mkdirs(dir), packName + ".bundle"))) {
                // The installed pack is one file of the listed size filled with zero bytes, not
                // real assets.
                out.write(new byte[(int) size]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            update(new AssetPackState(packName, STATUS_COMPLETED, 0, size, size));
            return;
        }
        handler.postDelayed(() -> step(packName), STEP_MILLIS);
    }

    private static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }

    @Override
    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> canceled = new LinkedHashMap<>();
        for (String packName : packNames) {
            AssetPackState transfer;
            synchronized (this) {
                transfer = transfers.get(packName);
            }
            if (transfer != null) {
                AssetPackState state = new AssetPackState(packName, STATUS_CANCELED, 0, transfer.totalBytesToDownload(), transfer.bytesDownloaded());
                update(state);
                canceled.put(packName, state);
            }
        }
        return new AssetPackStates(canceled);
    }

    @Override
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        RuntimeExecutionException failure = unavailable(packNames);
        return failure != null ? Task.forFailure(failure) : Task.forResult(statesOf(packNames));
    }

    @Override
    public Task<Void> removePack(String packName) {
        File packDir = new File(packsDir, packName);
        File[] files = assetsDir(packName).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        assetsDir(packName).delete();
        packDir.delete();
        return Task.forResult(null);
    }

    @Override
    public AssetPackLocation getPackLocation(String packName) {
        File dir = assetsDir(packName);
        return dir.isDirectory() ? new AssetPackLocation(dir.getAbsolutePath()) : null;
    }

    @Override
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        // A local dialog replaces the store's, and its answer changes nothing here, as no transfer
        // waits for Wi-Fi.
        Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download asset packs over mobile data?")
                .setPositiveButton("Download", (dialog, which) -> task.setResult(Activity.RESULT_OK))
                .setNegativeButton("Not now", (dialog, which) -> task.setResult(Activity.RESULT_CANCELED))
                .setCancelable(false)
                .show();
        return task;
    }
}
