package net.bravirix.tstar.bot;

import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.bravirix.tstar.TerminatorStarMod;

/**
 * Manages T* bot progression through defined combat phases.
 * <p>
 * Each phase gates specific equipment and abilities based on elapsed time
 * or player-triggered combat milestones. Phase transitions can be forced
 * by player events such as entering the Nether, holding wooden weapons,
 * or obtaining iron/diamond resources.
 * </p>
 * <p>
 * {@link #ADDON_CONTROLLED_PHASE} (100) is a special sentinel value that
 * disables all normal progression logic, allowing external systems to
 * fully take control of the bot's phase.
 * </p>
 */
public class BotProgression {

    /**
     * Sentinel phase value indicating the bot is controlled by an external addon.
     * When active, {@link #tick()} does nothing and the ability checks
     * report the abilities as unavailable.
     */
    public static final int ADDON_CONTROLLED_PHASE = 100;

    private final Bot bot;
    private final BotDifficulty difficulty;
    private int phase;
    private int ticksInPhase = 0;
    private final Random random = new Random();

    private boolean netherUnlocked = false;
    private boolean phaseProgressionEnabled = true;
    /**
     * This is shared across all bot instances and only ever rises in the code shown.
     */
    private static int globalMaxPhase = 1;

    /**
     * A value of -1 means no regeneration is in progress. Any positive value is the phase being
     * restored toward.
     */
    private int respawnRegenTargetPhase = -1;
    private int respawnRegenTicks = 0;
    /**
     * This is 100 ticks per regenerated phase, which is 5 seconds at the normal 20 ticks per
     * second.
     */
    private static final int RESPAWN_PHASE_REGEN_INTERVAL = 100;

    /**
     * Constructs a {@code BotProgression} for the given bot and difficulty,
     * starting at the difficulty's configured start phase and equipping
     * initial gear.
     *
     * @param bot        the bot this progression belongs to
     * @param difficulty the bot's difficulty level
     */
    public BotProgression(Bot bot, BotDifficulty difficulty) {
        this.bot = bot;
        this.difficulty = difficulty;
        // The start phase is assigned directly, not through setPhase, so it neither raises
        // globalMaxPhase nor broadcasts.
        this.phase = difficulty.getStartPhase();
        // The starting phase's gear is equipped immediately rather than waiting for the first
        // phase change.
        updateGear();
    }

    /**
     * Called every server tick. Advances the ticks-in-phase counter and
     * triggers phase transitions when the phase duration elapses.
     * <p>
     * Phase progression checks player-triggered state before allowing
     * time-based advancement. Terminator-specific logic can boost the
     * bot to phase 12 at phase 10.
     * </p>
     * <p>
     * No-ops when phase progression is disabled or the bot is addon-controlled.
     * </p>
     */
    public void tick() {
        // The addon sentinel is checked first so that an addon-controlled bot never runs
        // progression, even with progression enabled.
        if (isAddonControlled()) return;
        if (!phaseProgressionEnabled) return;
        // An active respawn regeneration takes over the whole tick, so the Nether unlock,
        // player-triggered boosts and timed advancement all wait until the target phase is
        // restored.
        if (respawnRegenTargetPhase > 0) {
            tickRespawnPhaseRegeneration();
            return;
        }

        // Check Nether unlock
        if (!netherUnlocked && bot.level().dimension() == Level.NETHER) {
            // This is one-shot per instance. Once set, leaving the Nether does not undo the
            // unlock, and setPhase ignores it if the bot is already at phase 5 or higher.
            netherUnlocked = true;
            if (phase < 5) {
                setPhase(5); // Jump to Phase 5 (Iron)
            }
        }
        applyPlayerTriggeredPhaseBoost();

        // Non-Terminator bots stop advancing at phase 10. Terminator bots skip phase 11 entirely
        // and jump from 10 to 12.
        if (phase >= 10 && difficulty != BotDifficulty.TERMINATOR) return;
        if (difficulty == BotDifficulty.TERMINATOR && phase == 10) {
            // Terminator bots advance from phase 10 straight to phase 12
            ticksInPhase++;
            // The product is truncated to an int. For example, a 1200-tick duration with a 1.5
            // multiplier gives 1800 ticks. A multiplier of 0 gives a limit of 0, so the phase
            // advances on the next tick.
            if (ticksInPhase >= (int) (difficulty.getPhaseDurationTicks() * TerminatorStarMod.getInstance().getManager().getPhaseDurationMultiplier())) {
                setPhase(12);
            }
            return;
        }

        // Phase 11, phase 12 and anything higher never advance by time.
        if (phase >= 11) return; // Terminal phases

        ticksInPhase++;
        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
        int limit = (int) (difficulty.getPhaseDurationTicks() * mgr.getPhaseDurationMultiplier());
        
        if (ticksInPhase >= limit) {
            setPhase(phase + 1);
        }
    }

