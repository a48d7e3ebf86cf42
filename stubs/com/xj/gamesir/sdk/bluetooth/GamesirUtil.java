// Stand-in for the GameSir gamepad SDK: its log tag.
package com.xj.gamesir.sdk.bluetooth;

public class GamesirUtil {
    public static String LOGTAG = "Gamesir";
}
