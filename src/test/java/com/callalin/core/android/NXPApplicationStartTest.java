package com.callalin.core.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.callalin.talesm.jp.MainActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.npaccount.setting.NPOptions;

/**
 * The app start as Android runs it: application, startup provider, MainActivity on the Unity
 * player stand-in, and the application callbacks of NXLog, NXPEventKeys and NXPNgsm.
 * A config no other test has gives it a sandbox of its own (the package it names holds no class,
 * so nothing runs differently): a request line that an earlier test's application writes late in
 * the shared sandbox cannot reach this test's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.callalin.core.android.startsandbox")
public class NXPApplicationStartTest {
    @Test
    public void startShowsUnityStandInAndFiresApplicationCallbacksOnce() throws InterruptedException {
        Robolectric.setupContentProvider(InitializationProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup player = (ViewGroup) content.getChildAt(0);
        TextView label = (TextView) player.getChildAt(0);
        assertEquals(UnityPlayerActivity.STAND_IN_TEXT, label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        // NXLog: its application callback logs once.
        assertEquals(1, countToyLog("NXLog.onApplicationCreated"));

        // NXPEventKeys: its application callback asks the toy server for the event keys once.
        String infoRequest = "postRequest http://127.0.0.1:18480/toy/eventkeys/info";
        for (int i = 0; i < 100 && countToyLog(infoRequest) == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(1, countToyLog(infoRequest));

        // NXPNgsm: its application callback put one observer on the process lifecycle.
        NPOptions before = NPOptionManager.getInstance().getOptions();
        NPOptionManager.getInstance().setOptions(new NPOptions(true));
        try {
            long resumes = countToyLog("ngsmResume");
            NXPProcessLifecycleCallbackManager.getInstance().onResume(ProcessLifecycleOwner.get());
            assertEquals(resumes + 1, countToyLog("ngsmResume"));
        } finally {
            NPOptionManager.getInstance().setOptions(before);
        }
    }

    private static long countToyLog(String text) {
        return ShadowLog.getLogsForTag("ToyLog").stream().filter(item -> item.msg.contains(text)).count();
    }
}