    /**
     * Starts gradual phase regeneration after a respawn, dropping the bot
     * to phase 1 and incrementally restoring upgrades up to the target phase.
     *
     * @param targetPhase the phase to regenerate toward
     */
    public void startRespawnPhaseRegeneration(int targetPhase) {
        // A target of 1 or less still resets the bot to phase 1, but no regeneration is scheduled.
        int clampedTarget = Math.max(1, targetPhase);
        this.respawnRegenTargetPhase = clampedTarget;
        this.respawnRegenTicks = 0;
        // Phase 1 has no gear case, so this call only syncs and rebroadcasts whatever equipment
        // the bot already wears.
        setPhaseSilently(1);
        if (clampedTarget <= 1) {
            this.respawnRegenTargetPhase = -1;
        }
    }

    /**
     * Regeneration restores one phase every RESPAWN_PHASE_REGEN_INTERVAL ticks. For a target of 6
     * starting from 1, that is 5 steps of 100 ticks, so phase 6 is reached after 500 ticks.
     */
    private void tickRespawnPhaseRegeneration() {
        // The target can already be met if something else changed the phase in between. In that
        // case regeneration simply ends.
        if (phase >= respawnRegenTargetPhase) {
            respawnRegenTargetPhase = -1;
            respawnRegenTicks = 0;
            return;
        }

        respawnRegenTicks++;
        if (respawnRegenTicks < RESPAWN_PHASE_REGEN_INTERVAL) return;

        respawnRegenTicks = 0;
        int nextPhase = Math.min(phase + 1, respawnRegenTargetPhase);
        setPhaseSilently(nextPhase);
        // Clearing the target right away lets normal progression resume on the very next tick.
        if (phase >= respawnRegenTargetPhase) {
            respawnRegenTargetPhase = -1;
            respawnRegenTicks = 0;
        }
    }

    private void applyPlayerTriggeredPhaseBoost() {
        ServerPlayer player = resolveProgressionTriggerPlayer();
        if (player == null || !player.isAlive()) return;

        ForcedPhaseBoost boost = getForcedPhaseBoostFromPlayerState(player);
        // Boosts only ever raise the phase. The jump message replaces the normal upgrade
        // broadcast, because setPhaseSilently does not announce.
        if (boost.phase > this.phase) {
            int oldPhase = this.phase;
            setPhaseSilently(boost.phase);
            broadcastForcedPhaseJump(oldPhase, boost.phase, player, boost.reason);
        }
    }

    private ServerPlayer resolveProgressionTriggerPlayer() {
        ServerPlayer target = bot.getTarget();
        // The current target takes priority over the fallback target.
        if (isEligibleHumanPlayer(target)) return target;

        ServerPlayer fallback = bot.getFallbackTarget();
        if (isEligibleHumanPlayer(fallback)) return fallback;

        return null;
    }

    private boolean isEligibleHumanPlayer(ServerPlayer player) {
        // Bots are excluded so that bot-versus-bot fights never trigger player-based boosts.
        return player != null && player.isAlive() && !(player instanceof Bot);
    }

