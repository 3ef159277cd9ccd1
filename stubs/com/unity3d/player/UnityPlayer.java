// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): only the field that this
// project reads, the activity that the engine runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /**
     * Nothing in this stub assigns it, so it stays null unless set; Unity's engine sets it.
     */
    public static Activity currentActivity;
}
