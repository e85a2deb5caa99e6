// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.projectile.arrow;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// A thrown trident: 8 damage, bounces back off what it hits; with Loyalty it then flies back to its thrower.
public class ThrownTrident extends AbstractArrow {
    private final int loyalty;
    private boolean dealtDamage;

    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.TRIDENT, level, owner, 8.0);
        // Only the Loyalty level is taken from the stack; the game also keeps the trident item so
        // that a landed trident can be picked up, which this stub does not.
        this.loyalty = loyaltyOf(stack);
    }

    private static int loyaltyOf(ItemStack stack) {
        for (Object2IntMap.Entry<Holder<Enchantment>> e : stack.getEnchantments().entrySet()) {
            if (e.getKey().is(Enchantments.LOYALTY)) return e.getIntValue();
        }
        return 0;
    }

    @Override
    public void tick() {
        Entity owner = getOwner();
        if (loyalty > 0 && (dealtDamage || inGround) && owner != null && owner.isAlive() && owner.level() == level()) {
            // Returning: no collisions, pulled towards the thrower's eyes.
            baseTick();
            inGround = false;
            onGround = false;
            Vec3 toOwner = owner.getEyePosition().subtract(position());
            Vec3 pull = toOwner.lengthSqr() > 1.0E-6 ? toOwner.normalize().scale(0.05 * loyalty) : Vec3.ZERO;
            setDeltaMovement(getDeltaMovement().scale(0.95).add(pull));
            setPos(position().add(getDeltaMovement()));
            return;
        }
        super.tick();
    }

    @Override
    protected DamageSource damageSource(Entity owner) {
        return damageSources().source("trident", this, owner != null ? owner : this);
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        return !dealtDamage && super.canHitEntity(e);
    }

    @Override
    protected void onHitEntity(Entity target) {
        super.onHitEntity(target);
        dealtDamage = true;
    }

    @Override
    protected void afterHurting(Entity target) {
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
    }
}
