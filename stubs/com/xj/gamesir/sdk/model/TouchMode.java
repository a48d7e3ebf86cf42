// Stand-in for the GameSir gamepad SDK: how the gamepad's buttons map to the screen.
package com.xj.gamesir.sdk.model;

public enum TouchMode {
    ABXYMode
}
