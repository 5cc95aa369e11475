// Stand-in for the Unity player's mobile data confirmation callback (Unity's player classes are not available here).
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean confirmed);
}
