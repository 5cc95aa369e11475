/*
 * Robolectric tests of the NXPNgsm singleton with the module option on and off: initialize and run
 * must each call their completion callback, and when on, the module's messages under the Ngsm tag
 * must follow init, run, pause and resume. Completions are counted in an AtomicInteger, and
 * awaitMain idles the main looper until the count is reached.
 */
package kr.co.callalin.npaccount.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.npaccount.setting.NPOptions;

@RunWith(RobolectricTestRunner.class)
public class NXPNgsmTest {
    /**
     * At most 100 rounds of 20 ms, about two seconds; it returns without failing, leaving callers
     * to assert the count.
     */
    private static void awaitMain(AtomicInteger counter, int expected) throws InterruptedException {
        for (int i = 0; i < 100 && counter.get() < expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> ngsmLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ngsm")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void enabledModuleInitializesRunsAndFollowsTheProcess() throws Exception {
        // Runs androidx.startup's provider, which executes the initializers registered in the
        // manifest, before the module is enabled and used.
        Robolectric.setupContentProvider(InitializationProvider.class);
        NPOptionManager.getInstance().setOptions(new NPOptions(true));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        AtomicInteger completed = new AtomicInteger();

        NXPNgsm.getInstance().initialize(controller.get(), 2468, completed::incrementAndGet);
        awaitMain(completed, 1);
        NXPNgsm.getInstance().run("npa-code", "1001", completed::incrementAndGet);
        awaitMain(completed, 2);
        // Pausing, stopping and restarting the activity after run is expected to add the paused
        // and resumed messages right after the run message.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, completed.get());
        List<String> logs = ngsmLogs();
        // Messages are located relative to the init line, so Ngsm logs written before it do not
        // shift the indexes.
        int init = logs.indexOf("init serviceId:2468 activity:android.app.Activity");
        assertEquals(logs.toString(), "run npaCode:npa-code npsn:1001", logs.get(init + 1));
        assertEquals("paused, paused:true", logs.get(init + 2));
        assertEquals("resumed, paused:false", logs.get(init + 3));
    }

    @Test
    public void disabledModuleStillCompletesEveryCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The option is turned off after the activity exists; both callbacks must still fire while
        // nothing is logged under Ngsm.
        NPOptionManager.getInstance().setOptions(new NPOptions(false));
        AtomicInteger completed = new AtomicInteger();

        NXPNgsm.getInstance().initialize(activity, 2468, completed::incrementAndGet);
        NXPNgsm.getInstance().run("npa-code", "1001", completed::incrementAndGet);
        awaitMain(completed, 2);

        assertEquals(2, completed.get());
        assertTrue(ngsmLogs().isEmpty());
    }
}
