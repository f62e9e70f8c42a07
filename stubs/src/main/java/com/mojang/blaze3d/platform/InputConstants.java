// Stand-in for Blaze3D's InputConstants: key codes and key polling against the stand-in window.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {}

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }
}
