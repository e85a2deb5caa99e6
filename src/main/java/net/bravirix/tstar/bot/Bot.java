/*
 * Runs a server-side fake player that the mod spawns into a world and drives every tick through
 * helper controllers for movement, combat, mining, AI, inventory, survival and abilities. It keeps
 * what clients see in step by broadcasting its own packets. The static factories build the player,
 * attach a game packet listener on a MockConnection, announce it, add it to the level and register
 * it with the mod manager. tick() wraps the vanilla player tick with phase progression, custom
 * fire and lava damage, aim smoothing and regeneration. hurtServer and die add a difficulty damage
 * multiplier and a one-time totem for TERMINATOR bots, and state can be saved to and restored from
 * PersistentBotState.
 */
package net.bravirix.tstar.bot;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.datafixers.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.BotController;
import net.bravirix.tstar.api.Terminator;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.bravirix.tstar.api.agent.Agent;
import net.bravirix.tstar.api.agent.legacyagent.ai.NeuralNetwork;
import net.bravirix.tstar.bot.persistence.PersistentBotState;
import net.bravirix.tstar.client.AStarDebugRenderer;
import net.bravirix.tstar.nms.MockConnection;

/**
 * Core in-world bot implementation.
 */
public class Bot extends ServerPlayer implements Terminator {

    /**
     * Gates the ride-authority log in rideTick. That log also needs the manager's A* debug flag
     * and is written only on every fifth tick.
     */
    public static final boolean DEBUG_HORSE_AUTHORITY = true;
    /**
     * Holds the difficulty and phase. When it reports addon control, tick strips all gear and
     * skips the inventory, survival, AI, mining and ability loops.
     */
    private final BotProgression progression;

    // ── Sub-systems ────────────────────────────────────────────────────────
    private final BotMovement           movement;
    /**
     * Each controller is built with a reference to this bot. Some combat fields (hasShield,
     * isBlocking, mobAttacker) are read and written directly from this class.
     */
    private final BotCombat             combat;
    private final BotMining             mining;
    private final BotAI                 ai;
    private final BotInventoryController inventoryController;
    private final BotSurvivalController survivalController;
    /**
     * Taken from the mod manager at construction, so the mod instance and its manager must exist
     * before any Bot is built.
     */
    private final Agent                 agent;

    // ── State ──────────────────────────────────────────────────────────────
    private NeuralNetwork network;
    /**
     * Records whether the factory announced the bot on the tab list; it is passed on to the
     * replacement bot built on dimension change.
     */
    private boolean inPlayerList;
    /**
     * Set once removeVisually has sent the entity and tab-list removal packets; the entity itself
     * stays in the level.
     */
    private boolean deadVisually;
    /**
     * Saved into and restored from PersistentBotState together with the other identity fields.
     */
    public boolean shouldRespawn = true;
    private UUID targetPlayer; // UUID of the player this bot is targeting
    /**
     * Kept in 0..10 by both setAggressionLevel and applyPersistentState.
     */
    private int aggressionLevel = 0; // 0=passive, 10=full aggro

    /**
     * Set by setDefaultItem and reset to empty when the addon-controlled phase clears equipment.
     */
    private ItemStack defaultItem = ItemStack.EMPTY;
    /**
     * Counts ticks survived; it is bumped only after super.tick() when the bot is still alive, and
     * tickDelay uses it as a modulo clock.
     */
    private int aliveTicks;
    private int kills;
    private boolean lastSyncedOnFire = false;
    /**
     * Own burn timer in ticks, used instead of vanilla remaining fire ticks, which tickCustomFire
     * zeroes each tick. Any value above zero counts as burning.
     */
    private int customFireTicks = 0;
    /**
     * Both cooldowns count down between damage hits and are reset to 20 after each hit.
     */
    private int customFireDamageCooldown = 0;
    private int customLavaDamageCooldown = 0;
    /**
     * Available means the once-per-life totem has not been used. Issued means it has already been
     * placed in the offhand, so canEquipTerminatorTotem will not hand out a second one.
     */
    private boolean terminatorTotemAvailable = true;
    private boolean terminatorTotemIssued = false;
    /**
     * Last place fire or lava touched the bot, or where an attacker stood when it hit; null after
     * the fire is put out.
     */
    private Vec3 lastFireSourcePos = null;

    // ── Smooth aim (tick lerps toward targetYaw/targetPitch) ──
    private Float  targetYaw   = null;
    private Float  targetPitch = null;

    /**
     * Fed into setLastClientInput and the xxa/zza/jump/sprint fields by applySyntheticRiderState,
     * before both the main tick and the ride tick.
     */
    private Input syntheticClientInput = Input.EMPTY;
    /**
     * Server tick number before which horse riding is refused. It is 0 when there is no block, and
     * it is saved and carried over on dimension change.
     */
    private long horseRideBlockedUntilTick = 0L;

    /**
     * Maps each temporary leaf block to its wall-clock expiry in milliseconds. A concurrent map
     * lets the iterator in tickLeafDecay remove entries while scanning.
     */
    private final ConcurrentHashMap<BlockPos, Long> temporaryBlocks = new ConcurrentHashMap<>();
    /**
     * Together these cap placeBlock at 10 placements per 10-second wall-clock window.
     */
    private int  blocksPlacedInWindow = 0;
    private long lastBlockWindowReset = 0L;

    // ── Identity ───────────────────────────────────────────────────────────
    public String visualName;
    /**
     * Name given at creation. It is used by getBotName and as the scoreboard entry; when null, the
     * game profile name is used instead.
     */
    private String internalName;
    public String groupName;

    // ── Server ─────────────────────────────────────────────────────────────
    private final MinecraftServer server;

    // ══════════════════════════════════════════════════════════════════════
    // Constructor
    // ══════════════════════════════════════════════════════════════════════

    private final BotAbility ability;
    /**
     * Not built here; it stays null until something calls setIdleLogic.
     */
    private BotIdle idleLogic;

    /**
     * Private so bots are only built through create, which also wires the connection and registers
     * the bot.
     */
    private Bot(final MinecraftServer server,
                final ServerLevel world,
                final GameProfile profile,
                final boolean addToPlayerList,
                final BotDifficulty difficulty) {
        // Default client information is used because no real client ever sends settings for this
        // player.
        super(server, world, profile, ClientInformation.createDefault());

        // Assigned first because broadcastEquipment at the end of the constructor iterates this
        // server's player list.
        this.server         = server;
        this.agent          = TerminatorStarMod.getInstance().getManager().getAgent();
        // The controllers and progression are built before any health or equipment calls below,
        // since setItemSlot and the overridden accessors reach into them.
        this.movement       = new BotMovement(this);
        this.combat         = new BotCombat(this);
        this.mining         = new BotMining(this);
        this.ai             = new BotAI(this);
        this.inventoryController = new BotInventoryController(this);
        this.survivalController  = new BotSurvivalController(this);
        this.progression = new BotProgression(this, difficulty);
        this.ability = new BotAbility(this);
        this.inPlayerList   = addToPlayerList;

        setPose(Pose.STANDING);
        // Max health comes from the manager setting, and health starts full at that value.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(TerminatorStarMod.getInstance().getManager().getBotHealth());
        setHealth(getMaxHealth());
        // Clears every form of invulnerability and flight, then onUpdateAbilities pushes the
        // ability flags out.
        setInvulnerable(false);
        invulnerableTime = 0;
        getAbilities().invulnerable       = false;
        getAbilities().mayfly            = false;
        getAbilities().instabuild = false;
        getAbilities().flying            = false;
        onUpdateAbilities();
        broadcastEquipment();
    }

    public BotProgression getProgression() { return progression; }

    // ══════════════════════════════════════════════════════════════════════
    // Static factories
    // ══════════════════════════════════════════════════════════════════════

    public static Bot create(final ServerLevel world,
                             final GameProfile profile,
                             final boolean addToPlayerList,
                             final BotDifficulty difficulty) {
        // Builds the player, then gives it a game packet listener over a MockConnection. Later
        // calls that send to this player's own connection then have a listener to go through.
        final MinecraftServer server = world.getServer();
        final Bot bot = new Bot(server, world, profile, addToPlayerList, difficulty);

        final Connection connection = new MockConnection();
        bot.connection = new ServerGamePacketListenerImpl(
                server, connection, bot,
                CommonListenerCookie.createInitial(bot.getGameProfile(), false));

        // Survival mode is set after the connection exists, since changing game mode goes through
        // the player's connection.
        bot.setGameMode(GameType.SURVIVAL);

        // Announces the bot to every client's tab list with add, listed, latency and display-name
        // actions only when the manager asked for a tab-list entry.
        if (addToPlayerList) {
            final ClientboundPlayerInfoUpdatePacket infoPacket =
                    new ClientboundPlayerInfoUpdatePacket(
                            EnumSet.of(
                                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME),
                            List.of(bot));
            server.getPlayerList().broadcastAll(infoPacket);
        }

        // Render packets and equipment are sent again after the entity joins the level, so clients
        // that now track it receive its metadata, head rotation and gear.
        world.addFreshEntity(bot);
        bot.sendRenderPackets();
        bot.broadcastEquipment();
        bot.inventoryController.syncCurrentEquipmentToInventory();
        // Registration with the manager comes last, so the manager only sees a fully wired bot.
        TerminatorStarMod.getInstance().getManager().add(bot);
        return bot;
    }

