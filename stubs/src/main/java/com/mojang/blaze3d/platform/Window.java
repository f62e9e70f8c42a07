// Stand-in for Blaze3D's Window: its GUI-scaled size and the keys held down (set by host key presses).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    // ---- Host extras (stand-in only) ----

    boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    public void pressKey(int key) {
        keysDown.add(key);
    }

    public void releaseKeys() {
        keysDown.clear();
    }
}
