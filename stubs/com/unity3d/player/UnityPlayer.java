// Stand-in for the Unity engine's player class (the engine is a host and is not rebuilt): the host
// sets the activity the game runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
