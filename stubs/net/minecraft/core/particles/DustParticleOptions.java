// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    /**
     * Colour and scale are dropped here. The game's options keep both for drawing the particle.
     */
    public DustParticleOptions(int color, float scale) {
    }
}