    /**
     * Uses the same string as both the internal name and the visual name.
     */
    public static Bot createBot(final ServerLevel world,
                                final Vec3 pos,
                                final String name,
                                final String[] skin,
                                final BotDifficulty difficulty) {
        return createBot(world, pos, name, name, skin, difficulty);
    }

    public static Bot createBot(final ServerLevel world,
                                Vec3 pos,
                                final String name,
                                final String visualName,
                                final String[] skin,
                                final BotDifficulty difficulty) {
        // Derives the same name-based UUID the offline-player scheme uses, so the same internal
        // name always maps to the same UUID.
        final UUID uuid = UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The profile, and so the tab list and skin owner, uses the visual name unless it is null
        // or blank.
        final String profileName = (visualName != null && !visualName.isBlank()) ? visualName : name;

        final GameProfile profile;
        // skin[0] is the texture value and optional skin[1] its signature. A missing or blank
        // value gives a plain profile with no textures.
        if (skin == null || skin.length < 1 || skin[0] == null || skin[0].isBlank()) {
            profile = new GameProfile(uuid, profileName);
        } else {
            final Property textureProperty;
            if (skin.length >= 2 && skin[1] != null && !skin[1].isBlank()) {
                textureProperty = new Property("textures", skin[0], skin[1]);
            } else {
                textureProperty = new Property("textures", skin[0]);
            }
            profile = new GameProfile(uuid, profileName,
                    new PropertyMap(
                            ImmutableMultimap.of("textures", textureProperty)));
        }

        final boolean addToPlayerList =
                TerminatorStarMod.getInstance().getManager().addToPlayerList();
        final Bot bot = create(world, profile, addToPlayerList, difficulty);
        // Both names are set only after create returns, so during create getBotName falls back to
        // the profile name.
        bot.internalName = name;
        // Only a null visual name falls back to the internal name. A blank one is stored as given,
        // even though the profile used the internal name.
        bot.visualName = (visualName != null) ? visualName : name;
        bot.applyVisualIdentity();

        // If bot would spawn in lava, try to find a safe spot nearby
        BlockPos spawnPos = BlockPos.containing(pos);
        // The lava check covers both the spawn block and the block under it.
        if (world.getBlockState(spawnPos).is(Blocks.LAVA) ||
            world.getBlockState(spawnPos.below()).is(Blocks.LAVA)) {
            // Try scanning upward for first safe air above lava, standing on solid ground
            for (int i = 0; i < 20; i++) {
                BlockPos check = spawnPos.above(i);
                if (world.getBlockState(check).isAir() &&
                    world.getBlockState(check.above()).isAir() &&
                    world.getBlockState(check.below()).isSolid()) {
                    pos = new Vec3(pos.x, check.getY(), pos.z);
                    break;
                }
            }
            // Fallback: spawn on world surface if still lava
            if (world.getBlockState(BlockPos.containing(pos)).is(Blocks.LAVA)) {
                int surfaceY = world.getHeight(
                        Heightmap.Types.MOTION_BLOCKING,
                        (int) pos.x, (int) pos.z);
                pos = new Vec3(pos.x, surfaceY, pos.z);
            }
        }

        // The empty relative set makes the coordinates absolute, and the bot keeps its current yaw
        // and pitch.
        bot.teleportTo(world, pos.x, pos.y, pos.z, Set.of(), bot.getYRot(), bot.getXRot(), false);
        return bot;
    }

    // ══════════════════════════════════════════════════════════════════════
    // Public sub-system accessors
    // ══════════════════════════════════════════════════════════════════════

    public BotMovement           getMovement()           { return movement; }
    public BotCombat             getCombat()             { return combat; }
    public BotMining             getMining()             { return mining; }
    public BotAI                 getAI()                 { return ai; }
    public BotInventoryController getInventoryController(){ return inventoryController; }
    public BotSurvivalController getSurvivalController() { return survivalController; }
    public BotAbility getAbilityLogic() { return ability; }

    public void setIdleLogic(BotIdle idle) {
        this.idleLogic = idle;
    }

    public BotIdle getIdleLogic() {
        return idleLogic;
    }

