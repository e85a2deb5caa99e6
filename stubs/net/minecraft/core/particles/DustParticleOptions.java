// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public String toString() { return "minecraft:dust(" + Integer.toHexString(color) + ", " + scale + ")"; }
}
