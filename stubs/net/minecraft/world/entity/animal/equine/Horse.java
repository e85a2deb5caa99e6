// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// A horse (always grown up here). A player can mount it; while it is untamed it now and then either accepts the
// rider (tamed) or throws them off and rears. Tamed and saddled, it walks where its rider steers.
public class Horse extends Mob {
    private static final int MAX_TEMPER = 100;
    private boolean tamed;
    private int temper;
    private boolean eating;
    private int standingTicks;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public boolean isBaby() { return false; }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public void setTemper(int temper) { this.temper = temper; }
    public int getMaxTemper() { return MAX_TEMPER; }

    public boolean isSaddled() { return getItemBySlot(EquipmentSlot.SADDLE).is(Items.SADDLE); }

    public void setEating(boolean eating) { this.eating = eating; }
    public void clearStanding() { this.standingTicks = 0; }

    // A tamed horse takes the saddle held in that hand; otherwise the player climbs on.
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (tamed && !isSaddled() && held.is(Items.SADDLE)) {
            setItemSlot(EquipmentSlot.SADDLE, held.split(1));
            return InteractionResult.SUCCESS;
        }
        if (!isVehicle() && player.startRiding(this)) return InteractionResult.SUCCESS;
        return InteractionResult.PASS;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return tamed && isSaddled() && getFirstPassenger() instanceof Player rider ? rider : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (standingTicks > 0) standingTicks--;
        if (!tamed && getFirstPassenger() instanceof Player rider && getRandom().nextInt(50) == 0) {
            if (getRandom().nextInt(MAX_TEMPER) < temper) {
                tamed = true;
            } else {
                temper = Math.min(MAX_TEMPER, temper + 5);
                rider.stopRiding();
                standingTicks = 20;
            }
        }
    }

    // Steered by its rider: faces where they look, walks by their input, hops up single steps.
    @Override
    public void travel(Vec3 input) {
        LivingEntity rider = getControllingPassenger();
        if (eating || standingTicks > 0) {
            input = Vec3.ZERO;
        } else if (rider != null) {
            setYRot(rider.getYRot());
            setYBodyRot(rider.getYRot());
            setYHeadRot(rider.getYRot());
            float forward = rider.zza <= 0.0F ? rider.zza * 0.25F : rider.zza;
            input = new Vec3(rider.xxa * 0.5F, 0.0, forward);
            if (horizontalCollision && onGround() && forward > 0.0F) jumpFromGround();
        }
        super.travel(input);
    }
}
