// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

// A lightning strike: on its first tick it strikes every entity within 3 blocks (Entity.thunderHit), then fades.
public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        baseTick();
        if (tickCount == 1 && level() instanceof ServerLevel serverLevel) {
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 6.0, getZ() + 3.0);
            for (Entity e : serverLevel.getEntities(this, area)) {
                if (e.isAlive()) e.thunderHit(serverLevel, this);
            }
        }
        if (--life < 0) discard();
    }
}
