// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

// Lit TNT: falls, counts its fuse down, then explodes with power 4 (breaking blocks, hurting entities).
public class PrimedTnt extends Entity {
    private int fuse = 80;

    // The owner would only get the credit for kills, which nothing here keeps.
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(EntityType.TNT, level);
        setPos(x, y, z);
        double angle = getRandom().nextDouble() * Math.PI * 2.0;
        setDeltaMovement(-Math.sin(angle) * 0.02, 0.2, -Math.cos(angle) * 0.02);
    }

    public void setFuse(int fuse) { this.fuse = fuse; }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (--fuse <= 0) {
            discard();
            // Explodes on any side; Minecraft explodes primed TNT only on the server.
            level().explode(this, getX(), getY() + getBbHeight() / 16.0, getZ(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }
}
