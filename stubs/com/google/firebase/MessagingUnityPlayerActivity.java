// Stand-in for Firebase's MessagingUnityPlayerActivity from its Unity SDK, which no registry here
// serves: a UnityPlayerActivity that handles no messages.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
