/*
 * Robolectric tests of NXPBanUserHandler as the handler of a sign-in request posted through
 * NXToyRequestPostman to a PlatformServer. For a banned account the handler shows a popup and
 * dispatches the result only after it, and for others it passes the result straight to the
 * listener. signIn polls the main looper until either a result is dispatched or an alert exists,
 * so each test sees the state right after whichever comes first.
 */
package kr.co.callalin.npaccount.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.result.NXToyResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NXPBanUserHandlerTest {

    /** SHA-512 hex of "arena-pass-1", the password of the accounts in stubs/server/data/accounts.json. */
    private static final String PASSWORD_HASH = "d0607106ccee53b12cc96d4dc6c804b61448bf1761dc39f003a2215f6dfa1188"
            + "792b6f1aa86115380e1eaaecd694706f800fd1ec96d1b4300e3d661e58fd6f35";

    private PlatformServer server;
    private Activity activity;
    /**
     * Results handed to the handler's listener; its size shows how many times the handler
     * dispatched.
     */
    private final List<NXToyResult> dispatched = new ArrayList<>();

    @Before
    public void setUp() {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bannedSignInShowsPopupAndDispatchesOnceAfterIt() {
        // The banned account's popup shows the message with code 2001, and nothing is dispatched
        // while it is open.
        signIn("banned@example.com", new NXPBanUserHandler(activity, dispatched::add));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This account is banned.(2001)", shadowOf(popup).getMessage().toString());
        assertTrue(dispatched.isEmpty());

        // Clicking the positive button and then cancelling must still dispatch exactly once, with
        // the AUTH_BANNED_USER code.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        popup.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dispatched.size());
        assertEquals(NXToyErrorCode.AUTH_BANNED_USER.getCode(), dispatched.get(0).errorCode);
    }

    @Test
    public void otherResultDispatchesAtOnceWithoutPopup() {
        List<Boolean> flags = new ArrayList<>();
        // The three-argument listener form, used to read the hasBannedError flag, which must be
        // false here with no alert shown.
        signIn("player@example.com", new NXPBanUserHandler(activity,
                (hasBannedError, needToRedirect, result) -> {
                    flags.add(hasBannedError);
                    dispatched.add(result);
                }));
        assertEquals(1, dispatched.size());
        assertEquals(0, dispatched.get(0).errorCode);
        assertEquals(Boolean.FALSE, flags.get(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void signIn(String id, NXPBanUserHandler handler) {
        // The id is used both as the login id and in the optional body, with the password hash
        // passed as a char array and the NXArena login type.
        NXToySignInRequest request = new NXToySignInRequest(new NXPAuthRequestCredential(0, null), id,
                PASSWORD_HASH.toCharArray(), "uuid-1", "uuid-2", NXToyLoginType.LoginTypeNXArena.getValue(),
                new NXToySignInRequestOptionalBody(id));
        NXToyRequestPostman.getInstance().postRequest(request, handler);
        // Ten-second limit; on timeout the loop simply ends and the assertions that follow fail.
        long end = System.currentTimeMillis() + 10000;
        while (dispatched.isEmpty() && ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
