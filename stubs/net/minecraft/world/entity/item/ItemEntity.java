// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// An item stack lying in the world: falls, can be picked up after a short delay, vanishes after 5 minutes.
public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay = 10;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        this.item = stack;
        setPos(x, y, z);
        setYRot(getRandom().nextFloat() * 360.0F);
        setDeltaMovement(getRandom().nextDouble() * 0.2 - 0.1, 0.2, getRandom().nextDouble() * 0.2 - 0.1);
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (++age >= 6000) discard();
    }

    // The player takes as much of the stack as fits in their inventory.
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || isRemoved() || item.isEmpty()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
