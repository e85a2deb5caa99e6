// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// A plain arrow shot by a bow or crossbow (the weapon changes nothing here).
public class Arrow extends AbstractArrow {
    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack weapon) {
        super(EntityType.ARROW, level, owner, 2.0);
    }
}
