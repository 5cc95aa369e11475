/*
 * Reads device facts from Build and app version facts from the package manager through the SDK's
 * stored context.
 */
package com.callalin.nexonanalyticssdk.feature.systemsnapshot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.callalin.nexonanalyticssdk.core.NxContextManager;
import com.callalin.nexonanalyticssdk.util.NxLogcat;

/**
 * Device and app facts that go into every log.
 */
public class NxSystemInfo {

    private NxSystemInfo() {
    }

    public static NxSystemInfo getInstance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final NxSystemInfo INSTANCE = new NxSystemInfo();
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public String getOsName() {
        // Prefixed so the value reads as an OS name, followed by the release string from Build.
        return "Android " + Build.VERSION.RELEASE;
    }

    public long getVersionCode() {
        // The package info is looked up again on every call; any failure, a missing context
        // included, is logged and gives 0 here and null from getVersionName.
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.getLongVersionCode();
    }

    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    public String getDeviceCodeName() {
        return Build.DEVICE;
    }

    private PackageInfo packageInfo() {
        // The package name is the context's own, so the versions are the host app's.
        Context context = NxContextManager.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            NxLogcat.e("NxSystemInfo, " + e);
            return null;
        }
    }
}
