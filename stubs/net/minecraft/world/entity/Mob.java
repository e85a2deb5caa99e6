// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

// A mob: a living entity that could have a target (no AI runs here).
public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    // No mob AI runs here, so a mob never picks a target.
    public LivingEntity getTarget() { return null; }
}
