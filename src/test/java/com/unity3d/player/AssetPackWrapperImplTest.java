/*
 * Exercises the application-wide AssetPackWrapperImpl instance: status queries, download
 * monitoring, cancelling, removal and the cellular-data dialog. Its callbacks come through the
 * main looper, so runFor advances the looper clock to let queued updates fire, and a zero duration
 * runs only what is already due. The instance keeps pack state between calls and between tests.
 * Each test therefore calls removePack first where it needs an uninstalled pack. recorder keeps
 * only one pack's callbacks and stores status, bytes downloaded, progress and error code in the
 * shared updates list.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackWrapperImplTest {
    /**
     * Status and error values the wrapper reports, named here so the assertions read by meaning.
     */
    private static final int NOT_INSTALLED = 8;
    private static final int DOWNLOADING = 2;
    private static final int COMPLETED = 4;
    private static final int CANCELED = 6;
    private static final int PACK_UNAVAILABLE = -2;

    /**
     * Each entry is {status, bytesDownloaded, progress, errorCode}; recorder narrows the byte
     * count to int.
     */
    private final List<int[]> updates = new ArrayList<>();

    private AssetPackWrapper wrapper() {
        return AssetPackWrapperImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private IAssetPackManagerDownloadStatusCallback recorder(String packName) {
        return (name, status, totalBytes, bytesDownloaded, progress, errorCode) -> {
            if (name.equals(packName)) {
                updates.add(new int[]{status, (int) bytesDownloaded, progress, errorCode});
            }
        };
    }

    @Test
    public void monitoredPackDownloadsWithProgressAndGetsAPath() {
        AssetPackWrapper wrapper = wrapper();
        wrapper.removePack("stage_assets");
        int[][] queried = new int[1][];
        wrapper.queryPackStatus(new String[]{"stage_assets"}, (total, names, statuses, errors) -> queried[0] = statuses);
        // The query answers through the main looper, so queried[0] stays null until this
        // zero-length run.
        runFor(0);
        assertArrayEquals(new int[]{NOT_INSTALLED}, queried[0]);

        List<int[]> listened = new ArrayList<>();
        Object listener = wrapper.registerStatusListener((name, status, total, bytes, progress, error) -> listened.add(new int[]{status}));
        wrapper.monitorDownloads(new String[]{"stage_assets"}, recorder("stage_assets"));
        // Two simulated seconds must take the download from DOWNLOADING, through 50 percent, to
        // COMPLETED, with 16384 bytes and progress 100 in its last update.
        runFor(2000);

        assertEquals(DOWNLOADING, updates.get(0)[0]);
        int[] last = updates.get(updates.size() - 1);
        assertEquals(COMPLETED, last[0]);
        assertEquals(16384, last[1]);
        assertEquals(100, last[2]);
        assertTrue(updates.stream().anyMatch(u -> u[0] == DOWNLOADING && u[2] == 50));
        assertEquals(COMPLETED, listened.get(listened.size() - 1)[0]);
        String path = wrapper.getPackPath("stage_assets");
        // After completion the pack path must hold a file named after the pack with the .bundle
        // suffix.
        assertTrue(new File(path, "stage_assets.bundle").isFile());

        // A settled pack is reported once, without a new download.
        updates.clear();
        wrapper.unregisterListener(listener);
        // Monitoring an already completed pack must give exactly one COMPLETED update and no new
        // DOWNLOADING ones.
        wrapper.monitorDownloads(new String[]{"stage_assets"}, recorder("stage_assets"));
        runFor(2000);
        assertEquals(1, updates.size());
        assertEquals(COMPLETED, updates.get(0)[0]);

        wrapper.removePack("stage_assets");
        // After removal the path comes back as the empty string, not null.
        assertEquals("", wrapper.getPackPath("stage_assets"));
    }

    @Test
    public void unknownPackReportsItsErrorAndCancelStopsADownload() {
        AssetPackWrapper wrapper = wrapper();
        String[][] names = new String[1][];
        int[][] errors = new int[1][];
        // Of the two names queried, only missing_pack is expected back, with PACK_UNAVAILABLE as
        // its one error code.
        wrapper.queryPackStatus(new String[]{"base_assets", "missing_pack"}, (total, packNames, statuses, errorCodes) -> {
            names[0] = packNames;
            errors[0] = errorCodes;
        });
        wrapper.monitorDownloads(new String[]{"missing_pack"}, recorder("missing_pack"));
        runFor(0);
        assertArrayEquals(new String[]{"missing_pack"}, names[0]);
        assertArrayEquals(new int[]{PACK_UNAVAILABLE}, errors[0]);
        // The per-pack monitor callback carries the same error in its error code slot.
        assertEquals(PACK_UNAVAILABLE, updates.get(0)[3]);

        updates.clear();
        wrapper.removePack("base_assets");
        wrapper.monitorDownloads(new String[]{"base_assets"}, recorder("base_assets"));
        // 250 ms lets the download start but not finish, so the cancel lands while it is running.
        runFor(250);
        wrapper.cancelPacks(new String[]{"base_assets"});
        runFor(2000);
        assertEquals(CANCELED, updates.get(updates.size() - 1)[0]);
        // A cancelled pack has no path, the same as a removed one.
        assertEquals("", wrapper.getPackPath("base_assets"));
    }

    @Test
    public void cellularConfirmationReportsTheUsersAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        // The dialog only appears once the looper has run. The click's answer is delivered on a
        // later run. answers gets true for the positive button and false for the negative one.
        wrapper().showCellularDataConfirmation(activity, answers::add);
        runFor(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(0);
        wrapper().showCellularDataConfirmation(activity, answers::add);
        runFor(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runFor(0);
        assertEquals(List.of(true, false), answers);
    }
}
