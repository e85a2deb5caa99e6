// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

// A level on the server: ticks its entities (vehicles carry their riders); particles and entity events have no client to go to.
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    // Takes an entity out of this level's list without removing it (it moves to another level).
    public void removeEntity(Entity entity) { entities.remove(entity); }

    // One game tick: every entity not riding ticks, then its riders ride along; removed entities leave the level.
    public void tick() {
        for (Entity entity : entities) {
            if (entity.isRemoved() || entity.isPassenger() || entity.level() != this) continue;
            entity.tick();
            tickPassengers(entity);
        }
        entities.removeIf(Entity::isRemoved);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger.isRemoved() || passenger.getVehicle() != vehicle) continue;
            passenger.rideTick();
            tickPassengers(passenger);
        }
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    public void broadcastEntityEvent(Entity entity, byte event) { }
}
