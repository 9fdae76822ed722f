// Stand-in for Unity's com.unity3d.player.UnityPlayer (the host game's player, shipped only with the
// Unity editor): the activity the game runs in and the messages sent to the game's objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, in order, each as [object, method, message]. */
    public static final List<List<String>> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        sentMessages.add(Arrays.asList(obj, method, msg));
        System.out.println("UnitySendMessage(" + obj + ", " + method + ", " + msg + ")");
    }
}
