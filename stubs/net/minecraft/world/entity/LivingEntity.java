// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// An entity with health, attributes, equipment, effects, item use, jumping and input-driven travel.
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float absorptionAmount;
    public int invulnerableTime;
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    public float xxa, yya, zza;
    protected boolean jumping;
    private int noJumpDelay;
    private boolean fallFlying;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    public float yHeadRot, yBodyRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        registerAttribute(Attributes.MAX_HEALTH, 20.0);
        registerAttribute(Attributes.ARMOR, 0.0);
        registerAttribute(Attributes.ARMOR_TOUGHNESS, 0.0);
        registerAttribute(Attributes.ATTACK_DAMAGE, 1.0);
        registerAttribute(Attributes.MOVEMENT_SPEED, 0.1);
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.EMPTY);
        this.health = (float) attributes.get(Attributes.MAX_HEALTH).getValue(); // subclasses are not set up yet
    }

    // ── attributes ──
    protected void registerAttribute(Holder<Attribute> attribute, double base) {
        attributes.put(attribute, new AttributeInstance(attribute, base));
    }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }
    // Base value plus the modifiers of the worn equipment.
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // Only flat equipment amounts are added, and the sum is not clamped to the attribute's
        // range, whereas Minecraft's attribute map applies every modifier operation and clamps the
        // result.
        double[] value = {instance == null ? attribute.value().getDefaultValue() : instance.getValue()};
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            stack.forEachModifier(slot, (holder, modifier) -> {
                if (holder.is(attribute)) value[0] += modifier.amount();
            });
        }
        return value[0];
    }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    // ── health ──
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    // ── damage ──
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    public final boolean hurt(DamageSource source, float amount) {
        return level() instanceof ServerLevel serverLevel && hurtServer(serverLevel, source, amount);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Within the cooldown every hit is refused here; Minecraft instead lets a stronger hit
        // deal the difference over the last damage taken.
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) return false;
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            // Armor toughness is ignored here, unlike Minecraft's formula: 10 armor always cuts 8
            // damage by 10/25 to 4.8.
            amount *= 1.0F - Math.min(20, getArmorValue()) / 25.0F;
        }
        if (absorptionAmount > 0) {
            float absorbed = Math.min(absorptionAmount, amount);
            absorptionAmount -= absorbed;
            amount -= absorbed;
        }
        invulnerableTime = 20;
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            double dx = attacker.getX() - getX();
            double dz = attacker.getZ() - getZ();
            knockback(0.4, dx, dz);
        }
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void knockback(double strength, double x, double z) {
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-5) return;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x / length * strength, 0, z / length * strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        setHealth(0.0F);
        setPose(Pose.DYING);
        stopRiding();
        if (level() instanceof ServerLevel serverLevel) {
            dropAllDeathLoot(serverLevel, source);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    /**
     * Only worn and held items drop here; no loot table or experience drops as in Minecraft.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // Plain death: the body stays for 20 ticks, then goes.
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    protected void checkFallDamage() {
        double distance = fallDistance;
        if (distance > 3.0 && !hasEffect(MobEffects.SLOW_FALLING)) {
            // Jump Boost and fall-related attributes do not change this damage, unlike in
            // Minecraft; a 7-block fall deals ceil(7 - 3) = 4.
            hurt(damageSources().fall(), (float) Math.ceil(distance - 3.0));
        }
    }

    // ── equipment ──
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // The arm swing is an animation for clients; there are none.
    public void swing(InteractionHand hand) { }

    // ── effects ──
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null || effect.getAmplifier() > old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && old.getDuration() >= 0 && (effect.getDuration() < 0 || effect.getDuration() > old.getDuration())) {
            activeEffects.put(effect.getEffect(), effect);
            if (effect.getEffect() == MobEffects.ABSORPTION) {
                setAbsorptionAmount(Math.max(absorptionAmount, 4.0F * (effect.getAmplifier() + 1)));
            }
            return true;
        }
        return false;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance effect = it.next();
            // Regeneration is the only effect acting each tick here; Poison, Wither and the others
            // do nothing, unlike in Minecraft.
            if (effect.getEffect() == MobEffects.REGENERATION && tickCount % Math.max(1, 50 >> effect.getAmplifier()) == 0) {
                heal(1.0F);
            }
            if (!effect.tickDown()) {
                it.remove();
                if (effect.getEffect() == MobEffects.ABSORPTION) setAbsorptionAmount(0.0F);
            }
        }
    }

    // ── item use ──
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        // Every item is used for a fixed 72000 ticks here, not for the item's own use duration as
        // in Minecraft.
        useItemRemaining = 72000;
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }

    // ── movement ──
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Jump height is fixed at 0.42; jump strength and Jump Boost are ignored here, unlike in
        // Minecraft.
        setDeltaMovement(motion.x, 0.42, motion.z);
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
    }
    public boolean isFallFlying() { return fallFlying; }
    protected void setFallFlying(boolean flying) {
        this.fallFlying = flying;
        setPose(flying ? Pose.FALL_FLYING : Pose.STANDING);
    }
    @Override
    public float getYHeadRot() { return yHeadRot; }
    @Override
    public void setYHeadRot(float headRot) { this.yHeadRot = headRot; }
    @Override
    public void setYBodyRot(float bodyRot) { this.yBodyRot = bodyRot; }

    @Override
    public void tick() {
        baseTick();
        tickAir();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (!level().isClientSide()) tickEffects();
        // Running out only ends the use; nothing is eaten or drunk, unlike in Minecraft.
        if (isUsingItem() && --useItemRemaining <= 0) stopUsingItem();
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
    }

    // Air runs out with the eyes under water (then drowning hurts), and refills outside.
    private void tickAir() {
        if (isEyeInFluid(FluidTags.WATER)) {
            if (--airSupply <= -20) {
                airSupply = 0;
                hurt(damageSources().drown(), 2.0F);
            }
        } else if (airSupply < getMaxAirSupply()) {
            airSupply = Math.min(getMaxAirSupply(), airSupply + 4);
        }
    }

    // Jumping and travel from the xxa/yya/zza input, when this side simulates the movement.
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (!canSimulateMovement()) return;
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        travel(new Vec3(xxa * 0.98, yya, zza * 0.98));
    }

    // Accelerates along the look direction from the input, applies gravity, moves and slows down.
    public void travel(Vec3 input) {
        float speed = onGround() ? getSpeed() * (isSprinting() ? 1.3F : 1.0F) : 0.02F;
        moveRelative(speed, input);
        boolean inFluid = isInWater() || isInLava();
        if (fallFlying) {
            Vec3 look = getLookAngle();
            setDeltaMovement(getDeltaMovement().add(look.x * 0.1, look.y * 0.1 - getGravity() * 0.25, look.z * 0.1).multiply(0.99, 0.98, 0.99));
        } else {
            setDeltaMovement(getDeltaMovement().add(0.0, inFluid ? -getGravity() / 4.0 : -getGravity(), 0.0));
        }
        move(MoverType.SELF, getDeltaMovement());
        // Ground friction is 0.546 (0.6 times 0.91) on every block; Minecraft uses the block
        // underfoot, so ice does not slide here.
        double friction = inFluid ? 0.8 : onGround() ? 0.546 : 0.91;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x * friction, m.y * (inFluid ? 0.8 : 0.98), m.z * friction);
        if (fallFlying && (onGround() || !getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA))) setFallFlying(false); // gliding needs an elytra worn
    }

    public void moveRelative(float speed, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 in = (length > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }
}
