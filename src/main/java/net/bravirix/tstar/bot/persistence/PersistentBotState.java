/*
 * Holds an immutable snapshot of one bot's identity, skin, position, vitals, difficulty and phase,
 * inventory, equipment and a few behaviour flags, and converts it to and from a
 * ValueOutput/ValueInput record. The constructor copies every single ItemStack and the inventory
 * list, and the getters hand out fresh copies of the single stacks, so callers cannot change the
 * stored stacks through either path. write emits every field under a fixed snake_case key and
 * turns null strings into "". read reverses this: it maps "" back to null where the field allows
 * it, fills defaults for missing keys, clamps numeric ranges, and returns null when the uuid or
 * name is unusable.
 */
package net.bravirix.tstar.bot.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.bravirix.tstar.bot.BotDifficulty;

public final class PersistentBotState {
    private final UUID uuid;
    private final String name;
    private final String visualName;
    private final String skinValue;
    private final String skinSignature;
    private final String dimensionId;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final float headRot;
    private final float health;
    private final int foodLevel;
    private final float saturation;
    private final BotDifficulty difficulty;
    /**
     * Phase counter; read floors it at 1 and defaults it to the difficulty's start phase, but the
     * constructor stores any value as given.
     */
    private final int phase;
    private final boolean phaseProgressionEnabled;
    /**
     * Hotbar index; read clamps it to 0..8, while the constructor does not clamp it.
     */
    private final int selectedSlot;
    private final List<ItemStackWithSlot> inventory;
    private final ItemStack mainHand;
    private final ItemStack offHand;
    private final ItemStack head;
    private final ItemStack chest;
    private final ItemStack legs;
    private final ItemStack feet;
    /**
     * The persistent* stacks are stored and serialized separately from the worn equipment above,
     * each under its own key.
     */
    private final ItemStack persistentSword;
    private final ItemStack persistentPickaxe;
    private final ItemStack persistentHead;
    private final ItemStack persistentChest;
    private final ItemStack persistentLegs;
    private final ItemStack persistentFeet;
    private final String groupName;
    /**
     * Null when no target is set; write stores null as "" and read turns "" or a malformed string
     * back into null.
     */
    private final UUID targetPlayer;
    private final boolean shouldRespawn;
    /**
     * A tick count; read floors it at 0, so a negative saved value comes back as 0.
     */
    private final long horseRideBlockedUntilTick;
    private final boolean terminatorTotemAvailable;
    private final int aggressionLevel;

    public PersistentBotState(
            UUID uuid,
            String name,
            String visualName,
            String skinValue,
            String skinSignature,
            String dimensionId,
            double x,
            double y,
            double z,
            float yRot,
            float xRot,
            float headRot,
            float health,
            int foodLevel,
            float saturation,
            BotDifficulty difficulty,
            int phase,
            boolean phaseProgressionEnabled,
            int selectedSlot,
            List<ItemStackWithSlot> inventory,
            ItemStack mainHand,
            ItemStack offHand,
            ItemStack head,
            ItemStack chest,
            ItemStack legs,
            ItemStack feet,
            ItemStack persistentSword,
            ItemStack persistentPickaxe,
            ItemStack persistentHead,
            ItemStack persistentChest,
            ItemStack persistentLegs,
            ItemStack persistentFeet,
            String groupName,
            UUID targetPlayer,
            boolean shouldRespawn,
            long horseRideBlockedUntilTick,
            boolean terminatorTotemAvailable,
            int aggressionLevel) {
        this.uuid = uuid;
        this.name = name;
        this.visualName = visualName;
        this.skinValue = skinValue;
        this.skinSignature = skinSignature;
        this.dimensionId = dimensionId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.headRot = headRot;
        this.health = health;
        this.foodLevel = foodLevel;
        this.saturation = saturation;
        // Falling back to EASY keeps difficulty non-null, which write relies on when it calls
        // difficulty.name() without a check.
        this.difficulty = difficulty == null ? BotDifficulty.EASY : difficulty;
        this.phase = phase;
        this.phaseProgressionEnabled = phaseProgressionEnabled;
        this.selectedSlot = selectedSlot;
        // List.copyOf gives an unmodifiable list, so inventory() can return it directly. It throws
        // NullPointerException if the list holds a null element. The copy is shallow: the
        // ItemStacks inside the entries are shared with the caller.
        this.inventory = inventory == null ? List.of() : List.copyOf(inventory);
        // Copying decouples the snapshot from the caller's live stacks. Null and empty stacks both
        // collapse to the shared ItemStack.EMPTY, so no field is ever null.
        this.mainHand = copyOrEmpty(mainHand);
        this.offHand = copyOrEmpty(offHand);
        this.head = copyOrEmpty(head);
        this.chest = copyOrEmpty(chest);
        this.legs = copyOrEmpty(legs);
        this.feet = copyOrEmpty(feet);
        this.persistentSword = copyOrEmpty(persistentSword);
        this.persistentPickaxe = copyOrEmpty(persistentPickaxe);
        this.persistentHead = copyOrEmpty(persistentHead);
        this.persistentChest = copyOrEmpty(persistentChest);
        this.persistentLegs = copyOrEmpty(persistentLegs);
        this.persistentFeet = copyOrEmpty(persistentFeet);
        this.groupName = groupName;
        this.targetPlayer = targetPlayer;
        this.shouldRespawn = shouldRespawn;
        this.horseRideBlockedUntilTick = horseRideBlockedUntilTick;
        this.terminatorTotemAvailable = terminatorTotemAvailable;
        // Clamps to 0..10, e.g. 15 becomes 10 and -3 becomes 0.
        this.aggressionLevel = Math.max(0, Math.min(10, aggressionLevel));
    }

