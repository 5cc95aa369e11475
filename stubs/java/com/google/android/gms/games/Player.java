// Stand-in for com.google.android.gms.games.Player (games library, v1).
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {

    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();

    Uri getHiResImageUri();
}
