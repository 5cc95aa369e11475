package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.StringRes;

import com.callalin.core.util.NXStringUtil;

import java.util.Locale;

public class NXLocalizedString {
    private NXLocalizedString() {}

    /**
     * The string resource in the given locale ("ja", "ko_KR", "zh-TW"); the context's own locale
     * when none is given.
     */
    public static String getText(Context context, String locale, @StringRes int resId) {
        if (NXStringUtil.isNull(locale)) {
            return context.getString(resId);
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
