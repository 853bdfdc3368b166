package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which hosts this library in a real game; only the
 * member the library reads. The game sets it to its running activity.
 */
public class UnityPlayer
{
    /**
     * A real Unity player sets this itself. Here only the tests assign it.
     */
    public static Activity currentActivity;
}