    /**
     * The first match wins, so the strongest boosts are checked first. For example, 2 iron blocks
     * plus 3 ingots give 2*9+3 = 21 iron progress, which forces phase 5. One ingot forces only
     * phase 4. The iron count is computed before the Nether check, even when that check returns.
     */
    private ForcedPhaseBoost getForcedPhaseBoostFromPlayerState(ServerPlayer player) {
        int ironCount = getIronProgressCount(player);
        if (player.level().dimension() == Level.NETHER) {
            return new ForcedPhaseBoost(5, "target entered the Nether");
        }
        // A single diamond block counts as 9, so it alone meets the threshold of 5.
        if (getDiamondProgressCount(player) >= 5) {
            return new ForcedPhaseBoost(5, "target obtained 5+ diamond-tier resources");
        }
        if (ironCount > 20) {
            return new ForcedPhaseBoost(5, "target exceeded 20 iron progress");
        }
        if (ironCount >= 1) {
            return new ForcedPhaseBoost(4, "target obtained iron resources");
        }
        if (isHoldingWoodenWeapon(player)) {
            return new ForcedPhaseBoost(2, "target is holding a wooden weapon");
        }
        // Returning the current phase with no reason makes the caller's "greater than" test fail,
        // so nothing happens.
        return new ForcedPhaseBoost(this.phase, null);
    }

    private boolean isHoldingWoodenWeapon(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (main.isEmpty()) return false;
        return main.is(Items.WOODEN_SWORD) || main.is(Items.WOODEN_AXE);
    }

