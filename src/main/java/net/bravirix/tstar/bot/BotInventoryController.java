/*
 * Manages a bot's gear. Each tick it pulls nearby dropped items and experience orbs onto the bot,
 * and when the bot is not capacity-locked and bot.tickDelay(20) reports true, it rescans the
 * inventory for the best sword, pickaxe and armor and equips upgrades. Equipment changes are
 * mirrored into fixed inventory slots and raise the persisted best-gear records. Those records
 * leave and return through PersistentGearData via snapshotPersistentGear and applyPersistentGear.
 * handleDeathDrops uses the manager's GearPersistenceMode to decide what drops and whether the
 * records are cleared.
 */
package net.bravirix.tstar.bot;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.bravirix.tstar.TerminatorStarMod;

public class BotInventoryController {
    /**
     * Amount added to each side of the bot's bounding box when scanning for items and orbs, so the
     * scan reaches 1.8 blocks past the hitbox in every direction.
     */
    private static final double PICKUP_RADIUS = 1.8D;

    private final Bot bot;
    /**
     * Best sword recorded so far; EMPTY means none, which findBestSwordInInventory and the
     * death-drop slot search then score like any empty stack.
     */
    private ItemStack persistedSword = ItemStack.EMPTY;
    private ItemStack persistedPickaxe = ItemStack.EMPTY;
    /**
     * Best armor per slot; the constructor and clearPersistentGear put EMPTY in all four armor
     * slots, so get() on those keys does not return null.
     */
    private final EnumMap<EquipmentSlot, ItemStack> persistedArmor = new EnumMap<>(EquipmentSlot.class);

