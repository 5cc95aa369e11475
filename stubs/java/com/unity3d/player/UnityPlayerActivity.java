// Stand-in for the Unity engine's player activity (Unity's player classes are not served here).
// It shows a plain view in place of the game and passes the command line through
// updateUnityCommandLineArguments as the engine does at start.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
    public static final String STAND_IN_TEXT = "Unity player stand-in";

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        Log.d("Unity", "command line: " + cmdLine);

        FrameLayout player = new FrameLayout(this);
        player.setBackgroundColor(Color.rgb(32, 48, 96));
        TextView label = new TextView(this);
        label.setText(STAND_IN_TEXT);
        label.setTextColor(Color.WHITE);
        label.setTextSize(24);
        player.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(player);
    }
}