    private int getDiamondProgressCount(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.is(Items.DIAMOND_BLOCK)) {
                total += stack.getCount() * 9;
            } else if (stack.is(Items.DIAMOND)
                    || stack.is(Items.DIAMOND_ORE)
                    || stack.is(Items.DEEPSLATE_DIAMOND_ORE)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Counts iron-related resources in the player's inventory, including
     * iron blocks, ingots, raw iron, and iron ores. Iron blocks count as
     * 9 units each.
     *
     * @param player the player to inspect
     * @return the total iron progress count
     */
    private int getIronProgressCount(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.is(Items.IRON_BLOCK)) {
                total += stack.getCount() * 9;
            } else if (stack.is(Items.IRON_INGOT)
                    || stack.is(Items.RAW_IRON)
                    || stack.is(Items.IRON_ORE)
                    || stack.is(Items.DEEPSLATE_IRON_ORE)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private void broadcastForcedPhaseJump(int oldPhase, int newPhase, ServerPlayer triggerPlayer, String reason) {
        MinecraftServer server = bot.getServer();
        // With no server there is no one to notify, so the jump is applied without a message.
        if (server == null) return;

        String botName = bot.getName().getString();
        String playerName = triggerPlayer != null ? triggerPlayer.getName().getString() : "unknown";
        // A null or blank reason falls back to a generic detail so the message stays well formed.
        String detail = reason != null && !reason.isBlank() ? reason : "progress trigger detected";
        String msg = String.format(
                "§6§l[BOT PHASE JUMP] §r§e%s §7Phase §c%d §7-> §a%d §7(%s by §b%s§7).",
                botName, oldPhase, newPhase, detail, playerName);
        server.getPlayerList().broadcastSystemMessage(Component.literal(msg), false);
    }

    /**
     * Sets the bot to the given phase, resets the ticks-in-phase counter and
     * equips gear for the new phase. When the new phase exceeds the global
     * max phase, the global max is raised and a phase upgrade notification
     * is broadcast to all players.
     * <p>
     * Only takes effect if {@code newPhase} is strictly greater than the
     * current phase.
     * </p>
     *
     * @param newPhase the phase to transition to
     */
    public void setPhase(int newPhase) {
        // Only upward moves take effect, and ticksInPhase resets only when the phase actually
        // changes. Lowering a phase has to go through setPhaseSilently.
        if (newPhase > this.phase) {
            this.phase = newPhase;
            this.ticksInPhase = 0;
            updateGear();
            // globalMaxPhase is static, so it is shared by every bot. The upgrade broadcast fires
            // only the first time any bot passes the highest phase reached so far. The addon
            // sentinel is excluded so that 100 never becomes the global max.
            if (!isAddonControlledPhase(newPhase) && newPhase > globalMaxPhase) {
                globalMaxPhase = newPhase;
                // Notify players
                broadcastPhaseUpgrade(newPhase);
            }
        }
    }

    /**
     * Sets the bot's phase without broadcasting a notification, still raising
     * the global max phase if needed. Used internally for respawn regeneration
     * and forced phase jumps.
     *
     * @param newPhase the phase to set (minimum 1)
     */
    public void setPhaseSilently(int newPhase) {
        // Unlike setPhase, this can lower the phase and can set the addon sentinel. Zero or
        // negative input becomes 1.
        int clamped = Math.max(1, newPhase);
        this.phase = clamped;
        this.ticksInPhase = 0;
        updateGear();
        if (!isAddonControlledPhase(clamped)) {
            // This raises the shared max without announcing it, so a later setPhase to the same
            // phase by any bot stays silent too.
            globalMaxPhase = Math.max(globalMaxPhase, clamped);
        }
    }

    public int getPhase() { return phase; }

    /**
     * Returns whether this bot's phase is currently controlled by an addon
     * via the {@link #ADDON_CONTROLLED_PHASE} sentinel.
     *
     * @return {@code true} if the bot is addon-controlled
     */
    public boolean isAddonControlled() {
        return isAddonControlledPhase(this.phase);
    }

    /**
     * Returns whether the given phase value is the addon-controlled sentinel.
     *
     * @param phase the phase to test
     * @return {@code true} if the phase equals {@link #ADDON_CONTROLLED_PHASE}
     */
    public static boolean isAddonControlledPhase(int phase) {
        return phase == ADDON_CONTROLLED_PHASE;
    }

    public BotDifficulty getDifficulty() { return difficulty; }

    /**
     * Returns whether natural phase progression is enabled for this bot.
     *
     * @return {@code true} if progression is active
     */
    public boolean isPhaseProgressionEnabled() {
        return phaseProgressionEnabled;
    }

    /**
     * Enables or disables natural phase progression.
     * Disabling also cancels any in-progress respawn regeneration.
     *
     * @param phaseProgressionEnabled {@code true} to allow phase advancement
     */
    public void setPhaseProgressionEnabled(boolean phaseProgressionEnabled) {
        this.phaseProgressionEnabled = phaseProgressionEnabled;
        // Cancelling leaves the bot at whatever phase regeneration had reached.
        if (!phaseProgressionEnabled) {
            respawnRegenTargetPhase = -1;
            respawnRegenTicks = 0;
        }
    }

    /**
     * Returns whether this bot can use crossbows, based on phase (≥ 3)
     * and the server-wide {@link BotManagerImpl#isAllowCrossbow()} flag.
     *
     * @return {@code true} if crossbow use is permitted
     */
    public boolean canUseCrossbow() {
        // This also returns false for the addon sentinel, even though 100 passes every phase
        // threshold.
        if (isAddonControlled()) return false;
        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
        return phase >= 3 && mgr.isAllowCrossbow();
    }
    /**
     * Returns whether this bot can use shields (phase ≥ 4).
     *
     * @return {@code true} if shield use is permitted
     */
    public boolean canUseShield() {
        if (isAddonControlled()) return false;
        return phase >= 4;
    }

    /**
     * Returns whether this bot can use tridents, based on phase (≥ 4)
     * and the server-wide {@link BotManagerImpl#isAllowTrident()} flag.
     *
     * @return {@code true} if trident use is permitted
     */
    public boolean canUseTrident() {
        if (isAddonControlled()) return false;
        BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
        return phase >= 4 && mgr.isAllowTrident();
    }
    /**
     * Returns whether this bot can use lava buckets (phase ≥ 5).
     *
     * @return {@code true} if lava bucket use is permitted
     */
    public boolean canUseLavaBucket() {
        if (isAddonControlled()) return false;
        return phase >= 5;
    }

    /**
     * Returns the Ender Pearl cooldown multiplier based on the current
     * progression phase. Higher phases apply a reduced cooldown to make
     * the bot more mobile.
     *
     * @return the cooldown multiplier (1.0 = no reduction, 0.25 = 75% reduction)
     */
    public float getPearlCooldownMultiplier() {
        if (isAddonControlled()) return 1.0f;
        // The addon check must come first, since 100 is at least 10 and would otherwise get the
        // 0.25 multiplier. Every phase from 10 up, including 11 and 12, returns 0.25, and phase 9
        // returns 0.5.
        if (phase >= 10) return 0.25f; // 75% reduction
        if (phase == 9) return 0.5f;   // 50% reduction
        if (phase == 10) return 0.25f; // 75% reduction
        if (phase >= 11) return 0.25f; // 75% reduction
        return 1.00f;                  // Standard
    }

    private void broadcastPhaseUpgrade(int phase) {
        String title = "§c§l[BOT UPGRADE] §r§cPhase " + phase + " Reached!";
        String desc = getPhaseDescription(phase);
        
        // The server is resolved through the manager's bot lookup
        MinecraftServer server = TerminatorStarMod.getInstance().getManager().getAgent() == null ? null : TerminatorStarMod.getInstance().getManager().getFirst(bot.getBotName(), null).getLevel().getServer();
        if (server != null) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(title), false);
            server.getPlayerList().broadcastSystemMessage(Component.literal("§7" + desc), false);
        }
    }

