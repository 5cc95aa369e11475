package kr.co.callalin.npaccount.services;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.util.NXToyApplicationInfoUtil;

/**
 * Service-level switches of the SDK, read from the application's settings (manifest meta-data).
 */
public class NXPService {

    /** Setting com.callalin.toy.UseSimpleSignUp: true opens the in-app simple sign-up page, else the web page. */
    private static final String SETTING_USE_SIMPLE_SIGN_UP = "UseSimpleSignUp";

    private static class Singleton {
        private static final NXPService instance = new NXPService();
    }

    public static NXPService getInstance() {
        return Singleton.instance;
    }

    private NXPService() {
    }

    public boolean useSimpleSignUp() {
        return NXToyApplicationInfoUtil.getBoolean(NXPApplicationManager.getInstance().getApplicationContext(),
                SETTING_USE_SIMPLE_SIGN_UP);
    }
}
