// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

// The integrated server: the three dimensions, the players, the commands, and the 20-per-second tick.
public class MinecraftServer {
    private final Path worldDirectory;
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile int tickCount;
    private NameAndId singleplayerOwner;

    public MinecraftServer(Path worldDirectory, Path serverDirectory) {
        this.worldDirectory = worldDirectory;
        this.serverDirectory = serverDirectory;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        levels.put(Level.END, new ServerLevel(this, Level.END));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public boolean isSingleplayer() {
        return true;
    }

    // The player whose world this integrated server runs (the host example's player).
    public void setSingleplayerOwner(NameAndId owner) {
        singleplayerOwner = owner;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        return profile.equals(singleplayerOwner);
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    // Queued; run on the server thread at the start of the next tick.
    public void execute(Runnable task) {
        // This always queues. The game's server runs the task at once when execute is called on
        // its own thread.
        tasks.add(task);
    }

    // One tick: the queued tasks (those there when the tick starts), every level, then Fabric's END_SERVER_TICK.
    public void tickServer() {
        tickCount++;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        for (ServerLevel level : levels.values()) level.tick();
        // Only the end event fires here. The game also fires Fabric's START_SERVER_TICK when a
        // tick begins.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
