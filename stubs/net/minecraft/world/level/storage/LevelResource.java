// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// A path inside the world folder (MinecraftServer.getWorldPath resolves it).
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
}
