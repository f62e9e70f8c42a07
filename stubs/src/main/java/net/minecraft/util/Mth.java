// Stand-in for Minecraft's Mth: the math helpers this mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /**
     * Uses exact Math.sin, while the real Mth.sin reads a precomputed table, so results differ
     * slightly.
     */
    public static float sin(double value) { return (float) Math.sin(value); }

    /** The angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
