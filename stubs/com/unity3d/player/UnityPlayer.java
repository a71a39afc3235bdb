// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it prints each message
// that Unity would receive, one line each.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String target, String method, String text) {
        System.out.println("UnitySendMessage " + target + " " + method + " \"" + text + "\"");
    }
}