    public BotInventoryController(Bot bot) {
        this.bot = bot;
        persistedArmor.put(EquipmentSlot.HEAD, ItemStack.EMPTY);
        persistedArmor.put(EquipmentSlot.CHEST, ItemStack.EMPTY);
        persistedArmor.put(EquipmentSlot.LEGS, ItemStack.EMPTY);
        persistedArmor.put(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    /**
     * Pickup runs on every call, even while capacity-locked; only the gear re-evaluation is gated
     * by the lock and the 20-tick delay.
     */
    public void tick() {
        pickupNearbyLootAndXp();
        if (isCapacityLocked())
            return;

        if (bot.tickDelay(20))
            reevaluateAndEquipBestGear();
    }

    /**
     * Mirrors the slot into the inventory first, then lets the new stack raise the persisted
     * record; offhand changes are mirrored but never persisted.
     */
    public void onEquipmentSlotUpdated(EquipmentSlot slot, ItemStack stack) {
        syncEquipmentSlotToInventory(slot, stack);
        updatePersistenceFromEquippedSlot(slot, stack);
    }

    /**
     * Replays all six equipment slots through onEquipmentSlotUpdated so the inventory mirror and
     * persisted records match what the bot currently wears.
     */
    public void syncCurrentEquipmentToInventory() {
        onEquipmentSlotUpdated(EquipmentSlot.MAINHAND, bot.getItemBySlot(EquipmentSlot.MAINHAND));
        onEquipmentSlotUpdated(EquipmentSlot.OFFHAND, bot.getItemBySlot(EquipmentSlot.OFFHAND));
        onEquipmentSlotUpdated(EquipmentSlot.HEAD, bot.getItemBySlot(EquipmentSlot.HEAD));
        onEquipmentSlotUpdated(EquipmentSlot.CHEST, bot.getItemBySlot(EquipmentSlot.CHEST));
        onEquipmentSlotUpdated(EquipmentSlot.LEGS, bot.getItemBySlot(EquipmentSlot.LEGS));
        onEquipmentSlotUpdated(EquipmentSlot.FEET, bot.getItemBySlot(EquipmentSlot.FEET));
    }

    /**
     * Falls back in order: held sword, persisted sword, best inventory sword, then the
     * progression's main-hand item; each result is a copy, so callers cannot alter the bot's own
     * stacks.
     */
    public ItemStack getPreferredMainHandItem() {
        ItemStack current = bot.getItemBySlot(EquipmentSlot.MAINHAND);
        if (BotGearScoring.isSword(current))
            return current.copy();

        if (BotGearScoring.isSword(persistedSword))
            return persistedSword.copy();

        ItemStack bestInventorySword = findBestSwordInInventory();
        if (!bestInventorySword.isEmpty())
            return bestInventorySword.copy();

        return bot.getProgression().getMainHandItem().copy();
    }

    /**
     * Same fallback chain as getPreferredMainHandItem, except the last step is a new diamond
     * pickaxe, so the result is never empty.
     */
    public ItemStack getPreferredPickaxeItem() {
        ItemStack current = bot.getItemBySlot(EquipmentSlot.MAINHAND);
        if (BotGearScoring.isPickaxe(current))
            return current.copy();

        if (BotGearScoring.isPickaxe(persistedPickaxe))
            return persistedPickaxe.copy();

        ItemStack bestInventoryPickaxe = findBestPickaxeInInventory();
        if (!bestInventoryPickaxe.isEmpty())
            return bestInventoryPickaxe.copy();

        return new ItemStack(Items.DIAMOND_PICKAXE);
    }

    /**
     * Goes through equipFromInventory, so the replaced main-hand item takes the inventory slot
     * that held the preferred stack; nothing happens while capacity-locked.
     */
    public void restorePreferredMainHand() {
        if (isCapacityLocked())
            return;

        ItemStack preferred = getPreferredMainHandItem();
        if (!preferred.isEmpty() && !ItemStack.isSameItemSameComponents(bot.getItemBySlot(EquipmentSlot.MAINHAND), preferred))
            equipFromInventory(EquipmentSlot.MAINHAND, preferred);
    }

    /**
     * Unlike restorePreferredMainHand, this ignores the capacity lock and sets the slot directly,
     * without swapping the replaced item into the inventory.
     */
    public void restorePreferredPickaxe() {
        ItemStack preferred = getPreferredPickaxeItem();
        if (!preferred.isEmpty() && !ItemStack.isSameItemSameComponents(bot.getItemBySlot(EquipmentSlot.MAINHAND), preferred))
            bot.setItemSlot(EquipmentSlot.MAINHAND, preferred);
    }

    /**
     * Every field is copied, so later changes to the records do not reach the snapshot.
     */
    public PersistentGearData snapshotPersistentGear() {
        return new PersistentGearData(
                persistedSword.copy(),
                persistedPickaxe.copy(),
                persistedArmor.get(EquipmentSlot.HEAD).copy(),
                persistedArmor.get(EquipmentSlot.CHEST).copy(),
                persistedArmor.get(EquipmentSlot.LEGS).copy(),
                persistedArmor.get(EquipmentSlot.FEET).copy());
    }

    /**
     * Null data is ignored, and an empty field keeps the existing record instead of clearing it.
     * After merging, the sword is equipped only if it beats the current main hand, armor is
     * equipped through applyPersistedArmorIfBetter, and the pickaxe is stored but never equipped
     * here.
     */
    public void applyPersistentGear(PersistentGearData data) {
        if (data == null)
            return;

        if (!data.sword().isEmpty())
            persistedSword = data.sword().copy();
        if (!data.pickaxe().isEmpty())
            persistedPickaxe = data.pickaxe().copy();
        if (!data.head().isEmpty())
            persistedArmor.put(EquipmentSlot.HEAD, data.head().copy());
        if (!data.chest().isEmpty())
            persistedArmor.put(EquipmentSlot.CHEST, data.chest().copy());
        if (!data.legs().isEmpty())
            persistedArmor.put(EquipmentSlot.LEGS, data.legs().copy());
        if (!data.feet().isEmpty())
            persistedArmor.put(EquipmentSlot.FEET, data.feet().copy());

        if (!persistedSword.isEmpty() && BotGearScoring.isBetterSword(persistedSword, bot.getItemBySlot(EquipmentSlot.MAINHAND)))
            bot.setItemSlot(EquipmentSlot.MAINHAND, persistedSword.copy());

        applyPersistedArmorIfBetter(EquipmentSlot.HEAD);
        applyPersistedArmorIfBetter(EquipmentSlot.CHEST);
        applyPersistedArmorIfBetter(EquipmentSlot.LEGS);
        applyPersistedArmorIfBetter(EquipmentSlot.FEET);
    }

    /**
     * Returns every record to the EMPTY state set up by the constructor.
     */
    public void clearPersistentGear() {
        persistedSword = ItemStack.EMPTY;
        persistedPickaxe = ItemStack.EMPTY;
        persistedArmor.put(EquipmentSlot.HEAD, ItemStack.EMPTY);
        persistedArmor.put(EquipmentSlot.CHEST, ItemStack.EMPTY);
        persistedArmor.put(EquipmentSlot.LEGS, ItemStack.EMPTY);
        persistedArmor.put(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    /**
     * Without a manager, only the progression drop runs, with false. Otherwise gear is
     * re-evaluated first, so inventory upgrades reach the records before anything drops, although
     * reevaluateAndEquipBestGear skips that while charging, mining, eating or wearing an elytra.
     */
    public void handleDeathDrops(ServerLevel level) {
        BotManagerImpl manager = TerminatorStarMod.getInstance().getManager();
        if (manager == null) {
            bot.getProgression().handleDeathDrops(false);
            return;
        }

        reevaluateAndEquipBestGear();

        GearPersistenceMode mode = manager.getGearPersistenceMode();
        boolean inventoryDropped = false;
        if (manager.isDropInventoryOnDeath()) {
            // In KEEP_ON_RESPAWN_NO_DROP mode, dropInventory keeps the best sword and pickaxe
            // slots, fitting armor slots and named tools; in every other mode everything drops.
            boolean keepPersistentOnGround = mode == GearPersistenceMode.KEEP_ON_RESPAWN_NO_DROP;
            dropInventory(keepPersistentOnGround);
            inventoryDropped = true;
        }

        bot.getProgression().handleDeathDrops(inventoryDropped);

        // Clears only after the drops, so the steps above still read the records before
        // DROP_AND_LOSE empties them.
        if (mode == GearPersistenceMode.DROP_AND_LOSE)
            clearPersistentGear();
    }

    /**
     * Equips a copy when the slot is empty or the persisted armor scores better; the inventory is
     * not touched.
     */
    private void applyPersistedArmorIfBetter(EquipmentSlot slot) {
        ItemStack persisted = persistedArmor.get(slot);
        if (persisted == null || persisted.isEmpty())
            return;

        ItemStack current = bot.getItemBySlot(slot);
        if (current.isEmpty() || BotGearScoring.isBetterArmor(persisted, current, slot))
            bot.setItemSlot(slot, persisted.copy());
    }

    /**
     * Mapping: main hand to the selected hotbar slot, offhand 40, head 39, chest 38, legs 37, feet
     * 36. A null stack is mirrored as EMPTY, and any other slot falls through with no effect.
     */
    private void syncEquipmentSlotToInventory(EquipmentSlot slot, ItemStack stack) {
        ItemStack copy = stack == null ? ItemStack.EMPTY : stack.copy();
        switch (slot) {
            case MAINHAND -> bot.getInventory().setSelectedItem(copy);
            case OFFHAND -> bot.getInventory().setItem(40, copy);
            case HEAD -> bot.getInventory().setItem(39, copy);
            case CHEST -> bot.getInventory().setItem(38, copy);
            case LEGS -> bot.getInventory().setItem(37, copy);
            case FEET -> bot.getInventory().setItem(36, copy);
        }
    }

    /**
     * The 0.01 tolerance lets an equal or marginally lower score replace the record. For example,
     * a persisted score of 7.0 accepts 6.995, because 6.995 >= 6.99. Sword and pickaxe checks run
     * independently on the same stack.
     */
    private void updatePersistenceFromEquippedSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            if (BotGearScoring.isSword(stack)) {
                float score = BotGearScoring.getAttackScore(stack);
                float persistedScore = BotGearScoring.getAttackScore(persistedSword);
                if (score >= persistedScore - 0.01F)
                    persistedSword = stack.copy();
            }

            if (BotGearScoring.isPickaxe(stack)) {
                float score = BotGearScoring.getPickaxeScore(stack);
                float persistedScore = BotGearScoring.getPickaxeScore(persistedPickaxe);
                if (score >= persistedScore - 0.01F)
                    persistedPickaxe = stack.copy();
            }
            return;
        }

        if (slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
            ItemStack currentPersisted = persistedArmor.get(slot);
            // The stack must fit the slot; an empty or missing record accepts any fitting armor
            // regardless of score.
            if (BotGearScoring.isArmorForSlot(stack, slot)
                    && (currentPersisted == null
                    || currentPersisted.isEmpty()
                    || BotGearScoring.getArmorScore(stack, slot) >= BotGearScoring.getArmorScore(currentPersisted, slot) - 0.01F))
                persistedArmor.put(slot, stack.copy());
        }
    }

    /**
     * playerTouch runs each entity's own pickup logic with the bot as the toucher, so item and XP
     * collection follow the usual player rules; dead entities are skipped.
     */
    private void pickupNearbyLootAndXp() {
        List<ItemEntity> items = bot.level().getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(PICKUP_RADIUS));
        for (ItemEntity item : items) {
            if (item == null || !item.isAlive())
                continue;
            item.playerTouch(bot);
        }

        List<ExperienceOrb> xpOrbs = bot.level().getEntitiesOfClass(ExperienceOrb.class, bot.getBoundingBox().inflate(PICKUP_RADIUS));
        for (ExperienceOrb orb : xpOrbs) {
            if (orb == null || !orb.isAlive())
                continue;
            orb.playerTouch(bot);
        }
    }

    /**
     * True only when the manager is a BotManagerImpl, has aggressive logic, and that logic reports
     * this bot as capacity-controlling; the pattern match yields null for any other manager type.
     */
    private boolean isCapacityLocked() {
        BotManagerImpl manager = TerminatorStarMod.getInstance().getManager() instanceof BotManagerImpl impl ? impl : null;
        return manager != null
                && manager.getAggressiveLogic() != null
                && manager.getAggressiveLogic().isCapacityControllingBot(bot);
    }

    /**
     * Leaves gear untouched while charging a crossbow or trident, while a mining position is set,
     * while eating, or while an elytra is worn; equipping chest armor would otherwise replace the
     * elytra.
     */
    private void reevaluateAndEquipBestGear() {
        if (bot.getCombat().isChargingCrossbow || bot.getCombat().isChargingTrident)
            return;

        if (bot.getMining().miningPos != null)
            return;

        if (bot.getSurvivalController().isEating())
            return;

        if (bot.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA))
            return;

        // The search includes the persisted sword, so bestSword may be a copy of the record
        // itself; the record is raised only when isBetterSword says the new one is better.
        ItemStack bestSword = findBestSwordInInventory();
        if (!bestSword.isEmpty() && BotGearScoring.isBetterSword(bestSword, persistedSword))
            persistedSword = bestSword.copy();

        ItemStack bestPickaxe = findBestPickaxeInInventory();
        if (!bestPickaxe.isEmpty() && BotGearScoring.isBetterPickaxe(bestPickaxe, persistedPickaxe))
            persistedPickaxe = bestPickaxe.copy();

        // Replaces the main hand when it is empty, holds a non-sword such as a pickaxe, or holds a
        // worse sword.
        ItemStack currentMain = bot.getItemBySlot(EquipmentSlot.MAINHAND);
        if (!bestSword.isEmpty() && (currentMain.isEmpty()
                || !BotGearScoring.isSword(currentMain)
                || BotGearScoring.isBetterSword(bestSword, currentMain)))
            equipFromInventory(EquipmentSlot.MAINHAND, bestSword);

        equipBestArmorForSlot(EquipmentSlot.HEAD);
        equipBestArmorForSlot(EquipmentSlot.CHEST);
        equipBestArmorForSlot(EquipmentSlot.LEGS);
        equipBestArmorForSlot(EquipmentSlot.FEET);
    }

