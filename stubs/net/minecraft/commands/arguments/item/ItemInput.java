// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// An item named in a command.
public class ItemInput {
    private final Item item;

    public ItemInput(Item item) {
        this.item = item;
    }

    public ItemStack createItemStack(int count) {
        return new ItemStack(item, count);
    }
}
