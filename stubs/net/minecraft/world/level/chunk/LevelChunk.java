// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// The stand-in world keeps no chunks; this only records the loaded flag the mod sets.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private volatile boolean loaded = true;

    public void setLoaded(boolean loaded) { this.loaded = loaded; }
}