    /**
     * Returns a human-readable description of the gear and abilities
     * unlocked at the given progression phase.
     *
     * @param phase the phase number
     * @return a descriptive string for that phase
     */
    public static String getPhaseDescription(int phase) {
        // Phase 11 has no entry and gets the default text.
        switch (phase) {
            case 1: return "§7Baseline bot: no phase gear yet; basic chase, mining, bridging, and survival behavior.";
            case 2: return "§eWooden sword§7, basic food drops, and player wood-weapon progress can force this phase.";
            case 3: return "§eCrossbows§7 unlock, §bfire-water escape§7 unlocks, and early food improves.";
            case 4: return "§6Leather armor§7, §eStone Sword§7, §eShields§7, §bLoyalty Tridents§7, horse riding, and bow-burst pressure unlock.";
            case 5: return "§fIron armor§7 and §fIron Sword§7, §6Lava Buckets§7, and §eGolden Apples§7 unlock.";
            case 6: return "§bProtection I§7 iron armor, better food/drops, and boats may be used against targets in water.";
            case 7: return "§bDiamond Sword§7 with partial diamond armor and stronger loot drops.";
            case 8: return "§bFull Diamond§7 gear with §bProtection II§7 armor and §bSharpness II§7 sword.";
            case 9: return "Keeps full enchanted diamond gear and cuts §dEnder Pearl§7 cooldown by §a50%§7.";
            case 10: return "Keeps full enchanted diamond gear and cuts §dEnder Pearl§7 cooldown by §a75%§7.";
            case 12: return "§4§lTerminator-only final phase§r§7: netherite armor and knockback netherite sword.";
            case ADDON_CONTROLLED_PHASE: return "§cAddon-controlled bot§7: T* gear, survival, mining, ability, and combat AI are disabled.";
            default: return "Bots have grown stronger.";
        }
    }

