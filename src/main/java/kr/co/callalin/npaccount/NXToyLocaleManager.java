/*
 * Singleton that holds an application context and reads string resources through NXLocalizedString
 * in the locale stored in the common preferences. When no locale is stored, the context's own
 * locale is used. Country lookup tries three sources in order. The no-argument getInstance fills
 * the context from the application manager only when none is set yet. getInstance(Context)
 * overwrites the context on every call with that context's application context.
 */
package kr.co.callalin.npaccount;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.locale.NXPStringResourceReader;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.util.NXStringUtil;

import java.util.Locale;

import kr.co.callalin.mdev.android.util.NXLocalizedString;

/**
 * Reads the SDK's strings in the locale saved in the common preferences (not the device locale)
 * and tells the user's country.
 */
public class NXToyLocaleManager implements NXPStringResourceReader {
    private Context context;

    private static class LazyHolder {
        private static final NXToyLocaleManager INSTANCE = new NXToyLocaleManager();
    }

    private NXToyLocaleManager() {}

    public static NXToyLocaleManager getInstance() {
        NXToyLocaleManager manager = LazyHolder.INSTANCE;
        // The context is filled only once here; a context already set through getInstance(Context)
        // is kept.
        if (manager.context == null) {
            manager.context = NXPApplicationManager.getInstance().getApplicationContext();
        }
        return manager;
    }

    public static NXToyLocaleManager getInstance(Context context) {
        // The application context is stored rather than the passed one, so the singleton does not
        // keep a reference to an activity.
        LazyHolder.INSTANCE.context = context.getApplicationContext();
        return LazyHolder.INSTANCE;
    }

    @NonNull
    @Override
    public String getString(@StringRes int resId) {
        // The locale is read on every call, so a locale saved later applies to the next string
        // without rebuilding anything.
        String locale = NXToyCommonPreferenceController.getInstance().getLocale();
        return NXLocalizedString.getText(context, locale, resId);
    }

    /**
     * The saved country, else the country first seen at start, else the device's.
     */
    @NonNull
    public Country getCountry() {
        NXToyCommonPreferenceController preference = NXToyCommonPreferenceController.getInstance();
        String code = preference.getCountry();
        // The first-seen country is used only when isNull reports that no country has been saved.
        if (NXStringUtil.isNull(code)) {
            code = preference.getInitialCountry();
        }
        if (NXStringUtil.isNull(code)) {
            // Locale.getCountry returns "" when the default locale has no region, so the resulting
            // Country can hold an empty code.
            code = Locale.getDefault().getCountry();
        }
        return new Country(code);
    }

    public static class Country {
        private final String countryCode;

        public Country(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
