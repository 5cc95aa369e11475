// Stand-in for the player type of the Play Games services v1 library (not served by Maven Central).
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {

    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();

    Uri getHiResImageUri();
}
