// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.util;

public final class Mth {
    public static int floor(double v) { return (int) Math.floor(v); }

    /**
     * Exact here; the game's Mth.sin and cos read a lookup table.
     */
    public static float sin(float v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static float wrapDegrees(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
