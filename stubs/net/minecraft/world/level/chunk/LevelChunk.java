// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// The stand-in world keeps no chunks; the loaded flag the mod sets changes nothing.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    public void setLoaded(boolean loaded) { }
}