    /**
     * Equips when the slot is empty or the candidate is better, then raises the record on the same
     * strict test, independently of whether anything was equipped.
     */
    private void equipBestArmorForSlot(EquipmentSlot slot) {
        ItemStack best = findBestArmorInInventory(slot);
        if (best.isEmpty())
            return;

        ItemStack current = bot.getItemBySlot(slot);
        if (current.isEmpty() || BotGearScoring.isBetterArmor(best, current, slot))
            equipFromInventory(slot, best);

        ItemStack persisted = persistedArmor.get(slot);
        if (persisted == null || persisted.isEmpty() || BotGearScoring.isBetterArmor(best, persisted, slot))
            persistedArmor.put(slot, best.copy());
    }

    // Equips the stack; if it lies in an inventory slot, that slot takes the item it replaces, so nothing is copied or lost.
    public void equipFromInventory(EquipmentSlot slot, ItemStack stack) {
        // Matches by item and components only, ignoring count, and only the first matching slot
        // takes the replaced item. If no slot matches, as when the stack came from a persisted
        // record, only the equipment slot is set and the replaced item is not stored anywhere.
        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            if (ItemStack.isSameItemSameComponents(bot.getInventory().getItem(i), stack)) {
                bot.getInventory().setItem(i, bot.getItemBySlot(slot).copy());
                break;
            }
        }
        bot.setItemSlot(slot, stack.copy());
    }

    /**
     * bestScore starts at -1, so the first slot scoring above -1 becomes best even if it is empty;
     * the final isEmpty check turns that into EMPTY. Ties keep the earlier slot.
     */
    private ItemStack findBestSwordInInventory() {
        ItemStack best = ItemStack.EMPTY;
        float bestScore = -1.0F;
        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            float score = BotGearScoring.getAttackScore(stack);
            if (score > bestScore) {
                bestScore = score;
                best = stack;
            }
        }

        // The persisted sword wins only on a strictly higher score; on a tie the inventory stack
        // is returned.
        if (BotGearScoring.getAttackScore(persistedSword) > bestScore)
            best = persistedSword;

        return best.isEmpty() ? ItemStack.EMPTY : best.copy();
    }

    /**
     * Same scan as findBestSwordInInventory, using pickaxe scores and the persisted pickaxe.
     */
    private ItemStack findBestPickaxeInInventory() {
        ItemStack best = ItemStack.EMPTY;
        float bestScore = -1.0F;
        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            float score = BotGearScoring.getPickaxeScore(stack);
            if (score > bestScore) {
                bestScore = score;
                best = stack;
            }
        }

        if (BotGearScoring.getPickaxeScore(persistedPickaxe) > bestScore)
            best = persistedPickaxe;

        return best.isEmpty() ? ItemStack.EMPTY : best.copy();
    }

    /**
     * Same scan per armor slot; the null check covers slots that have no record entry.
     */
    private ItemStack findBestArmorInInventory(EquipmentSlot slot) {
        ItemStack best = ItemStack.EMPTY;
        float bestScore = -1.0F;
        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            float score = BotGearScoring.getArmorScore(stack, slot);
            if (score > bestScore) {
                bestScore = score;
                best = stack;
            }
        }

        ItemStack persisted = persistedArmor.get(slot);
        if (persisted != null && BotGearScoring.getArmorScore(persisted, slot) > bestScore)
            best = persisted;

        return best.isEmpty() ? ItemStack.EMPTY : best.copy();
    }

    /**
     * When not keeping gear, both keep slots are -1 and the keep test is skipped, so every
     * non-empty slot, offhand 40 included, is dropped as a copy and then emptied.
     */
    private void dropInventory(boolean keepPersistentGearOnDeath) {
        int keepSwordSlot = keepPersistentGearOnDeath ? findBestSwordSlot() : -1;
        int keepPickaxeSlot = keepPersistentGearOnDeath ? findBestPickaxeSlot() : -1;

        for (int slot = 0; slot < bot.getInventory().getContainerSize(); slot++) {
            ItemStack stack = bot.getInventory().getItem(slot);
            if (stack.isEmpty())
                continue;

            if (keepPersistentGearOnDeath && (slot == keepSwordSlot || slot == keepPickaxeSlot || isArmorInventorySlot(slot, stack) || shouldKeepNamedCombatItem(stack)))
                continue;

            bot.spawnAtLocation(stack.copy());
            bot.getInventory().setItem(slot, ItemStack.EMPTY);
        }
    }

    /**
     * Keeps swords and pickaxes that carry a custom name component, whatever their score.
     */
    private boolean shouldKeepNamedCombatItem(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_NAME) && (BotGearScoring.isSword(stack) || BotGearScoring.isPickaxe(stack));
    }

    /**
     * Starts from the persisted sword's score and picks an inventory slot only if it beats that
     * score by more than 0.01. With a persisted 7.0, a slot scoring 7.005 does not count, and the
     * fallback returns the first sword slot, or -1 if there is none.
     */
    private int findBestSwordSlot() {
        int bestSlot = -1;
        float bestScore = BotGearScoring.getAttackScore(persistedSword);
        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            float score = BotGearScoring.getAttackScore(stack);
            if (score > bestScore + 0.01F) {
                bestScore = score;
                bestSlot = i;
            }
        }

        if (bestSlot != -1)
            return bestSlot;

        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            if (BotGearScoring.isSword(bot.getInventory().getItem(i)))
                return i;
        }

        return -1;
    }

    /**
     * Same as findBestSwordSlot, using pickaxe scores and the persisted pickaxe.
     */
    private int findBestPickaxeSlot() {
        int bestSlot = -1;
        float bestScore = BotGearScoring.getPickaxeScore(persistedPickaxe);
        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            float score = BotGearScoring.getPickaxeScore(stack);
            if (score > bestScore + 0.01F) {
                bestScore = score;
                bestSlot = i;
            }
        }

        if (bestSlot != -1)
            return bestSlot;

        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) {
            if (BotGearScoring.isPickaxe(bot.getInventory().getItem(i)))
                return i;
        }

        return -1;
    }

    /**
     * Slots 36 to 39 are where syncEquipmentSlotToInventory mirrors feet, legs, chest and head; a
     * slot counts only if its stack fits the matching armor slot.
     */
    private boolean isArmorInventorySlot(int slot, ItemStack stack) {
        return (slot == 39 && BotGearScoring.isArmorForSlot(stack, EquipmentSlot.HEAD))
                || (slot == 38 && BotGearScoring.isArmorForSlot(stack, EquipmentSlot.CHEST))
                || (slot == 37 && BotGearScoring.isArmorForSlot(stack, EquipmentSlot.LEGS))
                || (slot == 36 && BotGearScoring.isArmorForSlot(stack, EquipmentSlot.FEET));
    }

    /**
     * Carrier for the six persisted stacks; snapshotPersistentGear fills it with copies, and
     * applyPersistentGear treats empty fields as no change.
     */
    public record PersistentGearData(ItemStack sword, ItemStack pickaxe, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
    }
}
