// Stand-in for Unity's UnityPlayer, which only the Unity engine provides: just the activity the
// game runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** Set by UnityPlayerActivity when it is created. */
    public static Activity currentActivity;
}
