// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

// A thrown splash potion: breaks where it lands and gives its effects to the living entities within 4 blocks
// (weaker further away); a water bottle puts out their fire.
public class ThrownSplashPotion extends Projectile {
    private ItemStack item;

    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.SPLASH_POTION, level);
        setOwner(owner);
        this.item = stack.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    public void setItem(ItemStack stack) { this.item = stack.copy(); }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    protected void onHitEntity(Entity target) {
        splash(target);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        splash(null);
    }

    private void splash(Entity directHit) {
        PotionContents contents = item.get(DataComponents.POTION_CONTENTS);
        Potion potion = contents == null ? null : contents.potion().value();
        AABB area = getBoundingBox().inflate(4.0, 2.0, 4.0);
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, area)) {
            double distSqr = living.distanceToSqr(position());
            if (distSqr >= 16.0 || !living.isAlive()) continue;
            // Any potion without effects puts out fire here; in the game only water does this, and
            // water also hurts water-sensitive mobs.
            if (potion == null || potion.getEffects().isEmpty()) {
                living.clearFire();
                continue;
            }
            double scale = living == directHit ? 1.0 : 1.0 - Math.sqrt(distSqr) / 4.0;
            for (MobEffectInstance effect : potion.getEffects()) {
                // Only Instant Health acts at once here; Instant Damage is added as a timed
                // effect, whereas the game applies it at once.
                if (effect.getEffect() == MobEffects.INSTANT_HEALTH) {
                    living.heal((float) ((4 << effect.getAmplifier()) * scale));
                    continue;
                }
                int duration = (int) (scale * effect.getDuration() + 0.5);
                if (duration > 20) living.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier()));
            }
        }
        discard();
    }
}
