// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

// A thrown ender pearl: where it lands (block or entity), its thrower is teleported; a player takes 5 damage.
public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.ENDER_PEARL, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    @Override
    protected void onHitEntity(Entity target) {
        land();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        land();
    }

    private void land() {
        Entity owner = getOwner();
        if (owner != null && owner.isAlive() && level() instanceof ServerLevel serverLevel) {
            owner.teleportTo(serverLevel, getX(), getY(), getZ(), Set.of(), owner.getYRot(), owner.getXRot(), false);
            owner.resetFallDistance();
            if (owner instanceof Player) owner.hurtServer(serverLevel, damageSources().fall(), 5.0F);
        }
        discard();
    }
}