    private static ItemStack copyOrEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public String visualName() { return visualName; }
    public String skinValue() { return skinValue; }
    public String skinSignature() { return skinSignature; }
    public String dimensionId() { return dimensionId; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public float headRot() { return headRot; }
    public float health() { return health; }
    public int foodLevel() { return foodLevel; }
    public float saturation() { return saturation; }
    public BotDifficulty difficulty() { return difficulty; }
    public int phase() { return phase; }
    public boolean phaseProgressionEnabled() { return phaseProgressionEnabled; }
    public int selectedSlot() { return selectedSlot; }
    public List<ItemStackWithSlot> inventory() { return inventory; }
    /**
     * ItemStack is mutable, so each getter returns a new copy. Changing the returned stack leaves
     * this snapshot untouched.
     */
    public ItemStack mainHand() { return mainHand.copy(); }
    public ItemStack offHand() { return offHand.copy(); }
    public ItemStack head() { return head.copy(); }
    public ItemStack chest() { return chest.copy(); }
    public ItemStack legs() { return legs.copy(); }
    public ItemStack feet() { return feet.copy(); }
    public ItemStack persistentSword() { return persistentSword.copy(); }
    public ItemStack persistentPickaxe() { return persistentPickaxe.copy(); }
    public ItemStack persistentHead() { return persistentHead.copy(); }
    public ItemStack persistentChest() { return persistentChest.copy(); }
    public ItemStack persistentLegs() { return persistentLegs.copy(); }
    public ItemStack persistentFeet() { return persistentFeet.copy(); }
    public String groupName() { return groupName; }
    public UUID targetPlayer() { return targetPlayer; }
    public boolean shouldRespawn() { return shouldRespawn; }
    public long horseRideBlockedUntilTick() { return horseRideBlockedUntilTick; }
    public boolean terminatorTotemAvailable() { return terminatorTotemAvailable; }
    public int aggressionLevel() { return aggressionLevel; }

    /**
     * Returns a two-element {value, signature} array, or null when there is no usable skin value.
     * The signature slot may still be null, e.g. a value "abc" with no signature yields {"abc",
     * null}.
     */
    public String[] skinArray() {
        if (skinValue == null || skinValue.isBlank()) {
            return null;
        }
        return new String[]{skinValue, skinSignature};
    }

    /**
     * uuid must be non-null here, because toString is called on it unguarded. The null-to-""
     * mappings below are undone in read only for fields that go through emptyToNull or parseUuid.
     * A null visualName or dimensionId comes back as "", not null or the default, because the key
     * is present.
     */
    public void write(ValueOutput out) {
        out.putString("uuid", uuid.toString());
        out.putString("name", name == null ? "" : name);
        out.putString("visual_name", visualName == null ? "" : visualName);
        out.putString("skin_value", skinValue == null ? "" : skinValue);
        out.putString("skin_signature", skinSignature == null ? "" : skinSignature);
        out.putString("dimension", dimensionId == null ? "" : dimensionId);
        out.putDouble("x", x);
        out.putDouble("y", y);
        out.putDouble("z", z);
        out.putFloat("y_rot", yRot);
        out.putFloat("x_rot", xRot);
        out.putFloat("head_rot", headRot);
        out.putFloat("health", health);
        out.putInt("food_level", foodLevel);
        out.putFloat("saturation", saturation);
        // Writes the enum constant's name, which parseDifficulty turns back into a constant with
        // valueOf.
        out.putString("difficulty", difficulty.name());
        out.putInt("phase", phase);
        out.putBoolean("phase_progression_enabled", phaseProgressionEnabled);
        out.putInt("selected_slot", selectedSlot);

        // Each entry carries its own slot index inside the codec, so no separate slot list is
        // written.
        ValueOutput.TypedOutputList<ItemStackWithSlot> inv =
                out.list("inventory", ItemStackWithSlot.CODEC);
        for (ItemStackWithSlot item : inventory) {
            inv.add(item);
        }

        // OPTIONAL_CODEC is used because it accepts ItemStack.EMPTY, which the equipment fields
        // often hold.
        out.store("main_hand", ItemStack.OPTIONAL_CODEC, mainHand);
        out.store("off_hand", ItemStack.OPTIONAL_CODEC, offHand);
        out.store("head", ItemStack.OPTIONAL_CODEC, head);
        out.store("chest", ItemStack.OPTIONAL_CODEC, chest);
        out.store("legs", ItemStack.OPTIONAL_CODEC, legs);
        out.store("feet", ItemStack.OPTIONAL_CODEC, feet);
        out.store("persistent_sword", ItemStack.OPTIONAL_CODEC, persistentSword);
        out.store("persistent_pickaxe", ItemStack.OPTIONAL_CODEC, persistentPickaxe);
        out.store("persistent_head", ItemStack.OPTIONAL_CODEC, persistentHead);
        out.store("persistent_chest", ItemStack.OPTIONAL_CODEC, persistentChest);
        out.store("persistent_legs", ItemStack.OPTIONAL_CODEC, persistentLegs);
        out.store("persistent_feet", ItemStack.OPTIONAL_CODEC, persistentFeet);
        out.putString("group_name", groupName == null ? "" : groupName);
        out.putString("target_player", targetPlayer == null ? "" : targetPlayer.toString());
        out.putBoolean("should_respawn", shouldRespawn);
        out.putLong("horse_ride_blocked_until_tick", horseRideBlockedUntilTick);
        out.putBoolean("terminator_totem_available", terminatorTotemAvailable);
        out.putInt("aggression_level", aggressionLevel);
    }

    /**
     * A missing or malformed uuid, or a blank name, makes the whole entry unreadable, and null is
     * returned. PersistentBotStorage.load drops such entries. Every other field falls back to a
     * default, so older or partial records still load.
     */
    public static PersistentBotState read(ValueInput in) {
        UUID uuid = parseUuid(in.getStringOr("uuid", ""));
        if (uuid == null) {
            return null;
        }

        String name = in.getStringOr("name", "");
        if (name.isBlank()) {
            return null;
        }

        // When the key is absent, the visual name defaults to the plain name just read.
        String visualName = in.getStringOr("visual_name", name);
        String skinValue = emptyToNull(in.getStringOr("skin_value", ""));
        String skinSignature = emptyToNull(in.getStringOr("skin_signature", ""));
        String dimensionId = in.getStringOr("dimension", "minecraft:overworld");

        double x = in.getDoubleOr("x", 0.0D);
        // The missing-key defaults are x 0, y 64, z 0.
        double y = in.getDoubleOr("y", 64.0D);
        double z = in.getDoubleOr("z", 0.0D);
        float yRot = in.getFloatOr("y_rot", 0.0F);
        float xRot = in.getFloatOr("x_rot", 0.0F);
        // When no head rotation was saved, it defaults to the body yaw read just above.
        float headRot = in.getFloatOr("head_rot", yRot);

        // Health is floored at 1.0, e.g. a saved 0.0 loads as 1.0. Food and saturation are only
        // floored at 0 and have no upper cap.
        float health = Math.max(1.0F, in.getFloatOr("health", 20.0F));
        int foodLevel = Math.max(0, in.getIntOr("food_level", 20));
        float saturation = Math.max(0.0F, in.getFloatOr("saturation", 5.0F));

        // Difficulty is read before phase because its getStartPhase() supplies the default phase
        // when the key is missing.
        BotDifficulty difficulty = parseDifficulty(in.getStringOr("difficulty", BotDifficulty.EASY.name()));
        int phase = Math.max(1, in.getIntOr("phase", difficulty.getStartPhase()));
        boolean phaseProgressionEnabled = in.getBooleanOr("phase_progression_enabled", true);
        // Clamped to the hotbar range, e.g. 12 becomes 8 and -1 becomes 0.
        int selectedSlot = Math.max(0, Math.min(8, in.getIntOr("selected_slot", 0)));

        // A missing inventory key yields an empty list rather than an error.
        List<ItemStackWithSlot> inventory = in.listOrEmpty("inventory", ItemStackWithSlot.CODEC).stream().toList();

        // Each missing equipment key falls back to ItemStack.EMPTY, the same value an empty stack
        // was written as.
        ItemStack mainHand = in.read("main_hand", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack offHand = in.read("off_hand", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack head = in.read("head", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack chest = in.read("chest", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack legs = in.read("legs", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack feet = in.read("feet", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);

        ItemStack persistentSword = in.read("persistent_sword", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack persistentPickaxe = in.read("persistent_pickaxe", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack persistentHead = in.read("persistent_head", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack persistentChest = in.read("persistent_chest", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack persistentLegs = in.read("persistent_legs", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        ItemStack persistentFeet = in.read("persistent_feet", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);

        // A blank group name is treated as no group (null).
        String groupName = emptyToNull(in.getStringOr("group_name", ""));
        UUID target = parseUuid(in.getStringOr("target_player", ""));
        boolean shouldRespawn = in.getBooleanOr("should_respawn", true);
        long horseRideBlockedUntilTick = Math.max(0L, in.getLongOr("horse_ride_blocked_until_tick", 0L));
        boolean terminatorTotemAvailable = in.getBooleanOr("terminator_totem_available", true);
        // Clamped to 0..10 here as well as in the constructor.
        int aggressionLevel = Math.max(0, Math.min(10, in.getIntOr("aggression_level", 0)));

        // The inventory is wrapped in an ArrayList before the constructor makes its own
        // unmodifiable copy.
        return new PersistentBotState(
                uuid,
                name,
                visualName,
                skinValue,
                skinSignature,
                dimensionId,
                x,
                y,
                z,
                yRot,
                xRot,
                headRot,
                health,
                foodLevel,
                saturation,
                difficulty,
                phase,
                phaseProgressionEnabled,
                selectedSlot,
                new ArrayList<>(inventory),
                mainHand,
                offHand,
                head,
                chest,
                legs,
                feet,
                persistentSword,
                persistentPickaxe,
                persistentHead,
                persistentChest,
                persistentLegs,
                persistentFeet,
                groupName,
                target,
                shouldRespawn,
                horseRideBlockedUntilTick,
                terminatorTotemAvailable,
                aggressionLevel
        );
    }

    /**
     * Returns null instead of throwing for blank or malformed input, so read can treat both as
     * absent.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * valueOf is case-sensitive and throws for unknown names or null, so e.g. "hard" or a removed
     * constant loads as EASY.
     */
    private static BotDifficulty parseDifficulty(String value) {
        try {
            return BotDifficulty.valueOf(value);
        } catch (Exception ignored) {
            return BotDifficulty.EASY;
        }
    }

    /**
     * Whitespace-only strings count as empty, e.g. "  " becomes null.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
