/*
 * Stand-in for the Unity engine's UnityPlayer, which the game brings and which can't be had here.
 * It only records what the plug-in sends to Unity: each delivery is printed on one line and kept
 * in order, so a run and a test can read what reached Unity.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each delivery as {gameObject, methodName, message}, in the order sent. */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity <- " + gameObject + "." + methodName + " " + message);
        sent.add(new String[]{gameObject, methodName, message});
    }
}
