// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// A player: profile, 41-slot inventory (which also holds hands and armor), hunger, abilities, melee attack.
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public AbstractContainerMenu containerMenu; // the container screen the player has open, null when none

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() { }
    @Override
    public abstract boolean isSpectator();

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int index = Inventory.slotOf(slot, inventory.getSelectedSlot());
        return index < 0 ? super.getItemBySlot(slot) : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int index = Inventory.slotOf(slot, inventory.getSelectedSlot());
        if (index < 0) super.setItemSlot(slot, stack);
        else inventory.setItem(index, stack);
    }

    @Override
    protected float getWidthFor(Pose pose) { return pose == Pose.SLEEPING ? 0.2F : 0.6F; }
    @Override
    protected float getHeightFor(Pose pose) {
        return switch (pose) {
            case CROUCHING -> 1.5F;
            case SWIMMING, FALL_FLYING -> 0.6F;
            case SLEEPING, DYING -> 0.2F;
            default -> 1.8F;
        };
    }
    @Override
    public float getEyeHeight() {
        return switch (getPose()) {
            case CROUCHING -> 1.27F;
            case SWIMMING, FALL_FLYING -> 0.4F;
            case SLEEPING, DYING -> 0.2F;
            default -> 1.62F;
        };
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void tick() {
        super.tick();
        if (!isDeadOrDying()) foodData.tick(this);
    }

    // Players stay (dead) until they respawn.
    @Override
    protected void tickDeath() { deathTime++; }

    /**
     * Every non-empty slot is dropped and emptied on death with no check of the keepInventory game
     * rule, unlike Minecraft, where that rule keeps the inventory.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                spawnAtLocation(level, stack);
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) foodData.addExhaustion(amount);
    }

    // Melee hit with the held item's attack damage.
    public void attack(Entity target) {
        if (!target.isAttackable() || !(level() instanceof ServerLevel level)) return;
        // The full attack-damage attribute is dealt on every hit, unlike Minecraft, which scales
        // the damage by the attack cooldown and adds critical and enchantment damage.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurtServer(level, damageSources().playerAttack(this), damage)) {
            if (isSprinting() && target instanceof LivingEntity living) {
                double yaw = Math.toRadians(getYRot());
                living.knockback(0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            setSprinting(false);
        }
        causeFoodExhaustion(0.1F);
    }

    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }
}
