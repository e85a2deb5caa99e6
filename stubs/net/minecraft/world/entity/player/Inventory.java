// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

// A player's 41 slots: 0-8 hotbar, 9-35 main, 36 feet, 37 legs, 38 chest, 39 head, 40 offhand.
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }
    public ItemStack setSelectedItem(ItemStack stack) {
        ItemStack old = items[selected];
        items[selected] = stack == null ? ItemStack.EMPTY : stack;
        return old;
    }

    // Moves the stack into the main slots (0-35): onto equal stacks first, then into empty slots; true if all of it fit.
    public boolean add(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, stack)) continue;
            int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
            if (moved > 0) {
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) items[i] = stack.split(stack.getCount());
        }
        return stack.isEmpty();
    }

    // Inventory slot that holds an equipment slot, or -1 (body/saddle are not in a player's inventory).
    static int slotOf(EquipmentSlot slot, int selected) {
        return switch (slot) {
            case MAINHAND -> selected;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFFHAND -> SLOT_OFFHAND;
            default -> -1;
        };
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < items.length; i++) items[i] = other.getItem(i);
        selected = other.getSelectedSlot();
    }
}
