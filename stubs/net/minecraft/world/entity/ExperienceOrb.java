// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

// An experience orb: falls, is absorbed by the player who touches it (the stand-in player keeps no experience),
// vanishes after 5 minutes.
public class ExperienceOrb extends Entity {
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        if (++age >= 6000) discard();
    }

    public void playerTouch(Player player) {
        if (!isRemoved()) discard();
    }
}