    /**
     * Equips all gear appropriate for the current phase, including armor,
     * weapons, offhand items, and enchantments. Syncs the result to the
     * bot's inventory and broadcasts equipment changes to nearby players.
     */
    public void updateGear() {
        switch (phase) {
            case 2:  // Wooden Weapon Unlock
                equipMainBaseline(new ItemStack(Items.WOODEN_SWORD));
                break;
            case 3:
                equipMainBaseline(new ItemStack(Items.WOODEN_SWORD)); 
                break;
            case 4:  // Leather Armor
                equipArmor(Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS);
                equipMainBaseline(new ItemStack(Items.STONE_SWORD));
                equipOffhandIfEmpty(new ItemStack(Items.SHIELD));
                break;
            case 5:  // Iron Weapon Unlock
                equipArmor(Items.GOLDEN_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
                equipMainBaseline(new ItemStack(Items.IRON_SWORD));
                equipOffhandIfEmpty(new ItemStack(Items.SHIELD));
                break;
            case 6:  // Iron Armor Unlock
                equipArmor(Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
                // Ensure Protection I
                enchantArmor(Enchantments.PROTECTION, 1); 
                equipMainBaseline(new ItemStack(Items.IRON_SWORD));
                equipOffhandIfEmpty(new ItemStack(Items.SHIELD));
                break;
            case 7:  // Diamond Weapon Unlock
                equipArmor(Items.GOLDEN_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.GOLDEN_BOOTS);
                equipMainBaseline(new ItemStack(Items.DIAMOND_SWORD));
                equipOffhandIfEmpty(new ItemStack(Items.SHIELD));
                break;
            case 8:  // Diamond Armor Unlock
            case 9:
            case 10:
                if (difficulty == BotDifficulty.TERMINATOR) {
                    equipArmor(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);
                } else {
                    equipArmor(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS);
                }
                equipMainBaseline(new ItemStack(Items.DIAMOND_SWORD));
                equipOffhandIfEmpty(new ItemStack(Items.SHIELD));
                // This runs on every update in phases 8 to 10. It applies to whatever armor is
                // equipped, including pieces that were kept because they scored better.
                enchantArmor(Enchantments.PROTECTION, 2);
                // Apply Sharpness II
                enchantItem(bot.getItemBySlot(EquipmentSlot.MAINHAND), Enchantments.SHARPNESS, 2);
                break;
            case 12: // Terminator final gear
                equipArmor(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);
                // The knockback netherite sword from getMainHandItem still replaces the current
                // weapon only if the scoring rates it better.
                equipMainBaseline(getMainHandItem());
                equipOffhandIfEmpty(new ItemStack(Items.SHIELD));
                break;
            // The addon phase returns before the inventory sync and the equipment broadcast.
            case ADDON_CONTROLLED_PHASE:
                bot.clearAddonControlEquipment();
                return;
        }

        // Phases without a case (1, 11 and others) fall through to here, so they only re-sync and
        // rebroadcast the current gear.
        bot.getInventoryController().syncCurrentEquipmentToInventory();

        // Always broadcastEquipment to ensure clients see the gear
        bot.broadcastEquipment();
    }

    /** Returns the main-hand weapon for the current phase without equipping it
     *  or broadcasting gear. */
    public ItemStack getMainHandItem() {
        switch (phase) {
            case 2: case 3: return new ItemStack(Items.WOODEN_SWORD);
            case 4: return new ItemStack(Items.STONE_SWORD);
            case 5: case 6: return new ItemStack(Items.IRON_SWORD);
            case 7: case 8: case 9: case 10: return new ItemStack(Items.DIAMOND_SWORD);
            case 12: {
                // Off a server level, the sword is returned without Knockback.
                ItemStack nw = new ItemStack(Items.NETHERITE_SWORD);
                enchantItem(nw, Enchantments.KNOCKBACK, 2);
                return nw;
            }
            default: return ItemStack.EMPTY;
        }
    }

    /**
     * Equips a full set of four armor pieces for the current phase.
     *
     * @param head  the helmet item
     * @param chest the chestplate item
     * @param legs  the leggings item
     * @param feet  the boots item
     */
    private void equipArmor(Item head, Item chest, Item legs, Item feet) {
        equipArmorBaseline(EquipmentSlot.HEAD, new ItemStack(head));
        equipArmorBaseline(EquipmentSlot.CHEST, new ItemStack(chest));
        equipArmorBaseline(EquipmentSlot.LEGS, new ItemStack(legs));
        equipArmorBaseline(EquipmentSlot.FEET, new ItemStack(feet));
    }

    /**
     * Equips a sword in the main hand as a baseline — only replaces if the
     * current weapon is worse or empty.
     *
     * @param baseline the weapon to use as baseline
     */
    private void equipMainBaseline(ItemStack baseline) {
        ItemStack current = bot.getItemBySlot(EquipmentSlot.MAINHAND);
        if (current.isEmpty() || BotGearScoring.isBetterSword(baseline, current)) {
            // A copy is stored so that the equipped item is a separate stack from the baseline
            // that was passed in.
            bot.setItemSlot(EquipmentSlot.MAINHAND, baseline.copy());
        }
    }

    /**
     * Places an item in the offhand if empty, or a Totem of Undying if the
     * difficulty is Terminator and one is available.
     *
     * @param baseline the offhand item to use when no totem is available
     */
    private void equipOffhandIfEmpty(ItemStack baseline) {
        // A Terminator bot with a totem available gets it in the offhand even when the offhand is
        // not empty, replacing a shield for example.
        boolean shouldUseTotem = difficulty == BotDifficulty.TERMINATOR && bot.hasTerminatorTotemAvailable();
        if (shouldUseTotem) {
            bot.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            return;
        }

        ItemStack current = bot.getItemBySlot(EquipmentSlot.OFFHAND);
        if (current.isEmpty()) {
            bot.setItemSlot(EquipmentSlot.OFFHAND, baseline.copy());
        }
    }

    /**
     * Equips an armor piece in the given slot only if the baseline is
     * better than the current piece by {@link BotGearScoring} criteria.
     *
     * @param slot     the armor slot to equip
     * @param baseline the armor piece to use as baseline
     */
    private void equipArmorBaseline(EquipmentSlot slot, ItemStack baseline) {
        ItemStack current = bot.getItemBySlot(slot);
        if (current.isEmpty() || BotGearScoring.isBetterArmor(baseline, current, slot)) {
            bot.setItemSlot(slot, baseline.copy());
        }
    }

    /**
     * Enchants all equipped armor pieces with the given enchantment and level.
     *
     * @param ench  the enchantment resource key
     * @param level the enchantment level
     */
    private void enchantArmor(ResourceKey<Enchantment> ench, int level) {
        // Enchanting happens only on a server level. getOrThrow throws if the enchantment key is
        // missing from the registry.
        if (bot.level() instanceof ServerLevel sl) {
            Holder.Reference<Enchantment> holder = sl.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ench);
            
            for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
            }) {
                ItemStack stack = bot.getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    stack.enchant(holder, level);
                }
            }
        }
    }

    /**
     * Enchants a specific item stack with the given enchantment and level.
     *
     * @param stack the item stack to enchant
     * @param ench  the enchantment resource key
     * @param level the enchantment level
     */
    private void enchantItem(ItemStack stack, ResourceKey<Enchantment> ench, int level) {
        if (bot.level() instanceof ServerLevel sl && !stack.isEmpty()) {
            Holder.Reference<Enchantment> holder = sl.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ench);
            stack.enchant(holder, level);
        }
    }

    /**
     * Drops phase-appropriate death loot including synthetic gear.
     * Delegates to {@link #handleDeathDrops(boolean)} with
     * {@code inventoryAlreadyDropped = false}.
     */
    public void handleDeathDrops() {
        handleDeathDrops(false);
    }

    /**
     * Drops phase-appropriate synthetic death loot at the bot's death location.
     * Loot varies by phase: food, weapons, armor pieces, and golden apples.
     *
     * @param inventoryAlreadyDropped {@code true} if the bot's real inventory
     *                                was already dumped, so synthetic gear drops
     *                                should be skipped to avoid duplicates
     */
    public void handleDeathDrops(boolean inventoryAlreadyDropped) {
        // nextFloat is in [0,1), so a drop chance of 0.3 gives loot about 30% of the time, and any
        // chance of 1 or more always drops.
        if (random.nextFloat() > difficulty.getDropChance()) return;
        // Only the synthetic weapons and shields are skipped when the real inventory was dumped.
        // Food, golden apples and the armor-piece roll still happen.
        boolean dropSyntheticGear = !inventoryAlreadyDropped;

        // Phases 1, 11, 12 and the addon phase drop nothing after passing the chance roll.
        switch (phase) {
            case 2: // Wooden + food
                if (dropSyntheticGear) drop(Items.WOODEN_SWORD);
                drop(Items.COOKED_BEEF, 2);
                break;
            case 3: // Even more food.
                if (dropSyntheticGear) drop(Items.WOODEN_SWORD);
                drop(Items.COOKED_BEEF, 4);
                break;
            case 4: // Stone sword + damaged shield
                if (dropSyntheticGear) {
                    drop(Items.STONE_SWORD);
                    ItemStack broken = new ItemStack(Items.SHIELD);
                    // The shield is left with 10 durability remaining. The diamond swords below
                    // are left with 20.
                    broken.setDamageValue(broken.getMaxDamage() - 10);
                    bot.spawnAtLocation(broken);
                }
                drop(Items.COOKED_BEEF, 6);
                break;
            case 5: // Iron gear
                // The armor roll is independent of inventoryAlreadyDropped. The chance is 10% at
                // phase 5, 5% at phases 6 and 7, and 2.5% at phases 8 to 10.
                if (random.nextFloat() < 0.10f) dropOneArmorPiece();
                if (dropSyntheticGear) {
                    drop(Items.IRON_SWORD);
                    drop(Items.SHIELD);
                }
                // nextInt(5) adds 0 to 4, so this drops 6 to 10 beef.
                drop(Items.COOKED_BEEF, 6 + random.nextInt(5));
                drop(Items.GOLDEN_APPLE, 1);
                break;
            case 6: // Iron gear
                if (random.nextFloat() < 0.05f) dropOneArmorPiece();
                if (dropSyntheticGear) {
                    drop(Items.IRON_SWORD);
                    drop(Items.SHIELD);
                }
                drop(Items.COOKED_BEEF, 10 + random.nextInt(5));
                // This drops 1 or 2 golden apples. Phases 7 to 10 drop 2 to 4.
                drop(Items.GOLDEN_APPLE, 1 + random.nextInt(2));
                break;
            case 7: // Damaged diamond sword
                if (random.nextFloat() < 0.05f) dropOneArmorPiece();
                if (dropSyntheticGear) {
                    ItemStack brokenDia = new ItemStack(Items.DIAMOND_SWORD);
                    brokenDia.setDamageValue(brokenDia.getMaxDamage() - 20);
                    bot.spawnAtLocation(brokenDia);
                    drop(Items.SHIELD);
                }
                drop(Items.COOKED_BEEF, 12 + random.nextInt(5));
                drop(Items.GOLDEN_APPLE, 2 + random.nextInt(3));
                break;
            case 8:
            case 9:
            case 10:
                if (random.nextFloat() < 0.025f) dropOneArmorPiece();
                if (dropSyntheticGear) {
                    ItemStack brokenDia = new ItemStack(Items.DIAMOND_SWORD);
                    brokenDia.setDamageValue(brokenDia.getMaxDamage() - 20);
                    bot.spawnAtLocation(brokenDia);
                    drop(Items.SHIELD);
                }
                drop(Items.COOKED_BEEF, 12 + random.nextInt(5));
                drop(Items.GOLDEN_APPLE, 2 + random.nextInt(3));
                break;
        }
    }

    private void drop(ItemLike item) {
        bot.spawnAtLocation(item);
    }

    private void drop(ItemLike item, int count) {
        bot.spawnAtLocation(new ItemStack(item, count));
    }

    private void dropOneArmorPiece() {
        EquipmentSlot[] slots = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        };
        // If the picked slot is empty, nothing drops and no other slot is tried.
        EquipmentSlot picked = slots[random.nextInt(slots.length)];
        ItemStack stack = bot.getItemBySlot(picked);
        if (!stack.isEmpty()) {
            bot.spawnAtLocation(stack);
        }
    }

    /**
     * A null reason marks the no-boost result, and the broadcast replaces it with generic text.
     */
    private static final class ForcedPhaseBoost {
        final int phase;
        final String reason;

        ForcedPhaseBoost(int phase, String reason) {
            this.phase = phase;
            this.reason = reason;
        }
    }
}
