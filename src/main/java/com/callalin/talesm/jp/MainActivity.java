/*
 * Activity built on UnityPlayerActivity that passes its lifecycle events to the NPAccount object
 * returned by getInstance(this): creation, new intents, activity results, permission results and
 * destruction. Back presses are ignored, and the command line is returned unchanged. Private
 * helpers choose a graphics preference from the device model and join command-line arguments with
 * a space.
 */
package com.callalin.talesm.jp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import kr.co.callalin.npaccount.NPAccount;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity {

    /**
     * Returns the incoming arguments untouched, so nothing is appended to the command line.
     */
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    /**
     * Returns false unconditionally, whatever the device.
     */
    private boolean preferES2() {
        return false;
    }

    // Device models on which Vulkan is preferred over OpenGL ES.
    private boolean preferVulkan() {
        // Build.MODEL is matched by prefix, so a model "SM-G973X" matches the "SM-G973" entry just
        // as "SM-G973" itself does.
        String model = Build.MODEL;
        Log.d("Unity Device", "Build Device Model Name :" + model);

        // The || chain stops at the first prefix that matches, and one match is enough for true. A
        // model that matches none of the prefixes gives false.
        boolean preferred = model.startsWith("H9493")
                || model.startsWith("H8416")
                || model.startsWith("H8216")
                || model.startsWith("H8296")
                || model.startsWith("SO-03K")
                || model.startsWith("H8324")
                || model.startsWith("H8314")
                || model.startsWith("SO-05K")
                || model.startsWith("H8116")
                || model.startsWith("H8166")
                || model.startsWith("SOV38")
                || model.startsWith("J8110")
                || model.startsWith("J8170")
                || model.startsWith("J9110")
                || model.startsWith("J9150")
                || model.startsWith("SOV40")
                || model.startsWith("SO-03L")
                || model.startsWith("J8210")
                || model.startsWith("J8270")
                || model.startsWith("J9210")
                || model.startsWith("SOV41")
                || model.startsWith("SO-01M")
                || model.startsWith("SH-Z20")
                || model.startsWith("SHV47")
                || model.startsWith("906SH")
                || model.startsWith("SH-03K")
                || model.startsWith("SH-M10")
                || model.startsWith("SH-M09")
                || model.startsWith("CPH1983")
                || model.startsWith("CPH1877")
                || model.startsWith("PBDM00")
                || model.startsWith("Z01QD")
                || model.startsWith("ZS600KL")
                || model.startsWith("ASUS_I001")
                || model.startsWith("I001DE")
                || model.startsWith("ZS676KS")
                || model.startsWith("SM-G973")
                || model.startsWith("SCV41")
                || model.startsWith("SM-F907")
                || model.startsWith("SM-N960")
                || model.startsWith("SCV40")
                || model.startsWith("SM-G960")
                || model.startsWith("SC-02K")
                || model.startsWith("SM-G965")
                || model.startsWith("SCV39")
                || model.startsWith("SC-03K")
                || model.startsWith("SM-G893")
                || model.startsWith("SMG-889")
                ;
        // The second log line is written only for matched models, which records each device that
        // got true.
        if (preferred) {
            Log.d("Unity Device", "Build Device Model Name prefer VULKAN :" + model);
        }
        return preferred;
    }

    private String appendCommandLineArgument(String cmdLine, String arg)
    {
        // A null or empty piece is dropped: ("-a", null) gives "-a", (null, "-b") gives "-b" and
        // ("-a", "-b") gives "-a -b".
        if (arg == null || arg.isEmpty()) return cmdLine;
        else if (cmdLine == null || cmdLine.isEmpty()) return arg;
        else return cmdLine + ' ' + arg;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NPAccount.getInstance(this) is looked up again in each callback instead of being kept in
        // a field, and it receives the same intent the activity got.
        NPAccount.getInstance(this).onNewIntent(intent);
    }

    /**
     * The body is empty and super is not called, so the superclass's back handling is skipped
     * entirely.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, then NPAccount gets the activity and the saved state, which
        // is null on a first launch.
        super.onCreate(savedInstanceState);
        NPAccount.getInstance(this).onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // billingDispose runs after super.onDestroy, as the last step of this activity's lifetime.
        super.onDestroy();
        NPAccount.getInstance(this).billingDispose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called here, so NPAccount alone handles the permission result.
        NPAccount.getInstance(this).onRequestPermissionsResult(this,requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike permission results, activity results reach both the superclass and NPAccount, in
        // that order.
        super.onActivityResult(requestCode, resultCode, data);
        NPAccount.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
    }
}