    /**
     * Stores only non-empty inventory slots, with their slot index, and copies each stack so later
     * changes to the live inventory do not alter the snapshot.
     */
    public PersistentBotState createPersistentState() {
        final List<ItemStackWithSlot> inventorySlots = new ArrayList<>();
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            final ItemStack stack = getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                inventorySlots.add(new ItemStackWithSlot(slot, stack.copy()));
            }
        }

        final BotInventoryController.PersistentGearData gear = inventoryController.snapshotPersistentGear();
        // When no skin texture exists, both skin value and signature are saved as null.
        final String[] skin = snapshotSkin();

        return new PersistentBotState(
                getUUID(),
                getBotName(),
                visualName,
                skin == null ? null : skin[0],
                skin == null ? null : skin[1],
                level().dimension().identifier().toString(),
                getX(),
                getY(),
                getZ(),
                getYRot(),
                getXRot(),
                getYHeadRot(),
                getHealth(),
                getFoodData().getFoodLevel(),
                getFoodData().getSaturationLevel(),
                progression.getDifficulty(),
                progression.getPhase(),
                progression.isPhaseProgressionEnabled(),
                getInventory().getSelectedSlot(),
                inventorySlots,
                getItemBySlot(EquipmentSlot.MAINHAND).copy(),
                getItemBySlot(EquipmentSlot.OFFHAND).copy(),
                getItemBySlot(EquipmentSlot.HEAD).copy(),
                getItemBySlot(EquipmentSlot.CHEST).copy(),
                getItemBySlot(EquipmentSlot.LEGS).copy(),
                getItemBySlot(EquipmentSlot.FEET).copy(),
                gear.sword(),
                gear.pickaxe(),
                gear.head(),
                gear.chest(),
                gear.legs(),
                gear.feet(),
                groupName,
                targetPlayer,
                shouldRespawn,
                horseRideBlockedUntilTick,
                terminatorTotemAvailable,
                aggressionLevel);
    }

    /**
     * Restores a saved snapshot onto an already created bot. The order is identity fields,
     * position, vitals, phase, inventory, equipment, then a single resync to clients.
     */
    public void applyPersistentState(final PersistentBotState state) {
        // A null state leaves the bot untouched.
        if (state == null) return;

        internalName = state.name();
        visualName = state.visualName();
        groupName = state.groupName();
        targetPlayer = state.targetPlayer();
        shouldRespawn = state.shouldRespawn();
        // Negative stored values are clamped: a block tick of -5 becomes 0, and an aggression of
        // 14 becomes 10.
        horseRideBlockedUntilTick = Math.max(0L, state.horseRideBlockedUntilTick());
        terminatorTotemAvailable = state.terminatorTotemAvailable();
        aggressionLevel = Math.max(0, Math.min(10, state.aggressionLevel()));

        snapTo(state.x(), state.y(), state.z(), state.yRot(), state.xRot());
        setYHeadRot(state.headRot());

        // Health is kept in 1..max, so a saved 0 restores as 1 and a saved 50 with max 20 restores
        // as 20. The bot is never restored dead.
        final float restoredHealth = Math.max(1.0F, Math.min(state.health(), getMaxHealth()));
        setHealth(restoredHealth);
        getFoodData().setFoodLevel(Math.max(0, state.foodLevel()));
        getFoodData().setSaturation(Math.max(0.0F, state.saturation()));
        // The phase is set without the side effects of the non-silent setter.
        progression.setPhaseSilently(state.phase());
        progression.setPhaseProgressionEnabled(state.phaseProgressionEnabled());

        // The inventory is cleared first, so slots missing from the snapshot end up empty. Entries
        // that are null or outside the container size are skipped.
        getInventory().clearContent();
        final int size = getInventory().getContainerSize();
        for (final ItemStackWithSlot entry : state.inventory()) {
            if (entry == null) continue;
            final int slot = entry.slot();
            if (slot < 0 || slot >= size) continue;
            final ItemStack stack = entry.stack();
            getInventory().setItem(slot, stack == null ? ItemStack.EMPTY : stack.copy());
        }
        // The selected slot is clamped to the hotbar range 0..8.
        getInventory().setSelectedSlot(Math.max(0, Math.min(8, state.selectedSlot())));

        // Calls the parent setter directly, which skips the addon-phase emptying, the per-slot
        // controller callback and the broadcast that the override would run six times.
        super.setItemSlot(EquipmentSlot.MAINHAND, state.mainHand());
        super.setItemSlot(EquipmentSlot.OFFHAND, state.offHand());
        super.setItemSlot(EquipmentSlot.HEAD, state.head());
        super.setItemSlot(EquipmentSlot.CHEST, state.chest());
        super.setItemSlot(EquipmentSlot.LEGS, state.legs());
        super.setItemSlot(EquipmentSlot.FEET, state.feet());
        inventoryController.applyPersistentGear(new BotInventoryController.PersistentGearData(
                state.persistentSword(),
                state.persistentPickaxe(),
                state.persistentHead(),
                state.persistentChest(),
                state.persistentLegs(),
                state.persistentFeet()));
        // After gear is applied, equipment is synced into the inventory and sent to clients once,
        // and the name and dirty metadata are pushed.
        inventoryController.syncCurrentEquipmentToInventory();
        broadcastEquipment();
        applyVisualIdentity();
        sendDirtyMetadata();
    }

    /**
     * Returns the first textures property as {value, signature}. The signature may be null; the
     * method returns null when there is no property or its value is blank.
     */
    String[] snapshotSkin() {
        final Collection<Property> textures = getGameProfile().properties().get("textures");
        if (textures == null || textures.isEmpty()) {
            return null;
        }

        final Property first = textures.iterator().next();
        if (first == null || first.value() == null || first.value().isBlank()) {
            return null;
        }
        return new String[]{ first.value(), first.signature() };
    }

    /**
     * packDirty yields null when nothing changed, so the full non-default data is sent instead.
     * Head yaw is scaled from degrees to a byte, so 90° becomes 64.
     */
    public void sendRenderPackets() {
        List<SynchedEntityData.DataValue<?>> data = getEntityData().packDirty();
        if (data == null) {
            data = getEntityData().getNonDefaultValues();
            if (data == null) data = List.of();
        }
        broadcast(new ClientboundSetEntityDataPacket(getId(), data));
        broadcast(new ClientboundRotateHeadPacket(this,
                (byte) ((getYHeadRot() * 256.0f) / 360.0f)));
    }

    /**
     * Builds the full spawn sequence for one listener: tab-list entry, entity add, all non-default
     * metadata and head rotation, in that order.
     */
    private Packet<?>[] getSpawnPackets() {
        List<SynchedEntityData.DataValue<?>> data = getEntityData().getNonDefaultValues();
        if (data == null) data = List.of();
        return new Packet<?>[]{
                new ClientboundPlayerInfoUpdatePacket(
                        EnumSet.of(
                                ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME),
                        List.of(this)),
                new ClientboundAddEntityPacket(this, 0, blockPosition()),
                new ClientboundSetEntityDataPacket(getId(), data),
                new ClientboundRotateHeadPacket(this,
                        (byte) ((getYHeadRot() * 256.0f) / 360.0f))
        };
    }

    /**
     * Sends to each player currently in the server's player list, whichever dimension they are in.
     */
    public void broadcast(final Packet<?> packet) {
        for (final var player : server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Terminator interface  – getter/setter delegation
    // ══════════════════════════════════════════════════════════════════════

    @Override public boolean isBotAlive()            { return isAlive(); }
    @Override public float   getBotHealth()          { return getHealth(); }
    @Override public float   getBotMaxHealth()       { return getMaxHealth(); }
    @Override public boolean hasNeuralNetwork()      { return network != null; }
    @Override public NeuralNetwork getNeuralNetwork(){ return network; }
    @Override public void setNeuralNetwork(final NeuralNetwork n) { this.network = n; }
    @Override public boolean isInPlayerList()        { return inPlayerList; }
    @Override public UUID    getTargetPlayer()       { return targetPlayer; }
    public int getAggressionLevel() { return aggressionLevel; }
    /**
     * Clamped into 0..10, so 15 becomes 10 and -2 becomes 0.
     */
    public void setAggressionLevel(int level) { this.aggressionLevel = Math.max(0, Math.min(10, level)); }
    @Override public void setTargetPlayer(final UUID uuid) { this.targetPlayer = uuid; }

    /**
     * getBotName keeps the internal name, while the three display methods below show the visual
     * name. The two can differ, and both fall back to the profile name.
     */
    @Override public String getBotName()            { return internalName != null ? internalName : getGameProfile().name(); }
    @Override public Component getName()            { return Component.literal(visualName != null ? visualName : getGameProfile().name()); }
    public Component getDisplayName() { return Component.literal(visualName != null ? visualName : getGameProfile().name()); }
    public Component getTabListDisplayName() { return Component.literal(visualName != null ? visualName : getGameProfile().name()); }
    @Override public Vec3 getLocation()             { return position(); }
    @Override public int getEntityId()              { return getId(); }

    // ── Pose / posture ─────────────────────────────────────────────────────

    @Override
    public void stand() {
        // Stops walking first, then clears sneaking and swimming both on the entity and in the
        // movement controller, so the next movement tick does not swim again.
        movement.stopWalk();
        setShiftKeyDown(false);
        setSwimming(false);
        movement.setShouldBeSwimming(false);
        setPose(Pose.STANDING);
        sendDirtyMetadata();
    }

    @Override
    public void sneak() {
        // Sets the crouch pose and sneak flag together and pushes the changed metadata at once.
        setShiftKeyDown(true);
        setPose(Pose.CROUCHING);
        sendDirtyMetadata();
    }

    @Override
    public void swim() {
        // Sets the swimming flag and tells the movement controller to keep swimming, so the pose
        // is not dropped on the next movement tick.
        setSwimming(true);
        movement.setShouldBeSwimming(true);
        setPose(Pose.SWIMMING);
        sendDirtyMetadata();
    }

    // ── Inventory / equipment ──────────────────────────────────────────────

    @Override
    public void setItem(final ItemStack item) {
        // Goes through the overridden setItemSlot, so addon-phase emptying and the controller
        // callback still apply.
        setItemSlot(EquipmentSlot.MAINHAND, item);
        broadcastEquipment();
    }

    @Override
    public void setItemOffhand(final ItemStack item) {
        setItemSlot(EquipmentSlot.OFFHAND, item);
        broadcastEquipment();
    }

    @Override
    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        // In the addon-controlled phase any non-empty stack is replaced by empty. The inventory
        // controller is told about the stack actually stored, not the one requested.
        ItemStack safeStack = stack;
        if (isAddonControlledPhase() && safeStack != null && !safeStack.isEmpty()) {
            safeStack = ItemStack.EMPTY;
        }
        super.setItemSlot(slot, safeStack);
        inventoryController.onEquipmentSlotUpdated(slot, safeStack);
        broadcastEquipment();
    }

    public boolean isAddonControlledPhase() {
        // The null check lets this run before the progression field is assigned, for example if
        // the parent constructor calls an override that reaches it.
        return progression != null && progression.isAddonControlled();
    }

    @Override
    public int getBotPhase() {
        return progression.getPhase();
    }

    @Override
    public void setBotPhase(int phase) {
        // Sets the phase without the side effects of the non-silent setter.
        progression.setPhaseSilently(phase);
    }

    @Override
    public void setBotPhaseProgressionEnabled(boolean enabled) {
        progression.setPhaseProgressionEnabled(enabled);
    }

    public void clearAddonControlEquipment() {
        // Runs every tick while the addon controls the phase. It empties every inventory slot and
        // all six equipment slots and broadcasts only if something was actually removed.
        boolean changed = false;
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            if (!getInventory().getItem(i).isEmpty()) {
                getInventory().setItem(i, ItemStack.EMPTY);
                changed = true;
            }
        }

        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            if (!getItemBySlot(slot).isEmpty()) {
                // Uses the parent setter so clearing does not call the controller for each slot;
                // the persistent gear is cleared separately below.
                super.setItemSlot(slot, ItemStack.EMPTY);
                changed = true;
            }
        }

        inventoryController.clearPersistentGear();
        defaultItem = ItemStack.EMPTY;
        terminatorTotemIssued = false;
        // The combat state is reset too: no shield, weapon use cancelled and the remembered mob
        // attacker forgotten.
        if (combat != null) {
            combat.hasShield = false;
            combat.cancelWeaponUseForCapacity();
            combat.mobAttacker = null;
        }
        if (getVehicle() != null) {
            stopRiding();
        }
        if (changed) {
            broadcastEquipment();
        }
    }

    public void broadcastEquipment() {
        // Sends every equipment slot, including empty ones, so clients also clear items the bot no
        // longer holds.
        final List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
        for (final EquipmentSlot s : EquipmentSlot.values()) {
            equipment.add(new Pair<>(s, getItemBySlot(s)));
        }
        final ClientboundSetEquipmentPacket packet =
                new ClientboundSetEquipmentPacket(getId(), equipment);
        broadcast(packet);
    }

    @Override
    public void setDefaultItem(final ItemStack item) { this.defaultItem = item; setItem(item); }

    @Override
    public Vec3 getOffset() {
        // Random horizontal offset with x and z each in [-3, 3) and no vertical part.
        return new Vec3((Math.random() - 0.5) * 6.0, 0.0, (Math.random() - 0.5) * 6.0);
    }

    // ── Misc getters ───────────────────────────────────────────────────────

    public boolean isVisuallySwimming() { return isSwimming(); }

    @Override
    public boolean isSprinting() {
        // Always render as sprinting when swimming (water sprint)
        return isSwimming() || super.isSprinting();
    }
    @Override public int getAliveTicks()  { return aliveTicks; }
    @Override public int getNoFallTicks() { return movement.noFallTicks; }
    /**
     * True every i-th alive tick: with aliveTicks 40 and i 20 it returns true. An i of 0 throws an
     * ArithmeticException.
     */
    @Override public boolean tickDelay(final int i) { return aliveTicks % i == 0; }
    @Override public Level getLevel()     { return level(); }

    @Override
    public List<BlockPos> getStandingOn() {
        // Checks only the single block under the feet position, so the list holds zero or one
        // entry.
        final List<BlockPos> blocks = new ArrayList<>();
        final BlockPos below = blockPosition().below();
        final BlockState state =
                level().getBlockState(below);
        if (!state.isAir()) blocks.add(below);
        return blocks;
    }

    /**
     * Relies on the movement controller's ground tick counter rather than vanilla onGround.
     */
    @Override public boolean isBotOnGround()             { return movement.groundTicks > 0; }
    @Override public void    addFriction(final double f) { movement.addFriction(f); }

    @Override
    public void removeVisually() {
        // Hides the bot from clients only; the entity stays in the level and keeps ticking.
        broadcast(new ClientboundRemoveEntitiesPacket(getId()));
        broadcast(new ClientboundPlayerInfoRemovePacket(List.of(getUUID())));
        this.deadVisually = true;
    }

    @Override public int  getKills()          { return kills; }
    @Override public void incrementKills()    { kills++; }
    @Override public AABB getBotBoundingBox() { return getBoundingBox(); }

    @Override
    public void setBotPitch(final float pitch) { setXRot(pitch); }

    public void look(final Vec3 direction) {
        // Treats the direction as an offset from the feet position, then sets a smoothed aim
        // target through this class's lookAt.
        lookAt(position().add(direction));
    }

    public void lookAtBlock(final BlockPos pos) {
        // Uses the inherited two-argument lookAt, which turns the eyes at once, unlike the
        // one-argument lookAt here, which only sets a target for tick to ease toward.
        final Vec3 center = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        lookAt(EntityAnchorArgument.Anchor.EYES, center);
    }

    @Override
    public void look(final Direction direction) {
        look(direction.getUnitVec3());
    }

    @Override
    public void attemptBlockPlace(BlockPos blockPos, BlockState type, boolean down) {
        // Looking down sets pitch 90 straight away, while other placements set a smoothed aim
        // target.
        if (down) setXRot(90.0f);
        else lookAt(Vec3.atCenterOf(blockPos));
        // Shows cobblestone in hand whatever block state is placed.
        setItem(new ItemStack(Items.COBBLESTONE));
        swing(InteractionHand.MAIN_HAND);

        // The block is placed only into air. Unlike placeBlock, this skips the rate limit and the
        // check for trapping living entities.
        if (level().getBlockState(blockPos).isAir()) {
            // Use flag 3 (UPDATE_ALL) to ensure block changes are broadcast
            level().setBlock(blockPos, type, 3);
            // Play placement sound
            level().playSound(null, blockPos, type.getSoundType().getPlaceSound(),
                    SoundSource.BLOCKS, 1.0f, 1.0f);
        }
    }

    // ── Fire ───────────────────────────────────────────────────────────────

    @Override
    public boolean isBotOnFire() { return isActuallyBurning(); }

    /**
     * A null position is ignored, so an earlier source is kept.
     */
    public void rememberFireSource(Vec3 pos) {
        if (pos != null) {
            this.lastFireSourcePos = pos;
        }
    }

    public Vec3 getLastFireSourcePos() { return this.lastFireSourcePos; }

    public void clearFireSourceMemory() {
        this.lastFireSourcePos = null;
    }

    public boolean hasTerminatorTotemAvailable() {
        return terminatorTotemAvailable;
    }

    /**
     * True only for TERMINATOR difficulty while the once-per-life totem is unused and not yet
     * placed in the offhand.
     */
    public boolean canEquipTerminatorTotem() {
        return progression != null
                && progression.getDifficulty() == BotDifficulty.TERMINATOR
                && terminatorTotemAvailable
                && !terminatorTotemIssued;
    }

    /**
     * Unlike canEquipTerminatorTotem, this is also true once the totem has been issued, as long as
     * it is still in the offhand.
     */
    public boolean shouldHoldTotemInOffhand() {
        return progression != null
                && progression.getDifficulty() == BotDifficulty.TERMINATOR
                && terminatorTotemAvailable
                && getItemBySlot(EquipmentSlot.OFFHAND).getItem() == Items.TOTEM_OF_UNDYING;
    }

    /**
     * Blocking is stopped first. The offhand then gets the first of these that applies: totem,
     * shield, or empty, and hasShield is set to match.
     */
    public void restoreDefaultOffhand() {
        if (combat != null && combat.isBlocking) combat.stopBlock();
        if (canEquipTerminatorTotem() || shouldHoldTotemInOffhand()) {
            // Marking the totem as issued stops canEquipTerminatorTotem from handing out another
            // one.
            terminatorTotemIssued = true;
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            if (combat != null) combat.hasShield = false;
        } else if (progression != null && progression.canUseShield()) {
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
            if (combat != null) combat.hasShield = true;
        } else {
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            if (combat != null) combat.hasShield = false;
        }
        broadcastEquipment();
    }

    public String getDimension() {
        // Compares level objects by identity against the three standard dimensions; any other
        // level reports CUSTOM.
        if (level() == server.overworld())    return "NORMAL";
        if (level() == server.getLevel(Level.NETHER)) return "NETHER";
        if (level() == server.getLevel(Level.END))    return "THE_END";
        return "CUSTOM";
    }

    public void renderBot(final Object packetListener, final boolean login) {
        // The login flag is ignored. Listeners of any other type get nothing.
        if (packetListener instanceof ServerGamePacketListenerImpl c) {
            final Packet<?>[] packets = getSpawnPackets();
            for (final Packet<?> packet : packets) c.send(packet);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tick
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public void doTick() {
        // Intentionally empty — the bot's logic runs in tick()
    }

    @Override
    public void punch() {
        // Only plays the arm swing; no damage is dealt.
        swing(InteractionHand.MAIN_HAND);
    }

    // ── Liquid state ───────────────────────────────────────────────────────

    @Override
    public boolean isBotInWater() {
        // Never treated as in water while in the Nether.
        if (level().dimension() == Level.NETHER) return false;

        // The bot needs vanilla water contact or more than 0.02 blocks of water overlap. Even
        // then, it must have a water block within 0.15 blocks of its box to count as in water.
        final boolean vanillaWater = isInWater() || isEyeInFluid(FluidTags.WATER);
        final double overlap = computeWaterOverlap();
        if (!vanillaWater && overlap <= 0.02) return false;

        return hasNearbyActualWater(0.15);
    }

    /**
     * Checks every block the box touches after growing it by the radius, and returns on the first
     * water block found.
     */
    private boolean hasNearbyActualWater(final double radius) {
        final AABB box = getBoundingBox().inflate(radius);
        final int minX = Mth.floor(box.minX);
        final int maxX = Mth.floor(box.maxX);
        final int minY = Mth.floor(box.minY);
        final int maxY = Mth.floor(box.maxY);
        final int minZ = Mth.floor(box.minZ);
        final int maxZ = Mth.floor(box.maxZ);
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    if (level().getFluidState(cursor).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Riding, gliding or lava leave physics alone; otherwise, with no water within 0.15 blocks,
     * swimming state is stripped.
     */
    public boolean shouldForceDryPhysics() {
        if (getVehicle() != null || isFallFlying() || isBotInLava()) {
            return false;
        }
        return !hasNearbyActualWater(0.15);
    }

    /**
     * Deflating by 0.001 keeps blocks that only touch the box's faces out of the scan. Overlap is
     * how far the box reaches below the fluid surface: box 64.001..65.8 in water at y 64 with
     * height 0.9 gives 64.9 - 64.001 = 0.899.
     */
    private double computeFluidOverlap(final TagKey<Fluid> tag) {
        final AABB box = getBoundingBox().deflate(0.001);
        final BlockPos min =
                BlockPos.containing(box.minX, box.minY, box.minZ);
        final BlockPos max =
                BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        final BlockPos.MutableBlockPos cursor =
                new BlockPos.MutableBlockPos();
        double maxOverlap = 0.0;

        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    cursor.set(x, y, z);
                    final FluidState fluid = level().getFluidState(cursor);
                    if (fluid.is(tag)) {
                        final double fluidSurfaceY = y + fluid.getHeight(level(), cursor);
                        final double overlap =
                                Math.min(box.maxY, fluidSurfaceY) - Math.max(box.minY, y);
                        if (overlap > maxOverlap) maxOverlap = overlap;
                    }
                }
            }
        }
        return maxOverlap;
    }

    private double computeWaterOverlap() {
        return computeFluidOverlap(FluidTags.WATER);
    }

    private double computeLavaOverlap() {
        return computeFluidOverlap(FluidTags.LAVA);
    }

    /**
     * Vanilla lava contact counts right away. Otherwise more than 0.02 blocks of overlap counts as
     * in lava; isBotDeepInLava needs more than 0.1.
     */
    public boolean isBotInLava() {
        if (isInLava() || isEyeInFluid(FluidTags.LAVA)) {
            return true;
        }
        return computeLavaOverlap() > 0.02;
    }

    public boolean isBotDeepInLava() {
        if (isInLava() || isEyeInFluid(FluidTags.LAVA)) {
            return true;
        }
        return computeLavaOverlap() > 0.1;
    }

    public boolean isInBoat() { return getVehicle() instanceof Boat; }
    public boolean isInWaterBot() { return isBotInWater(); }

    // ── Movement primitives ────────────────────────────────────────────────

    @Override
    public void faceLocation(final Vec3 target) { lookAt(target); }

    /**
     * The velocity lives in the movement controller, not in vanilla delta movement.
     */
    @Override public Vec3 getVelocity()             { return movement.velocity; }
    @Override public void setVelocity(final Vec3 v) { movement.velocity = v; }
    @Override public void addVelocity(final Vec3 v) { movement.velocity = movement.velocity.add(v); }

    // ── Combat ─────────────────────────────────────────────────────────────

    @Override
    public void attack(final Entity target) {
        // Attacks are dropped while the addon controls the phase.
        if (isAddonControlledPhase()) return;
        combat.attack(target);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Main tick
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public void tick() {
        // Leaf decay runs before the phase checks, so temporary leaves still expire while the
        // addon controls the phase.
        tickLeafDecay();
        // Gear is cleared in the addon phase. Otherwise progression advances and the flag is read
        // again, since that tick may switch into addon control.
        boolean addonControlledPhase = isAddonControlledPhase();
        if (addonControlledPhase) {
            clearAddonControlEquipment();
        } else {
            // Phase engine: escalation each tick
            progression.tick();
            addonControlledPhase = isAddonControlledPhase();
        }

        // Swimming state is stripped on dry ground and the synthetic input applied before the
        // vanilla tick, then stripped again at the end of this method.
        enforceNormalPhysicsOutsideFluid();
        applySyntheticRiderState();
        super.tick();
        // A dead bot stops here, so aliveTicks and every custom loop below freeze.
        if (!isAlive()) return;
        aliveTicks++;

        // Null when no external controller is registered for this bot.
        final BotController controller = TerminatorStarAPI.getBotController(this);

        addonControlledPhase = isAddonControlledPhase();
        // While on a horse, walking is stopped and neither the controller nor custom movement
        // runs; the horse is driven from rideTick.
        if (getVehicle() instanceof Horse) {
            movement.stopWalk();
        } else {
            if (controller != null) controller.tick(this);
            // Cache position before our movement — if it changes, we moved via road/walk/jump etc.
            final Vec3 preCustomMovePos = position();

            // Position is sampled before the custom movement so block effects run only when that
            // movement actually moved the bot.
            movement.tick();

            // Apply block effects (lava, fire, ...) only when the custom movement actually moved the bot.
            if (position().distanceToSqr(preCustomMovePos) > 1.0e-7) {
                // The squared threshold of 1e-7 equals about 0.0003 blocks of travel.
                applyEffectsFromBlocks();
            }
        }
        // Inventory and survival controllers pause while the addon controls the phase.
        if (!addonControlledPhase) {
            inventoryController.tick();
            survivalController.tick();
        }

        // A controller can suppress the default AI, mining and ability loops
        // so the bot follows externally supplied behaviour.
        if (!addonControlledPhase && (controller == null || !controller.suppressDefaultAi(this))) {
            // Runs in this order: AI decisions, then mining, then abilities.
            ai.tick();
            mining.tickMining();
            ability.tick();
        }
        // Custom fire runs every tick the bot is alive, whatever the phase or controller.
        tickCustomFire();

        // Smooth aim: lerp toward targetYaw/targetPitch
        if (targetYaw != null && targetPitch != null) {
            // The lerp factor is 50 / max(50, aimMs). With aimMs 200 it is 0.25, so yaw 350 toward
            // target 10 wraps the difference to +20 and moves to 355. Any aimMs of 50 or less
            // gives 1.0, a full snap.
            final int aimMs = TerminatorStarMod.getInstance()
                    .getManager().getAimSmoothness();
            if (aimMs <= 0) {
                // Instant snap — no lerp
                setYRot(targetYaw);
                setXRot(targetPitch);
                setYHeadRot(targetYaw);
            } else {
                final float lerpAmt = 50.0f / Math.max(50.0f, aimMs);
                final float newYaw = getYRot() + Mth.wrapDegrees(targetYaw - getYRot()) * lerpAmt;
                final float newPitch = getXRot() + (targetPitch - getXRot()) * lerpAmt;
                setYRot(newYaw);
                setXRot(newPitch);
                setYHeadRot(newYaw);
            }
        }

        // Slow natural health regeneration outside lava and fire, with full air supply.
        if (getHealth() < getMaxHealth() && !isBotInLava() && !isActuallyBurning()
                && getAirSupply() == getMaxAirSupply()) {
            setHealth(Math.min(getMaxHealth(), getHealth() + 0.025f));
        }
        enforceNormalPhysicsOutsideFluid();
    }

    /**
     * Does nothing unless shouldForceDryPhysics says the bot has no water nearby. Metadata is sent
     * only when at least one flag actually changed.
     */
    private void enforceNormalPhysicsOutsideFluid() {
        if (!shouldForceDryPhysics()) return;

        boolean changed = false;
        if (isSwimming()) {
            setSwimming(false);
            changed = true;
        }
        if (movement.shouldBeSwimming()) {
            movement.setShouldBeSwimming(false);
            changed = true;
        }
        if (getPose() == Pose.SWIMMING) {
            setPose(Pose.STANDING);
            // Dimensions are refreshed after the pose change, so the bounding box returns to
            // standing size.
            refreshDimensions();
            changed = true;
        }
        if (isShiftKeyDown()) {
            setShiftKeyDown(false);
            changed = true;
        }
        if (changed) {
            sendDirtyMetadata();
        }
    }

    /**
     * Drives mounted vehicle controls and the synthetic rider input
     * before the vanilla ride tick.
     */
    @Override
    public void rideTick() {
        // Mounted control runs before vanilla super.rideTick().
        if (isAlive() && getVehicle() != null) {
            // Mounted controls run before the synthetic input is applied and before the vanilla
            // ride tick, which then acts on that input.
            ai.tickMountedVehicleControls();
        }
        applySyntheticRiderState();
        if (getVehicle() instanceof Horse horse) {
            // Sneaking would dismount the rider, so it is cleared each ride tick, and the horse's
            // eating and rearing states are cleared too.
            setShiftKeyDown(false);
            horse.setEating(false);
            horse.clearStanding();
        }
        super.rideTick();
        if (DEBUG_HORSE_AUTHORITY && getVehicle() instanceof Horse horse) {
            final var mgr = TerminatorStarMod.getInstance().getManager();
            // Logging every fifth tick limits the log to four lines per second while riding.
            if (mgr != null && mgr.isDebugAStar() && (this.tickCount % 5) == 0) {
                final boolean horseCanSimulate = horse.canSimulateMovement();
                TerminatorStarMod.LOGGER.info(
                        "[RIDE-AUTH] bot={} horse={} botClientAuth={} botLocal={} botCanSim={} ctrl={} horseCanSim={} saddled={} input={} xxa={} zza={} horseVel=({}, {}, {})",
                        this.getGameProfile().name(),
                        horse.getId(),
                        this.isClientAuthoritative(),
                        this.isLocalPlayer(),
                        this.canSimulateMovement(),
                        horse.getControllingPassenger() == this,
                        horseCanSimulate,
                        horse.isSaddled(),
                        syntheticClientInput,
                        this.xxa,
                        this.zza,
                        String.format(Locale.ROOT, "%.3f", horse.getDeltaMovement().x),
                        String.format(Locale.ROOT, "%.3f", horse.getDeltaMovement().y),
                        String.format(Locale.ROOT, "%.3f", horse.getDeltaMovement().z)
                );
            }
        }
        // Keep vanilla from accumulating fall distance while mounted.
        resetFallDistance();
    }

    public void setSyntheticClientInput(Input input) {
        // A null input is stored as the empty input.
        this.syntheticClientInput = input == null ? Input.EMPTY : input;
    }

    public boolean isHorseRidingBlocked() {
        // Uses the server tick count, falling back to the entity's own tickCount only when no
        // server is set.
        long now = getServer() != null ? getServer().getTickCount() : this.tickCount;
        return now < horseRideBlockedUntilTick;
    }

    public void blockHorseRidingForSeconds(int seconds) {
        long now = getServer() != null ? getServer().getTickCount() : this.tickCount;
        // At least one second is applied, so 0 seconds still blocks for 20 ticks. The deadline
        // only ever moves later, never earlier.
        long until = now + Math.max(1, seconds) * 20L;
        if (until > horseRideBlockedUntilTick) {
            horseRideBlockedUntilTick = until;
        }
    }

    public long getHorseRideBlockedUntilTick() {
        return horseRideBlockedUntilTick;
    }

    public long getHorseRidingBlockedTicksRemaining() {
        long now = getServer() != null ? getServer().getTickCount() : this.tickCount;
        return Math.max(0L, horseRideBlockedUntilTick - now);
    }

    public void setHorseRideBlockedUntilTick(long tick) {
        // Negative ticks are stored as 0, which means no block.
        this.horseRideBlockedUntilTick = Math.max(0L, tick);
    }

    private void applySyntheticRiderState() {
        Input input = syntheticClientInput == null ? Input.EMPTY : syntheticClientInput;
        this.setLastClientInput(input);
        // Both or neither of left and right give 0, left alone gives 1 and right alone gives -1.
        // zza works the same way with forward and backward.
        this.xxa = input.left() == input.right() ? 0.0F : (input.left() ? 1.0F : -1.0F);
        this.zza = input.forward() == input.backward() ? 0.0F : (input.forward() ? 1.0F : -1.0F);
        this.yya = 0.0F;
        this.setJumping(input.jump());
        this.setSprinting(input.sprint());
    }

    /**
     * Always false, so vanilla keeps simulating this player's movement on the server.
     */
    public boolean isClientAuthoritative() {
        // Riding and combat stay server-authoritative.
        return false;
    }

    public boolean isLocalClientAuthoritative() {
        return false;
    }

    /**
     * Only the custom timer counts; vanilla fire ticks are zeroed each tick in tickCustomFire.
     */
    private boolean isActuallyBurning() {
        return customFireTicks > 0;
    }

    /**
     * The timer only ever rises to the given length and never shortens a longer burn. A fresh
     * ignition starts a 20-tick cooldown before the first fire damage.
     */
    private void igniteCustomTicks(int ticks) {
        if (fireImmune() || ticks <= 0) {
            return;
        }
        if (customFireTicks < ticks) {
            customFireTicks = ticks;
        }
        if (customFireDamageCooldown <= 0) {
            customFireDamageCooldown = 20;
        }
        syncFireVisualState();
    }

    public void igniteAndSync(float seconds) {
        // Seconds are rounded up to whole ticks, so 2.01 seconds gives 41 ticks.
        igniteCustomTicks((int) Math.ceil(seconds * 20.0));
    }

    private void extinguishCustomFire() {
        customFireTicks = 0;
        customFireDamageCooldown = 0;
        clearFireSourceMemory();
        syncFireVisualState();
    }

    /**
     * Rain at the feet block or the block above puts the fire out.
     */
    private boolean isRainedOn() {
        BlockPos pos = blockPosition();
        return level().isRainingAt(pos) || level().isRainingAt(pos.above());
    }

    /**
     * Fire, soul fire, and lit campfires or soul campfires ignite the bot.
     */
    private boolean isIgnitingBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
            return true;
        }
        if ((state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE))
                && state.hasProperty(CampfireBlock.LIT)
                && state.getValue(CampfireBlock.LIT)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the feet block, the block above it and the block below it.
     */
    private boolean isTouchingIgnitingBlock() {
        BlockPos feet = blockPosition();
        BlockPos head = feet.above();
        BlockPos below = feet.below();
        return isIgnitingBlock(feet) || isIgnitingBlock(head) || isIgnitingBlock(below);
    }

    /**
     * Runs only on the server for a living bot. Fire immunity, water and rain each clear the burn
     * and lava cooldown and end the tick early.
     */
    private void tickCustomFire() {
        if (level().isClientSide() || !isAlive()) {
            return;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Vanilla burning is zeroed each tick so only the custom timer deals fire damage.
        if (getRemainingFireTicks() > 0) {
            super.setRemainingFireTicks(0);
        }

        if (fireImmune()) {
            extinguishCustomFire();
            customLavaDamageCooldown = 0;
            return;
        }

        if (isBotInWater() || isRainedOn()) {
            extinguishCustomFire();
            customLavaDamageCooldown = 0;
            return;
        }

        boolean inDeepLava = isBotDeepInLava();
        boolean touchingFireBlock = isTouchingIgnitingBlock();

        // Touching a fire block keeps the burn at 160 ticks or more.
        if (touchingFireBlock) {
            rememberFireSource(Vec3.atCenterOf(blockPosition()));
            igniteCustomTicks(160);
        }

        // Deep lava keeps the burn at 300 ticks or more and deals 4 lava damage per hit in place
        // of the 1-point fire damage.
        if (inDeepLava) {
            rememberFireSource(Vec3.atCenterOf(blockPosition()));
            igniteCustomTicks(300); // 15 s of heavy burning
            // The value is compared before it is decremented. From 0 the bot is hurt at once and
            // reset to 20, and counting 20 down to 0 puts the next hit 21 ticks later.
            if (customLavaDamageCooldown-- <= 0) {
                // Blocking is stopped first because hurtServer returns early without damage while
                // a shield can block the source.
                if (combat.isBlocking) combat.stopBlock();
                // Zeroing invulnerableTime stops vanilla hurt cooldown from swallowing the
                // scheduled hit.
                this.invulnerableTime = 0;
                hurtServer(serverLevel, damageSources().lava(), 4.0f);
                customLavaDamageCooldown = 20;
            }
        } else {
            customLavaDamageCooldown = 0;
        }

        if (customFireTicks > 0) {
            customFireTicks--;
            // Fire damage of 1 follows the same 21-tick rhythm, but only outside deep lava, where
            // the lava hit already applies.
            if (!inDeepLava && customFireDamageCooldown-- <= 0) {
                this.invulnerableTime = 0;
                hurtServer(serverLevel, damageSources().onFire(), 1.0f);
                customFireDamageCooldown = 20;
            }
        } else {
            customFireDamageCooldown = 0;
        }

        // Pushes the on-fire flag, which is sent only if it changed.
        syncFireVisualState();
    }

    /**
     * The flag and metadata are sent only when the rendered state changes, so steady burning sends
     * nothing each tick.
     */
    public void syncFireVisualState() {
        boolean shouldRenderFire = !fireImmune() && isActuallyBurning();
        if (shouldRenderFire == lastSyncedOnFire) {
            return;
        }
        setSharedFlagOnFire(shouldRenderFire);
        sendDirtyMetadata();
        lastSyncedOnFire = shouldRenderFire;
    }

    @Override
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        // After the vanilla lightning effects, the custom burn is set to at least 160 ticks.
        super.thunderHit(level, lightning);
        igniteCustomTicks(160);
        syncFireVisualState();
    }

    /**
     * Called from die before vanilla death. It works only while the unused totem is held in the
     * offhand, and sources that bypass invulnerability cannot be survived.
     */
    private boolean tryUseTerminatorTotem(DamageSource source) {
        if (!shouldHoldTotemInOffhand()) {
            return false;
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }

        // The totem is marked spent, health set to 1, all effects and the burn cleared, and 20
        // ticks of hurt immunity given.
        terminatorTotemAvailable = false;
        setHealth(1.0F);
        removeAllEffects();
        extinguishCustomFire();
        invulnerableTime = 20;
        // Regeneration II lasts 900 ticks, Absorption II 100 ticks and Fire Resistance 800 ticks.
        addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
        addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
        addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.broadcastEntityEvent(this, (byte) 35);
        }
        level().playSound(null, blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        // With the totem now unavailable, the offhand falls back to a shield or empty.
        restoreDefaultOffhand();
        return true;
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // The inventory controller decides what drops instead of the vanilla player drop.
        inventoryController.handleDeathDrops(level);
    }

    // ── Locomotion helpers ─────────────────────────────────────────────────

    @Override public void jump()             { movement.jump(); }
    @Override public void jump(final Vec3 v) { movement.jump(v); }
    @Override public void walk(final Vec3 v) { movement.walk(v); }

    /**
     * The angle is worked out from the eyes. A target straight along +z gives yaw 0 and one along
     * +x gives yaw -90; a target above the eyes gives negative pitch.
     */
    public void lookAt(final Vec3 target) {
        // Set the TARGET rotation — tick() lerps toward it
        final Vec3 diff = target.subtract(getEyePosition());
        final double yaw   = Math.toDegrees(Math.atan2(-diff.x, diff.z));
        final double pitch = Math.toDegrees(-Math.atan2(diff.y,
                Math.sqrt(diff.x * diff.x + diff.z * diff.z)));
        this.targetYaw   = (float) yaw;
        this.targetPitch = (float) pitch;
    }

    /** True when bot's aim is within tolerance of the locked-in target rotation. */
    public boolean isLookingAtTarget(float toleranceDegrees) {
        // With no target set, any aim counts as on target.
        if (targetYaw == null || targetPitch == null) return true;
        final float dYaw   = Math.abs(Mth.wrapDegrees(getYRot() - targetYaw));
        final float dPitch = Math.abs(getXRot() - targetPitch);
        return dYaw <= toleranceDegrees && dPitch <= toleranceDegrees;
    }

    /**
     * Returns null when no target is set or the target player is not online.
     */
    public ServerPlayer getTarget() {
        if (targetPlayer == null) return null;
        return server.getPlayerList().getPlayer(targetPlayer);
    }

    /**
     * Picks the nearest living player in this dimension. Players elsewhere get distance MAX/2, so
     * one is chosen only when nobody alive shares the dimension.
     */
    public ServerPlayer getFallbackTarget() {
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive()) continue;
            // a player in another dimension only when none is in this one
            double d = p.level().dimension() == level().dimension() ? distanceTo(p.position()) : Double.MAX_VALUE / 2;
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    public boolean isWithinToweringRange(ServerPlayer target, double maxAxisDistance) {
        if (target == null || !target.isAlive()) return false;
        if (target.level().dimension() != level().dimension()) return false;

        // Only horizontal distance counts; height difference is ignored.
        double horizontalDist = Math.hypot(target.getX() - getX(), target.getZ() - getZ());
        return horizontalDist <= maxAxisDistance;
    }

    public boolean isWithinToweringRangeOfTarget(double maxAxisDistance) {
        return isWithinToweringRange(getTarget(), maxAxisDistance);
    }

    public double distanceTo(final Vec3 pos) { return position().distanceTo(pos); }

    /**
     * Traces from eye height to the point against block collision shapes, ignoring fluids. A miss
     * means nothing blocks the line.
     */
    public boolean canSee(final Vec3 pos) {
        final var level = level();
        final var hit = level.clip(new ClipContext(
                position().add(0, getEyeHeight(), 0), pos,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean isFalling() { return movement.velocity.y < -0.8; }

    public void knockback(final double strength, final double x, final double z) {
        // Knockback cancels any mining in progress, and the AI gets 10 knockback ticks.
        mining.miningPos  = null;
        mining.miningTicksRemaining = 0;
        movement.knockback(strength, x, z);
        ai.knockbackTicks = 10;
    }

    // ── Damage & status ────────────────────────────────────────────────────

    @Override
    public boolean hurtServer(final ServerLevel level,
                              final DamageSource source,
                              float amount) {
        // The manager-driven isInvulnerable is checked, and the entity flag is cleared when it
        // reports true.
        if (isInvulnerable()) setInvulnerable(false);

        // Offhand contents and totem flags are captured before damage, so a totem used by vanilla
        // during super.hurtServer can be detected after it.
        final ItemStack offhandBefore = getItemBySlot(EquipmentSlot.OFFHAND).copy();
        final boolean hadIssuedTotem = terminatorTotemIssued;
        final boolean hadAvailableTotem = terminatorTotemAvailable;
        // A living attacker becomes the remembered fire source position, and the bot turns body
        // and head toward it at once, bypassing the aim lerp.
        if (source.getEntity() instanceof LivingEntity attacker) {
            rememberFireSource(attacker.position());

            // Always rotate to face the attacker
            final Vec3 dir = attacker.position().subtract(position());
            final double yaw = Math.toDegrees(Math.atan2(-dir.x, dir.z));
            this.setYRot((float) yaw);
            this.setYHeadRot((float) yaw);

            // Remember non-player, non-dragon attackers as mob attacker
            if (!(attacker instanceof ServerPlayer)
                    && !(attacker instanceof EnderDragon)) {
                combat.mobAttacker = attacker;
            }
        }

        // A successful block returns false before the multiplier or vanilla damage, so no health
        // is lost.
        if (combat.isBlocking && combat.canBlockDamage(source)) {
            // Successful shield block — play sound so the attacker hears feedback.
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                    1.0F, 0.8F + getRandom().nextFloat() * 0.4F);
            return false;
        }

        // Apply configured difficulty damage multiplier.
        amount *= progression.getDifficulty().getDamageMultiplier();

        final boolean damaged = super.hurtServer(level, source, amount);
        final ItemStack offhandAfter = getItemBySlot(EquipmentSlot.OFFHAND);
        // True when a TERMINATOR bot held its issued totem before the hit, no longer holds it
        // afterwards and is still alive.
        final boolean vanillaConsumedTerminatorTotem = progression != null
                && progression.getDifficulty() == BotDifficulty.TERMINATOR
                && hadAvailableTotem
                && hadIssuedTotem
                && offhandBefore.getItem() == Items.TOTEM_OF_UNDYING
                && offhandAfter.getItem() != Items.TOTEM_OF_UNDYING
                && isAlive();

        // Both flags are cleared so the totem is never issued again, and the offhand falls back to
        // a shield or empty.
        if (vanillaConsumedTerminatorTotem) {
            terminatorTotemAvailable = false;
            terminatorTotemIssued = false;
            if (combat.isBlocking) combat.stopBlock();
            restoreDefaultOffhand();
        } else if (!terminatorTotemAvailable
                && offhandAfter.getItem() == Items.TOTEM_OF_UNDYING
                && progression != null
                && progression.canUseShield()) {
            // After totem has been consumed once, Terminator can safely re-equip shield.
            restoreDefaultOffhand();
        }

        return damaged;
    }

    /**
     * Returns the larger of the summed armor-slot modifiers and the armor attribute, each floored:
     * modifiers 7.5 and attribute 6 give 7.
     */
    public int getArmorValue() {
        final float armor = getEquipmentAttributeAmount(Attributes.ARMOR);
        return Math.max((int) Math.floor(armor), (int) Math.floor(getAttributeValue(Attributes.ARMOR)));
    }

    public float getToughnessValue() {
        final float toughness = getEquipmentAttributeAmount(Attributes.ARMOR_TOUGHNESS);
        return Math.max(toughness, (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    /**
     * Adds the amount of every modifier for the attribute on the four armor slots, whatever the
     * modifier's operation. A one-element array lets the lambda add to the total.
     */
    private float getEquipmentAttributeAmount(final Holder<Attribute> targetAttribute) {
        final float[] total = {0f};
        for (final EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            final ItemStack stack = getItemBySlot(slot);
            stack.forEachModifier(slot, (holder, modifier) -> {
                if (holder.is(targetAttribute)) {
                    total[0] += (float) modifier.amount();
                }
            });
        }
        return total[0];
    }

    // ── Shield / blocking ──────────────────────────────────────────────────

    @Override
    public void setShield(final boolean enable) {
        // While the addon controls the phase, the shield is removed and the offhand emptied,
        // whatever was asked for.
        if (isAddonControlledPhase()) {
            combat.hasShield = false;
            if (combat.isBlocking) combat.stopBlock();
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            return;
        }
        combat.setShield(enable);
    }

    @Override
    public void block(final int blockLength, final int cooldown) {
        // Block requests are ignored while the addon controls the phase.
        if (isAddonControlledPhase()) return;
        combat.block(blockLength, cooldown);
    }

    @Override
    public boolean isBotBlocking() { return combat.isBlocking; }

    // ── Metadata sync ──────────────────────────────────────────────────────

    public void sendDirtyMetadata() {
        // Sends only changed metadata to players tracking the bot, and nothing when no value is
        // dirty.
        if (level().isClientSide()) return;
        final List<SynchedEntityData.DataValue<?>> dirtyData = getEntityData().packDirty();
        if (dirtyData != null) {
            level().getChunkSource().sendToTrackingPlayersAndSelf(this,
                    new ClientboundSetEntityDataPacket(getId(), dirtyData));
        }
    }

    /**
     * Expiry uses wall-clock milliseconds, not ticks. An expired entry is dropped even if its
     * block is no longer oak leaves, and only still-present leaves are turned to air.
     */
    private void tickLeafDecay() {
        // Removes temporary leaf blocks whose expiry time has passed.
        long now = System.currentTimeMillis();
        if (temporaryBlocks.isEmpty()) return; // nothing to do — skip iterator allocation
        Iterator<Map.Entry<BlockPos, Long>> iterator = temporaryBlocks.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Long> entry = iterator.next();
            if (now >= entry.getValue()) {
                BlockPos pos = entry.getKey();
                if (level().getBlockState(pos).is(Blocks.OAK_LEAVES)) {
                    level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    level().playSound(null, pos, SoundEvents.GRASS_BREAK, SoundSource.BLOCKS, 0.8f, 1.0f);
                }
                iterator.remove();
            }
        }
    }

    /**
     * A leaf needs a solid, full-render, non-leaf, fluid-free block below it or on one of its four
     * sides; the block above does not count.
     */
    private boolean hasSolidLeafAnchor(BlockPos pos) {
        BlockPos[] checks = {
                pos.below(),
                pos.north(),
                pos.south(),
                pos.east(),
                pos.west()
        };

        for (BlockPos check : checks) {
            BlockState state = level().getBlockState(check);
            if (!state.isAir() && state.getFluidState().isEmpty()
                    && !state.is(BlockTags.LEAVES) && state.isSolidRender()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The spot must be replaceable and dry, and have a solid neighbour from hasSolidLeafAnchor.
     */
    public boolean canPlaceLeafAt(BlockPos pos) {
        BlockState target = level().getBlockState(pos);
        if (!target.canBeReplaced()) return false;
        if (!target.getFluidState().isEmpty()) return false;
        return hasSolidLeafAnchor(pos);
    }

    public void placeBlock(BlockPos pos, Block block) {
        placeBlock(pos, block, false);
    }

    /**
     * Rate limited to 10 placements per 10-second window. The window resets only when a call comes
     * more than 10000 ms after the last reset, so the 11th call in a burst is dropped.
     */
    public void placeBlock(BlockPos pos, Block block, boolean allowSelfOverlap) {
        long now = System.currentTimeMillis();
        if (now - lastBlockWindowReset > 10000) {
            blocksPlacedInWindow = 0;
            lastBlockWindowReset = now;
        }
        if (blocksPlacedInWindow >= 10) return;

        // Leaves use the stricter anchored-placement check; other blocks only need a replaceable
        // spot.
        if (block == Blocks.OAK_LEAVES) {
            if (!canPlaceLeafAt(pos)) return;
        } else {
            if (!level().getBlockState(pos).canBeReplaced()) return;
        }

        // Refuses any spot that overlaps a living entity, and also the bot's own box unless
        // allowSelfOverlap is set.
        if (wouldTrapLivingEntityAt(pos, allowSelfOverlap)) return;

        // The placed block's item is put in the main hand first, so clients see the bot holding
        // what it places.
        if (getItemBySlot(EquipmentSlot.MAINHAND).getItem() != block.asItem()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(block));
            broadcastEquipment();
        }

        lookAt(Vec3.atCenterOf(pos));

        // Use flag 3 (UPDATE_ALL) to ensure block changes are broadcast
        level().setBlock(pos, block.defaultBlockState(), 3);
        swing(InteractionHand.MAIN_HAND);

        level().playSound(null, pos, block.defaultBlockState().getSoundType().getPlaceSound(),
                SoundSource.BLOCKS, 1.0f, 1.0f);

        // Only placements that actually happened count toward the window.
        blocksPlacedInWindow++;
        if (block == Blocks.OAK_LEAVES) {
            // Oak leaves placed here expire 100000 ms, 100 seconds, later and are removed by
            // tickLeafDecay.
            temporaryBlocks.put(pos, System.currentTimeMillis() + 100000);
        }
    }

    /**
     * The unit cube of the target block is tested against the bot's own box and against any other
     * living entity inside it.
     */
    private boolean wouldTrapLivingEntityAt(BlockPos pos, boolean allowSelfOverlap) {
        AABB blockBox = new AABB(
                pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1.0, pos.getY() + 1.0, pos.getZ() + 1.0
        );

        if (!allowSelfOverlap && getBoundingBox().intersects(blockBox)) return true;

        List<Entity> occupants = level().getEntities(this, blockBox,
                e -> e instanceof LivingEntity && e.isAlive());
        return !occupants.isEmpty();
    }

    // ── Dimension / respawn ────────────────────────────────────────────────

    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        // State not kept by the vanilla teleport is captured before super.teleport, because the
        // returned player may be a different object.
        final UUID oldTarget          = this.targetPlayer;
        final NeuralNetwork oldNetwork = this.network;
        final int oldKills            = this.kills;
        final int oldAliveTicks       = this.aliveTicks;
        final long oldHorseRideBlockedUntilTick = this.horseRideBlockedUntilTick;
        final int oldPhase = progression.getPhase();
        final String oldGroup         = this.groupName;

        ServerPlayer entity = super.teleport(transition);

        // When the vanilla teleport returns a non-Bot player, it is replaced by a fresh Bot built
        // at that player's location in the destination level.
        if (entity != null && !(entity instanceof Bot)) {
            ServerPlayer player      = entity;
            ServerLevel  destination = transition.newLevel();

            // create registers the new bot with the manager; this bot is deregistered further
            // down.
            Bot newBot = Bot.create(destination, player.getGameProfile(),
                    this.inPlayerList, progression.getDifficulty());
            newBot.internalName     = this.internalName;
            newBot.visualName       = this.visualName;

            newBot.snapTo(player.getX(), player.getY(), player.getZ(),
                          player.getYRot(), player.getXRot());
            newBot.setYHeadRot(player.getYHeadRot());

            // Inventory, health and food come from the player returned by the teleport, while the
            // other fields come from the values captured above.
            newBot.getInventory().replaceWith(player.getInventory());
            newBot.setHealth(player.getHealth());
            newBot.getFoodData().setFoodLevel(player.getFoodData().getFoodLevel());
            newBot.getFoodData().setSaturation(player.getFoodData().getSaturationLevel());

            newBot.network        = oldNetwork;
            newBot.targetPlayer   = oldTarget;
            newBot.kills          = oldKills;
            newBot.aliveTicks     = oldAliveTicks;
            newBot.horseRideBlockedUntilTick = oldHorseRideBlockedUntilTick;
            newBot.terminatorTotemAvailable = this.terminatorTotemAvailable;
            newBot.lastFireSourcePos = this.lastFireSourcePos;
            newBot.groupName      = oldGroup;
            // The phase is set with the non-silent setter here, unlike in applyPersistentState.
            newBot.progression.setPhase(oldPhase);
            newBot.inventoryController.applyPersistentGear(this.inventoryController.snapshotPersistentGear());
            newBot.inventoryController.syncCurrentEquipmentToInventory();

            newBot.setGameMode(GameType.SURVIVAL);
            newBot.setInvulnerable(false);
            newBot.invulnerableTime                     = 0;
            newBot.getAbilities().invulnerable  = false;
            newBot.getAbilities().mayfly        = false;
            newBot.getAbilities().instabuild    = false;
            newBot.onUpdateAbilities();
            // Invulnerability is cleared again on the next server task, after anything else that
            // runs in the current one.
            newBot.getServer().execute(() -> {
                newBot.setInvulnerable(false);
                newBot.invulnerableTime                     = 0;
                newBot.getAbilities().invulnerable  = false;
                newBot.onUpdateAbilities();
            });

            // The intermediate player is discarded, and this bot leaves the manager, so only the
            // new bot stays registered.
            player.remove(RemovalReason.DISCARDED);
            TerminatorStarMod.getInstance().getManager().remove(this);

            newBot.getAI().isTeleporting = false;
            TerminatorStarMod.LOGGER.info("Bot Dimension Change: " + newBot.getBotName()
                    + " | Invulnerable: " + newBot.isInvulnerable()
                    + " | InvulnerableTime: " + newBot.invulnerableTime
                    + " | GM: " + newBot.gameMode.getGameModeForPlayer());

            return newBot;
        }
        return entity;
    }

    /**
     * Copies identity, network, target, counters, totem, fire memory and persistent gear from old.
     * Group name, phase, health and inventory are not copied here.
     */
    public void copyBotState(Bot old) {
        this.internalName   = old.internalName;
        this.network        = old.network;
        this.targetPlayer   = old.targetPlayer;
        this.kills          = old.kills;
        this.aliveTicks     = old.aliveTicks;
        this.horseRideBlockedUntilTick = old.horseRideBlockedUntilTick;
        this.terminatorTotemAvailable = old.terminatorTotemAvailable;
        this.lastFireSourcePos = old.lastFireSourcePos;
        this.visualName     = old.visualName;
        applyVisualIdentity();
        this.inventoryController.applyPersistentGear(old.inventoryController.snapshotPersistentGear());
    }

    /**
     * Sets a visible custom name on the entity and then updates the display name on every client's
     * tab list. The packet step is skipped client-side or without a server.
     */
    public void applyVisualIdentity() {
        final Component shown = Component.literal(visualName != null ? visualName : getGameProfile().name());
        setCustomName(shown);
        setCustomNameVisible(true);
        if (level().isClientSide() || server == null) return;
        server.getPlayerList().broadcastAll(new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME),
                List.of(this)));
    }

    public MinecraftServer getServer() { return server; }

    /**
     * Drops into the bot's current level.
     */
    public ItemEntity spawnAtLocation(final ItemLike item) {
        return super.spawnAtLocation(level(), item);
    }

    public ItemEntity spawnAtLocation(final ItemStack stack) {
        return super.spawnAtLocation(level(), stack);
    }

    // ── Death / removal ────────────────────────────────────────────────────

    @Override
    public void die(final DamageSource damageSource) {
        // A totem that saves the bot cancels the whole death, including vanilla death handling and
        // the respawn queue.
        if (tryUseTerminatorTotem(damageSource)) {
            return;
        }

        // Allow vanilla death logic to run.
        super.die(damageSource);

        // A red BotDead team is created the first time it is needed, and the dead bot's name is
        // added to it.
        final ServerScoreboard scoreboard = server.getScoreboard();
        PlayerTeam deadTeam = scoreboard.getPlayerTeam("BotDead");
        if (deadTeam == null) {
            deadTeam = scoreboard.addPlayerTeam("BotDead");
            deadTeam.setColor(ChatFormatting.RED);
        }
        scoreboard.addPlayerToTeam(this.getBotName(), deadTeam);

        // The respawn is queued before the bot leaves the manager. Entity removal and the client
        // removal packet are deferred to a server task.
        TerminatorStarMod.getInstance().getManager().queueRespawn(this);
        TerminatorStarMod.getInstance().getManager().remove(this);
        server.execute(() -> {
            this.remove(RemovalReason.DISCARDED);
            server.getPlayerList().broadcastAll(
                    new ClientboundRemoveEntitiesPacket(getId()));
        });
    }

    /**
     * Skips vanilla death, the totem and death drops, but still queues a respawn, marks the bot
     * dead on the scoreboard and removes it the same deferred way.
     */
    public void silentDeath() {
        TerminatorStarMod.getInstance().getManager().queueRespawn(this);
        final ServerScoreboard scoreboard = server.getScoreboard();
        PlayerTeam deadTeam = scoreboard.getPlayerTeam("BotDead");
        if (deadTeam == null) {
            deadTeam = scoreboard.addPlayerTeam("BotDead");
            deadTeam.setColor(ChatFormatting.RED);
        }
        scoreboard.addPlayerToTeam(this.getBotName(), deadTeam);
        TerminatorStarMod.getInstance().getManager().remove(this);
        server.execute(() -> {
            this.remove(RemovalReason.DISCARDED);
            server.getPlayerList().broadcastAll(
                    new ClientboundRemoveEntitiesPacket(getId()));
        });
    }

    @Override
    public void removeBot() {
        // A debug path is cleared for this UUID before the entity is discarded. No respawn is
        // queued and the manager is not told here.
        AStarDebugRenderer.clearAll(this.getUUID());
        this.remove(RemovalReason.DISCARDED);
    }

    // ── Invulnerability ────────────────────────────────────────────────────

    @Override
    public boolean isInvulnerable() {
        // Invincibility follows the manager setting.
        final BotManagerImpl mgr =
                TerminatorStarMod.getInstance().getManager();
        if (mgr != null && mgr.isBotInvincible()) return true;
        return false;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Sources that bypass invulnerability always get through, even when the manager makes bots
        // invincible.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (isInvulnerable()) return true;
        return false;
    }
}
