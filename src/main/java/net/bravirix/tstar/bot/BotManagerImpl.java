/*
 * Manages the server-side bot population and the settings that bot logic reads, and runs the
 * background systems that act on bots each tick. tickRespawns is the per-tick driver: it runs
 * portal entrances, stranded-bot checks, distance-based silent deaths, A* node-cap tuning, cave
 * ambushes, the path scheduler, reconnect restores and persistence, and then spawns any respawn
 * that is due. Bots are built through the createBots overloads, which resolve a world, position
 * and skin and end in Bot.createBot. Live bots are snapshotted into persistentStates, written
 * through PersistentBotStorage, and rebuilt from those snapshots on server start or when a player
 * reconnects. Target choice goes first to a forced player, then to a live bot whose name starts
 * with "homelander", then to the configured TargetMode.
 */
package net.bravirix.tstar.bot;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.BotManager;
import net.bravirix.tstar.api.Terminator;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.bravirix.tstar.api.agent.Agent;
import net.bravirix.tstar.api.agent.legacyagent.LegacyAgent;
import net.bravirix.tstar.api.agent.legacyagent.ai.NeuralNetwork;
import net.bravirix.tstar.api.utils.MojangAPI;
import net.bravirix.tstar.bot.persistence.PersistentBotState;
import net.bravirix.tstar.bot.persistence.PersistentBotStorage;
import net.bravirix.tstar.pathfinding.AsyncPathScheduler;
import net.bravirix.tstar.pathfinding.PathScheduler;
import net.bravirix.tstar.voice.VoiceSourceMode;

/**
 * Implements the BotManager API, and adds spawn, targeting, respawn, cave-ambush, persistence and
 * group logic keyed by bot and player UUIDs.
 */
public class BotManagerImpl implements BotManager {

    private final MinecraftServer server;
    private final Agent agent;

    /**
     * Concurrent key set created in the constructor; fetch returns this same instance, and most
     * methods iterate it directly.
     */
    private final Set<Terminator> bots;
    private final NumberFormat numberFormat;

    /**
     * When true, add broadcasts a yellow "joined the game" line, except for bots whose name
     * matches a pending respawn or a silent-join mark.
     */
    public boolean joinMessages = false;
    private boolean mobTarget = false;
    private boolean addPlayerList = true;
    private int minSecNetherEntering = 30;
    private int maxSecNetherEntering = 60;

    private boolean respawnEnabled = true;
    /**
     * Filled by queueRespawn and drained by tickRespawns once the server tick reaches each entry's
     * respawnTime; add also scans it by name to hide join messages.
     */
    private final List<PendingRespawn> pendingRespawns = new ArrayList<>();

    private final List<BotEntranceManager> activeEntrances = new ArrayList<>();
    private final PersistentBotStorage persistentStorage;
    /**
     * Bot UUID to its latest snapshot; seeded from disk in the constructor, refreshed by add,
     * queueRespawn and periodic snapshots, and written out by savePersistentCache.
     */
    private final Map<UUID, PersistentBotState> persistentStates = new ConcurrentHashMap<>();
    /**
     * Player UUID to the server tick at which that player's reconnect restore should run.
     */
    private final Map<UUID, Long> pendingReconnectRestores = new ConcurrentHashMap<>();
    /**
     * One-shot marks set by markSilentJoin before a bot is recreated; add consumes the mark and
     * skips the join broadcast for that name.
     */
    private final Set<String> silentJoinNames = ConcurrentHashMap.newKeySet();

    private boolean persistentBotsEnabled = true;
    private long lastPersistenceSnapshotTick = 0L;
    private long lastPersistenceSaveTick = 0L;
    /**
     * Starting at -200 lets the first reconnect recreate pass the cooldown even at tick 0, since 0
     * - (-200) = 200 is at least 20.
     */
    private long lastReconnectRecreateTick = -200L;
    private static final int PERSISTENCE_SNAPSHOT_INTERVAL = 100; // 5s
    private static final int PERSISTENCE_SAVE_INTERVAL = 100;     // 5s
    private static final int RECONNECT_RESTORE_DELAY = 10;        // 0.5s
    private static final int RECONNECT_RESTORE_COOLDOWN = 20;     // 1s

    private static final int DISTANCE_CHECK_INTERVAL = 20; // 1s
    /**
     * A bot must be at least this far from its player before a silent death is scheduled;
     * distances are clamped to this range when the delay is computed.
     */
    private static final double MIN_SILENT_DEATH_DISTANCE = 200.0;
    private static final double MAX_SILENT_DEATH_DISTANCE = 1000.0;
    /**
     * Bot UUID to the server tick at which processPendingSilentDeaths kills it.
     */
    private final Map<UUID, Long> pendingSilentDeaths = new HashMap<>();
    private static final int CAVE_AMBUSH_CHECK_INTERVAL = 20; // 1s
    /**
     * Random.nextDouble returns values in [0, 1), so with 1.00 the chance roll in
     * tickCaveAmbushSystem never skips a player.
     */
    private static final double CAVE_AMBUSH_CHANCE = 1.00D;
    private final Random caveAmbushRandom = new Random();
    /**
     * Bot UUID to the bed placed for its ambush; an entry marks the bot as reserved and lets its
     * respawn happen near the bed.
     */
    private final Map<UUID, CaveAmbushBed> caveAmbushBeds = new ConcurrentHashMap<>();
    /**
     * Bot UUID to the player it is ambushing; cleanupInvalidCaveAmbushes walks this map to find
     * ambushes whose player left the cave or whose bed is gone.
     */
    private final Map<UUID, UUID> caveAmbushBotTargets = new ConcurrentHashMap<>();

    private final BotAggressive aggressiveLogic;
    private BotAstar.PathMode currentPathMode = BotAstar.PathMode.ASTAR;
    /**
     * Both ASTAR and DIJKSTRA count as enabled, and setAStarEnabled(false) selects DUMB, so a
     * Dijkstra mode is lost once the flag is toggled off.
     */
    public boolean isAStarEnabled() { return currentPathMode == BotAstar.PathMode.ASTAR || currentPathMode == BotAstar.PathMode.DIJKSTRA; }
    public void setAStarEnabled(boolean enabled) { this.currentPathMode = enabled ? BotAstar.PathMode.ASTAR : BotAstar.PathMode.DUMB; }
    public BotAstar.PathMode getPathMode() { return currentPathMode; }
    public void setPathMode(BotAstar.PathMode mode) { this.currentPathMode = mode; }
    private boolean debugAStar = false;
    public boolean isDebugAStar() { return debugAStar; }
    public void setDebugAStar(boolean debugAStar) { this.debugAStar = debugAStar; }
    private int aimSmoothness = 0;
    public int getAimSmoothness() { return aimSmoothness; }
    public void setAimSmoothness(int aimSmoothness) { this.aimSmoothness = aimSmoothness; }

    /**
     * Node budget for path searches; the setter and tickAStarDynamicAdjuster both hold it between
     * ASTAR_MIN_NODES and ASTAR_MAX_NODES.
     */
    private int aStarNodeCap = 2500;
    private boolean aStarDynamic = true;
    private boolean aStarFallbackDumb = true;
    private boolean aStarAsync = true;
    /**
     * Static, so the value is shared by every BotManagerImpl instance; the setter clamps it to 1.0
     * through 10.0.
     */
    private static double aStarGreediness = 1.5;

    public double getAStarGreediness() { return aStarGreediness; }
    public void setAStarGreediness(double v) { aStarGreediness = Math.max(1.0, Math.min(10.0, v)); }

    public int getAStarNodeCap() { return aStarNodeCap; }
    public void setAStarNodeCap(int cap) { this.aStarNodeCap = Math.max(ASTAR_MIN_NODES, Math.min(ASTAR_MAX_NODES, cap)); }

    public boolean isAStarDynamic() { return aStarDynamic; }
    public void setAStarDynamic(boolean v) { this.aStarDynamic = v; }

    public boolean isAStarFallbackDumb() { return aStarFallbackDumb; }
    public void setAStarFallbackDumb(boolean v) { this.aStarFallbackDumb = v; }

    public boolean isAStarAsync() { return aStarAsync; }
    public void setAStarAsync(boolean v) { this.aStarAsync = v; }

    public enum SpawnMode { NORMAL, MANHUNT }
    public enum TargetMode {
        CLOSEST_PLAYER("closest"),
        EQUAL_BOTS_PER_PLAYER("equal"),
        FARTHEST_PLAYER("farthest");

        private final String commandValue;

        TargetMode(String commandValue) {
            this.commandValue = commandValue;
        }

        public String getCommandValue() {
            return commandValue;
        }

        /**
         * Trims and lower-cases the input and accepts the listed aliases; null or any unrecognised
         * word yields EQUAL_BOTS_PER_PLAYER rather than an error.
         */
        public static TargetMode fromCommand(String rawValue) {
            if (rawValue == null) {
                return EQUAL_BOTS_PER_PLAYER;
            }
            return switch (rawValue.trim().toLowerCase(Locale.ROOT)) {
                case "closest", "nearest" -> CLOSEST_PLAYER;
                case "equal", "balanced", "balance" -> EQUAL_BOTS_PER_PLAYER;
                case "farthest", "farest" -> FARTHEST_PLAYER;
                default -> EQUAL_BOTS_PER_PLAYER;
            };
        }
    }
    private SpawnMode currentSpawnMode = SpawnMode.MANHUNT;
    private TargetMode targetMode = TargetMode.EQUAL_BOTS_PER_PLAYER;
    private UUID forcedTargetPlayerUuid = null;
    /**
     * Per-bot respawn points keyed by bot UUID; getNormalRespawnPos checks these before group
     * spawnpoints.
     */
    private final Map<UUID, Vec3> spawnpoints = new ConcurrentHashMap<>();

    /**
     * Horse UUID to the server tick until which bots treat that horse as unusable; entries are
     * dropped lazily by isHorseInaccessible.
     */
    private final Map<UUID, Long> inaccessibleHorseUntilTick = new ConcurrentHashMap<>();

    private final Map<String, BotGroup> botGroups = new ConcurrentHashMap<>();

    /**
     * Running total and count of reported path-search times; tickAStarDynamicAdjuster reads and
     * zeroes both every 20 ticks to get an average.
     */
    private final AtomicLong aStarTotalCalcMs = new AtomicLong(0);
    private final AtomicInteger aStarCalcSamples = new AtomicInteger(0);
    private long aStarLastAdjustTick = 0;
    /**
     * An average above ASTAR_TRIGGER_MS shrinks the node cap, and an average below half of
     * ASTAR_TARGET_MS (125 ms) grows it.
     */
    private static final long ASTAR_TARGET_MS = 250;
    private static final long ASTAR_TRIGGER_MS = 500;
    private static final int ASTAR_MIN_NODES = 50;
    private static final int ASTAR_MAX_NODES = 5000;

    private double botHealth = 20.0;
    private boolean botInvincible = false;
    private boolean allowTrident = true;
    private boolean voicePersonaEnabled = true;
    private VoiceSourceMode voiceSourceMode = VoiceSourceMode.IN_GAME_RECORDING;
    private boolean voiceFxReverseEnabled = false;
    private boolean voiceFxRadioEnabled = true;
    private boolean voiceFxReverbEnabled = true;
    private boolean voiceFxLowQualityEnabled = true;
    private boolean voiceFxBassBoostEnabled = true;
    private String selectedMicrophoneId = "";
    private String selectedMicrophoneName = "";
    private String selectedUploadFile = "";
    private double uploadCropStartSeconds = 0.0D;
    private double uploadCropEndSeconds = 6.0D;
    private int voiceMinDelaySeconds = 10;
    private int voiceMaxDelaySeconds = 30;
    private double voiceMinCropSeconds = 1.0D;
    private double voiceMaxCropSeconds = 4.0D;
    private double voiceVolume = 0.4;
    private boolean allowCrossbow = true;

    private boolean allowHorseRiding = true;
    private boolean allowBoatRiding = true;

    private boolean allowRedistribution = true;
    private double redistributionDistance = 200.0;
    private double projInaccuracyMultiplier = 1.0;
    private boolean allowEnderpearl = true;
    private double pearlCooldownMultiplier = 1.0;
    private double phaseDurationMultiplier = 1.0;
    private int pearlDimension = 0;
    private boolean botUseElytra = false;
    private boolean allowTowering = true;
    private double targetPriority = 2.0;
    private double humanizeMultiplier = 0.0;
    private double meleeMissChance = 0.12D;
    private double meleeDelayJitter = 4.0D;
    private double meleeRangeJitter = 0.35D;
    private double meleeAimOffset = 0.25D;
    private double meleeSpamProtectionVariance = 3.0D;

    private boolean autoEatEnabled = true;
    private boolean autoGoldenAppleEnabled = true;
    private boolean fireWaterEscapeEnabled = true;
    private boolean dropInventoryOnDeath = true;
    private GearPersistenceMode gearPersistenceMode = GearPersistenceMode.KEEP_ON_RESPAWN_NO_DROP;

    public double getHumanizeMultiplier() {
        return this.humanizeMultiplier;
    }

    public void setHumanizeMultiplier(double v) {
        // Clamped to 0.0 through 1.0, so for example 1.4 is stored as 1.0 and -0.2 as 0.0.
        this.humanizeMultiplier = Math.max(0.0D, Math.min(1.0D, v));
    }

    public double getMeleeMissChance() {
        return meleeMissChance;
    }

    public void setMeleeMissChance(double meleeMissChance) {
        this.meleeMissChance = Math.max(0.0D, Math.min(1.0D, meleeMissChance));
    }

    public double getMeleeDelayJitter() {
        return meleeDelayJitter;
    }

    public void setMeleeDelayJitter(double meleeDelayJitter) {
        this.meleeDelayJitter = Math.max(0.0D, Math.min(12.0D, meleeDelayJitter));
    }

    public double getMeleeRangeJitter() {
        return meleeRangeJitter;
    }

    public void setMeleeRangeJitter(double meleeRangeJitter) {
        this.meleeRangeJitter = Math.max(0.0D, Math.min(1.5D, meleeRangeJitter));
    }

    public double getMeleeAimOffset() {
        return meleeAimOffset;
    }

    public void setMeleeAimOffset(double meleeAimOffset) {
        this.meleeAimOffset = Math.max(0.0D, Math.min(1.5D, meleeAimOffset));
    }

    public double getMeleeSpamProtectionVariance() {
        return meleeSpamProtectionVariance;
    }

    public void setMeleeSpamProtectionVariance(double meleeSpamProtectionVariance) {
        this.meleeSpamProtectionVariance = Math.max(0.0D, Math.min(12.0D, meleeSpamProtectionVariance));
    }

    public double getPhaseDurationMultiplier() { return phaseDurationMultiplier; }
    public void setPhaseDurationMultiplier(double v) { this.phaseDurationMultiplier = Math.max(0.1, v); }

    public boolean isAllowTrident() { return allowTrident; }
    public void setAllowTrident(boolean v) { allowTrident = v; }

    public boolean isAllowCrossbow() { return allowCrossbow; }
    public void setAllowCrossbow(boolean v) { allowCrossbow = v; }

    public boolean isAllowHorseRiding() { return allowHorseRiding; }
    public void setAllowHorseRiding(boolean v) { allowHorseRiding = v; }

    public boolean isAllowBoatRiding() { return allowBoatRiding; }
    public void setAllowBoatRiding(boolean v) { allowBoatRiding = v; }

    public double getBotHealth() { return botHealth; }

    public boolean isVoicePersonaEnabled() {
        return voicePersonaEnabled;
    }

    public void setVoicePersonaEnabled(boolean voicePersonaEnabled) {
        this.voicePersonaEnabled = voicePersonaEnabled;
    }

    public VoiceSourceMode getVoiceSourceMode() {
        return voiceSourceMode;
    }

    public void setVoiceSourceMode(VoiceSourceMode voiceSourceMode) {
        this.voiceSourceMode = voiceSourceMode == null ? VoiceSourceMode.IN_GAME_RECORDING : voiceSourceMode;
    }

    public boolean isVoiceUseReversed() {
        return voiceFxReverseEnabled;
    }

    public void setVoiceUseReversed(boolean voiceUseReversed) {
        this.voiceFxReverseEnabled = voiceUseReversed;
    }

    public boolean isVoiceFxReverseEnabled() {
        return voiceFxReverseEnabled;
    }

    public void setVoiceFxReverseEnabled(boolean voiceFxReverseEnabled) {
        this.voiceFxReverseEnabled = voiceFxReverseEnabled;
    }

    public boolean isVoiceFxRadioEnabled() {
        return voiceFxRadioEnabled;
    }

    public void setVoiceFxRadioEnabled(boolean voiceFxRadioEnabled) {
        this.voiceFxRadioEnabled = voiceFxRadioEnabled;
    }

    public boolean isVoiceFxReverbEnabled() {
        return voiceFxReverbEnabled;
    }

    public void setVoiceFxReverbEnabled(boolean voiceFxReverbEnabled) {
        this.voiceFxReverbEnabled = voiceFxReverbEnabled;
    }

    public boolean isVoiceFxLowQualityEnabled() {
        return voiceFxLowQualityEnabled;
    }

    public void setVoiceFxLowQualityEnabled(boolean voiceFxLowQualityEnabled) {
        this.voiceFxLowQualityEnabled = voiceFxLowQualityEnabled;
    }

    public boolean isVoiceFxBassBoostEnabled() {
        return voiceFxBassBoostEnabled;
    }

    public void setVoiceFxBassBoostEnabled(boolean voiceFxBassBoostEnabled) {
        this.voiceFxBassBoostEnabled = voiceFxBassBoostEnabled;
    }

    public String getSelectedMicrophoneId() {
        return selectedMicrophoneId;
    }

    public void setSelectedMicrophoneId(String selectedMicrophoneId) {
        this.selectedMicrophoneId = selectedMicrophoneId == null ? "" : selectedMicrophoneId;
    }

    public String getSelectedMicrophoneName() {
        return selectedMicrophoneName;
    }

    public void setSelectedMicrophoneName(String selectedMicrophoneName) {
        this.selectedMicrophoneName = selectedMicrophoneName == null ? "" : selectedMicrophoneName;
    }

    public String getSelectedUploadFile() {
        return selectedUploadFile;
    }

    public void setSelectedUploadFile(String selectedUploadFile) {
        this.selectedUploadFile = selectedUploadFile == null ? "" : selectedUploadFile;
    }

    public double getUploadCropStartSeconds() {
        return uploadCropStartSeconds;
    }

    /**
     * Keeps start no greater than end and the window at most 6 seconds by moving the end. Example:
     * end 6, new start 10 gives end 10; end 20, new start 5 gives end 11.
     */
    public void setUploadCropStartSeconds(double uploadCropStartSeconds) {
        this.uploadCropStartSeconds = Math.max(0.0D, uploadCropStartSeconds);
        if (this.uploadCropEndSeconds < this.uploadCropStartSeconds) {
            this.uploadCropEndSeconds = this.uploadCropStartSeconds;
        }
        if (this.uploadCropEndSeconds - this.uploadCropStartSeconds > 6.0D) {
            this.uploadCropEndSeconds = this.uploadCropStartSeconds + 6.0D;
        }
    }

    public double getUploadCropEndSeconds() {
        return uploadCropEndSeconds;
    }

    /**
     * Mirror of the start setter that moves the start instead. Example: start 5, new end 3 gives
     * start 3; start 0, new end 9 gives start 3.
     */
    public void setUploadCropEndSeconds(double uploadCropEndSeconds) {
        this.uploadCropEndSeconds = Math.max(0.0D, uploadCropEndSeconds);
        if (this.uploadCropEndSeconds < this.uploadCropStartSeconds) {
            this.uploadCropStartSeconds = this.uploadCropEndSeconds;
        }
        if (this.uploadCropEndSeconds - this.uploadCropStartSeconds > 6.0D) {
            this.uploadCropStartSeconds = this.uploadCropEndSeconds - 6.0D;
        }
    }

    public int getVoiceMinDelaySeconds() {
        return voiceMinDelaySeconds;
    }

    /**
     * Clamps to 0 through 120 and pushes the maximum up if needed. Example: max 30, new min 50
     * leaves both at 50.
     */
    public void setVoiceMinDelaySeconds(int value) {
        this.voiceMinDelaySeconds = Math.max(0, Math.min(120, value));
        if (this.voiceMaxDelaySeconds < this.voiceMinDelaySeconds) {
            this.voiceMaxDelaySeconds = this.voiceMinDelaySeconds;
        }
    }

    /**
     * Clamps to 1 through 300 and pulls the minimum down if needed. Example: min 20, new max 5
     * leaves both at 5.
     */
    public void setVoiceMaxDelaySeconds(int value) {
        this.voiceMaxDelaySeconds = Math.max(1, Math.min(300, value));
        if (this.voiceMaxDelaySeconds < this.voiceMinDelaySeconds) {
            this.voiceMinDelaySeconds = this.voiceMaxDelaySeconds;
        }
    }

    public int getVoiceMaxDelaySeconds() {
        return voiceMaxDelaySeconds;
    }

    public double getVoiceMinCropSeconds() {
        return voiceMinCropSeconds;
    }

    /**
     * Both crop bounds live in 1.0 through 4.0 seconds, and each setter drags the other bound so
     * that min never exceeds max.
     */
    public void setVoiceMinCropSeconds(double value) {
        this.voiceMinCropSeconds = Math.max(1.0D, Math.min(4.0D, value));
        if (this.voiceMaxCropSeconds < this.voiceMinCropSeconds) {
            this.voiceMaxCropSeconds = this.voiceMinCropSeconds;
        }
    }

    public void setVoiceMaxCropSeconds(double value) {
        this.voiceMaxCropSeconds = Math.max(1.0D, Math.min(4.0D, value));
        if (this.voiceMaxCropSeconds < this.voiceMinCropSeconds) {
            this.voiceMinCropSeconds = this.voiceMaxCropSeconds;
        }
    }

    public double getVoiceMaxCropSeconds() {
        return voiceMaxCropSeconds;
    }

    public double getVoiceVolume() {
        return voiceVolume;
    }

    public void setVoiceVolume(double v) {
        this.voiceVolume = Math.max(0.0, Math.min(2.0, v));
    }

    /**
     * Clamps to at least 1.0 and applies at once to every Bot in the set, lowering current health
     * when it is above the new maximum. Example: setting 10 on a bot at 20 health sets both its
     * base max and its health to 10.
     */
    public void setBotHealth(double v) {
        this.botHealth = Math.max(1.0, v);
        for (Terminator t : bots) {
            if (t instanceof Bot bot) {
                bot.getAttribute(Attributes.MAX_HEALTH).setBaseValue(this.botHealth);
                if (bot.getHealth() > this.botHealth) bot.setHealth((float) this.botHealth);
            }
        }
    }

    public boolean isBotInvincible() { return botInvincible; }
    public void setBotInvincible(boolean v) { botInvincible = v; }

    public boolean isAllowRedistribution() { return allowRedistribution; }
    public void setAllowRedistribution(boolean v) { allowRedistribution = v; }

    public double getRedistributionDistance() { return redistributionDistance; }
    public void setRedistributionDistance(double v) { redistributionDistance = Math.max(20.0, v); }

    /**
     * Ignores null horses and non-positive durations; stores an absolute deadline, so at tick 1000
     * with ticks 200 the horse is blocked until tick 1200.
     */
    public void markHorseInaccessible(Horse horse, int ticks) {
        if (horse == null || ticks <= 0) {
            return;
        }
        inaccessibleHorseUntilTick.put(horse.getUUID(), (long) server.getTickCount() + ticks);
    }

    /**
     * Expired entries are removed here on read, so at or after the stored tick the horse becomes
     * usable and its entry is gone.
     */
    public boolean isHorseInaccessible(Horse horse) {
        if (horse == null) {
            return false;
        }
        Long until = inaccessibleHorseUntilTick.get(horse.getUUID());
        if (until == null) {
            return false;
        }
        if (server.getTickCount() >= until) {
            inaccessibleHorseUntilTick.remove(horse.getUUID());
            return false;
        }
        return true;
    }

    public double getProjInaccuracyMultiplier() { return projInaccuracyMultiplier; }
    public void setProjInaccuracyMultiplier(double v) { projInaccuracyMultiplier = Math.max(0.0, v); }

    public boolean isAllowEnderpearl() { return allowEnderpearl; }
    public void setAllowEnderpearl(boolean v) { allowEnderpearl = v; }

    public int getPearlDimension() { return pearlDimension; }
    public void setPearlDimension(int dim) { this.pearlDimension = dim; }

    public boolean isBotUseElytra() { return botUseElytra; }
    public void setBotUseElytra(boolean use) { this.botUseElytra = use; }

    public boolean isAllowTowering() { return allowTowering; }
    public void setAllowTowering(boolean allow) { this.allowTowering = allow; }

    public double getTargetPriority() { return targetPriority; }
    public void setTargetPriority(double v) { targetPriority = Math.max(-5.0, Math.min(5.0, v)); }

    public TargetMode getTargetMode() { return targetMode; }
    public void setTargetMode(TargetMode targetMode) { this.targetMode = targetMode == null ? TargetMode.EQUAL_BOTS_PER_PLAYER : targetMode; }

    public UUID getForcedTargetPlayerUuid() { return forcedTargetPlayerUuid; }
    public void setForcedTargetPlayerUuid(UUID forcedTargetPlayerUuid) { this.forcedTargetPlayerUuid = forcedTargetPlayerUuid; }

    /**
     * Order of preference: the forced player if online and eligible, then a "homelander" bot, then
     * the TargetMode choice among eligible real players. Returns null only when none of these
     * yields a player.
     */
    public ServerPlayer resolvePlayerTarget(Bot bot) {
        if (bot == null) {
            return null;
        }

        ServerPlayer forcedTarget = getForcedTargetPlayer();
        if (forcedTarget != null) {
            return forcedTarget;
        }

        ServerPlayer homelanderTarget = findHomelanderTarget(bot);
        if (homelanderTarget != null) {
            return homelanderTarget;
        }

        List<ServerPlayer> candidates = getEligibleTargetPlayers();
        if (candidates.isEmpty()) {
            return null;
        }

        // Players in the bot's own dimension are preferred; when none share it, the whole eligible
        // list is used so the bot still gets a target elsewhere.
        List<ServerPlayer> sameDimensionCandidates = candidates.stream()
                .filter(p -> p.level().dimension() == bot.level().dimension())
                .toList();
        List<ServerPlayer> pool = sameDimensionCandidates.isEmpty() ? candidates : sameDimensionCandidates;

        return switch (targetMode) {
            case CLOSEST_PLAYER -> selectByDistance(bot, pool, true);
            case FARTHEST_PLAYER -> selectByDistance(bot, pool, false);
            case EQUAL_BOTS_PER_PLAYER -> selectBalancedTarget(bot, pool);
        };
    }

    /**
     * Looks among other live bots whose name starts with "homelander" in any case and that have a
     * controller; returns the nearest one in the bot's dimension, or else the nearest anywhere.
     */
    private ServerPlayer findHomelanderTarget(Bot bot) {
        ServerPlayer fallback = null;
        double fallbackDistance = Double.MAX_VALUE;
        ServerPlayer sameDimension = null;
        double sameDimensionDistance = Double.MAX_VALUE;

        for (Terminator candidate : bots) {
            // The cast in this test binds the candidate as a Bot, which is then returned as the
            // ServerPlayer target.
            if (candidate == bot || !(candidate instanceof Bot target) || !target.isBotAlive() || target.isRemoved()) {
                continue;
            }

            String name = candidate.getBotName();
            if (name == null || !name.toLowerCase(Locale.ROOT).startsWith("homelander")) {
                continue;
            }

            // Bots with no controller registered in TerminatorStarAPI are not used as targets.
            if (TerminatorStarAPI.getBotController(candidate) == null) {
                continue;
            }

            double distance = bot.distanceTo(target.position());
            if (distance < fallbackDistance) {
                fallbackDistance = distance;
                fallback = target;
            }

            if (target.level().dimension() == bot.level().dimension() && distance < sameDimensionDistance) {
                sameDimensionDistance = distance;
                sameDimension = target;
            }
        }

        return sameDimension != null ? sameDimension : fallback;
    }

    /**
     * The forced UUID is ignored while that player is offline, dead or itself a bot, and
     * resolution falls through to the normal rules.
     */
    private ServerPlayer getForcedTargetPlayer() {
        if (forcedTargetPlayerUuid == null) {
            return null;
        }
        ServerPlayer forced = server.getPlayerList().getPlayer(forcedTargetPlayerUuid);
        if (!isEligibleTargetPlayer(forced)) {
            return null;
        }
        return forced;
    }

    private List<ServerPlayer> getEligibleTargetPlayers() {
        return server.getPlayerList().getPlayers().stream()
                .filter(this::isEligibleTargetPlayer)
                .collect(Collectors.toList());
    }

    /**
     * Real living players only: nulls, dead players and Bot instances are excluded.
     */
    private boolean isEligibleTargetPlayer(ServerPlayer player) {
        return player != null && player.isAlive() && !(player instanceof Bot);
    }

    /**
     * Linear scan with strict comparison, so on equal distances the first player in the list wins;
     * farthest starts at -1 so a player at distance 0 can still be chosen. An empty list gives
     * null.
     */
    private ServerPlayer selectByDistance(Bot bot, List<ServerPlayer> candidates, boolean closest) {
        ServerPlayer chosen = null;
        double best = closest ? Double.MAX_VALUE : -1.0;

        for (ServerPlayer player : candidates) {
            double dist = bot.distanceTo(player.position());
            if ((closest ? dist < best : dist > best)) {
                best = dist;
                chosen = player;
            }
        }

        return chosen;
    }

    /**
     * Balances bots across players: counts how many other live bots target each candidate, keeps
     * the current target while its load is within one of the lightest, and otherwise picks the
     * least-targeted player, nearest first on ties.
     */
    private ServerPlayer selectBalancedTarget(Bot bot, List<ServerPlayer> candidates) {
        // A bot switches to a nearer player only if that player is within 10 blocks and at least
        // 2.5 blocks closer than the current target.
        final double PROXIMITY_SWITCH_MAX_DISTANCE = 10.0D;
        final double PROXIMITY_SWITCH_MIN_GAIN = 2.5D;

        Map<UUID, Integer> counts = new HashMap<>();
        Set<UUID> candidateIds = new HashSet<>();
        Map<UUID, ServerPlayer> playersById = new HashMap<>();
        for (ServerPlayer candidate : candidates) {
            counts.put(candidate.getUUID(), 0);
            candidateIds.add(candidate.getUUID());
            playersById.put(candidate.getUUID(), candidate);
        }

        // The bot itself is skipped so its own assignment does not count against the player it
        // already targets.
        for (Terminator terminator : bots) {
            if (!(terminator instanceof Bot other) || !other.isBotAlive() || other.isRemoved() || other == bot) {
                continue;
            }
            UUID assignedUuid = other.getTargetPlayer();
            if (assignedUuid != null && candidateIds.contains(assignedUuid)) {
                counts.computeIfPresent(assignedUuid, (id, existing) -> existing + 1);
            }
        }

        // Counts has one entry per candidate, so with a non-empty list minCount ends as the lowest
        // load.
        int minCount = Integer.MAX_VALUE;
        for (int count : counts.values()) {
            if (count < minCount) {
                minCount = count;
            }
        }

        ServerPlayer closestPlayer = null;
        double closestDistance = Double.MAX_VALUE;
        for (ServerPlayer candidate : candidates) {
            double dist = bot.distanceTo(candidate.position());
            if (dist < closestDistance) {
                closestDistance = dist;
                closestPlayer = candidate;
            }
        }

        // Keep the current target while its load stays within one of the least-targeted player.
        UUID currentTargetId = bot.getTargetPlayer();
        if (currentTargetId != null && candidateIds.contains(currentTargetId)) {
            int currentCount = counts.getOrDefault(currentTargetId, 0);
            // Example: loads A=2, B=1 give minCount 1; a bot on A stays since 2 <= 2, while a load
            // of 3 on A falls through to rebalancing.
            if (currentCount <= minCount + 1) {
                ServerPlayer current = playersById.get(currentTargetId);
                if (current != null) {
                    // Example: current target 12 blocks away, closest player 8 blocks away: gain 4
                    // >= 2.5 and 8 <= 10, so the bot switches to the closer player.
                    if (closestPlayer != null && !closestPlayer.getUUID().equals(currentTargetId)) {
                        double currentDist = bot.distanceTo(current.position());
                        double gain = currentDist - closestDistance;
                        if (closestDistance <= PROXIMITY_SWITCH_MAX_DISTANCE && gain >= PROXIMITY_SWITCH_MIN_GAIN) {
                            return closestPlayer;
                        }
                    }
                    return current;
                }
            }
        }

        // Fallback choice: lowest load wins, and among equal loads the nearer player wins.
        ServerPlayer bestPlayer = null;
        int bestCount = Integer.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;

        for (ServerPlayer candidate : candidates) {
            int count = counts.getOrDefault(candidate.getUUID(), 0);
            double dist = bot.distanceTo(candidate.position());

            if (count < bestCount || (count == bestCount && dist < bestDistance)) {
                bestCount = count;
                bestDistance = dist;
                bestPlayer = candidate;
            }
        }

        return bestPlayer;
    }

    public boolean isAutoEatEnabled() { return autoEatEnabled; }
    public void setAutoEatEnabled(boolean autoEatEnabled) { this.autoEatEnabled = autoEatEnabled; }

    public boolean isAutoGoldenAppleEnabled() { return autoGoldenAppleEnabled; }
    public void setAutoGoldenAppleEnabled(boolean autoGoldenAppleEnabled) { this.autoGoldenAppleEnabled = autoGoldenAppleEnabled; }

    public boolean isFireWaterEscapeEnabled() { return fireWaterEscapeEnabled; }
    public void setFireWaterEscapeEnabled(boolean fireWaterEscapeEnabled) { this.fireWaterEscapeEnabled = fireWaterEscapeEnabled; }

    public boolean isDropInventoryOnDeath() { return dropInventoryOnDeath; }
    public void setDropInventoryOnDeath(boolean dropInventoryOnDeath) { this.dropInventoryOnDeath = dropInventoryOnDeath; }

    public GearPersistenceMode getGearPersistenceMode() { return gearPersistenceMode; }
    public void setGearPersistenceMode(GearPersistenceMode gearPersistenceMode) {
        this.gearPersistenceMode = gearPersistenceMode == null ? GearPersistenceMode.KEEP_ON_RESPAWN_NO_DROP : gearPersistenceMode;
    }

    /**
     * pearlDimension 0 allows pearls only in the Nether, 2 only in the Overworld, and any other
     * value in every dimension, all gated by allowEnderpearl.
     */
    public boolean canUsePearl(Level level) {
        if (!allowEnderpearl) {
            return false;
        }
        if (pearlDimension == 0) {
            return level.dimension() == Level.NETHER;
        }
        if (pearlDimension == 2) {
            return level.dimension() == Level.OVERWORLD;
        }
        return true;
    }

    public double getPearlCooldownMultiplier() {
        return pearlCooldownMultiplier;
    }

    public void setPearlCooldownMultiplier(double v) {
        pearlCooldownMultiplier = Math.max(0.1, v);
    }

    /**
     * The short overloads fill defaults and chain down: no network, EASY difficulty, starting
     * phase 1, aggression 0.
     */
    @Override
    public void createBots(Object sender, String name, String skinName, int n, Object loc) {
        createBots(sender, name, skinName, n, null, loc);
    }

    @Override
    public void createBots(Object sender, String name, String skinName, int n, NeuralNetwork network, Object loc) {
        createBots(sender, name, skinName, n, network, loc, BotDifficulty.EASY, 1);
    }

    public void createBots(Object sender, String name, String skinName, int n, NeuralNetwork network, Object loc, BotDifficulty difficulty, int startingPhase) {
        createBots(sender, name, skinName, n, network, loc, difficulty, startingPhase, 0);
    }

    /**
     * Command-facing entry. Aggression is clamped to 0 through 10; position comes from a Vec3 loc,
     * else the command source, else (0, 64, 0). A cached skin spawns immediately, otherwise the
     * skin is fetched asynchronously and the bots spawn when it finishes.
     */
    public void createBots(Object sender, String name, String skinName, int n, NeuralNetwork network, Object loc, BotDifficulty difficulty, int startingPhase, int aggressionLevel) {
        ServerLevel world = getWorldFromSender(sender);
        int aggression = Math.max(0, Math.min(10, aggressionLevel));

        // getWorldFromSender falls back to the overworld, so this branch is reached only if that
        // lookup itself yields null.
        if (world == null) {
            TerminatorStarMod.LOGGER.error(
                    "[BOT_CREATE_FAIL] createBots senderType={} name='{}' amount={} failed because world was null",
                    sender == null ? "null" : sender.getClass().getName(),
                    name,
                    n
            );

            if (sender instanceof CommandSourceStack source) {
                source.sendFailure(Component.literal("Bot spawn failed: world is unavailable."));
            }

            return;
        }

        Vec3 spawnPos;
        if (loc instanceof Vec3) spawnPos = (Vec3) loc;
        else if (sender instanceof CommandSourceStack) spawnPos = ((CommandSourceStack) sender).getPosition();
        else spawnPos = new Vec3(0, 64, 0);

        // One entry per bot, each the same network reference; the list size decides how many bots
        // the core createBots makes.
        List<NeuralNetwork> networks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            networks.add(network);
        }

        // With no skin name given, the bot name is used to look up the skin.
        String skinTarget = skinName != null ? skinName : name;
        String[] cachedSkin = MojangAPI.getCachedSkin(skinTarget);

        if (cachedSkin != null) {
            createBots(world, spawnPos, name, cachedSkin, networks, difficulty, startingPhase, aggression);
            return;
        }

        if (sender instanceof CommandSourceStack source) {
            final String targetName = skinTarget;
            source.sendSuccess(() -> Component.literal("[Fetch Skin] Fetching skin for '" + targetName + "'..."), false);
        }

        // The callback may run off the server thread, so server.execute hops back before the world
        // is touched; bots are spawned even when the fetch fails, with a null skin.
        MojangAPI.getSkinAsync(skinTarget).whenComplete((resolvedSkin, error) -> {
            server.execute(() -> {
                if (error != null) {
                    TerminatorStarMod.LOGGER.warn("Failed to fetch skin for '{}': {}", skinTarget, error.toString());
                }

                if (sender instanceof CommandSourceStack fetchSource) {
                    if (resolvedSkin != null) {
                        fetchSource.sendSuccess(() -> Component.literal("[Fetch Skin] Skin ready for '" + skinTarget + "'. Spawning bots."), false);
                    } else {
                        fetchSource.sendSuccess(() -> Component.literal("[Fetch Skin] Failed for '" + skinTarget + "'. Spawning without skin."), false);
                    }
                }

                createBots(world, spawnPos, name, resolvedSkin, networks, difficulty, startingPhase, aggression);
            });
        });
    }

    /**
     * Command sources use their own level and entities their current level; any other sender,
     * including null, resolves to the overworld.
     */
    private ServerLevel getWorldFromSender(Object sender) {
        if (sender instanceof CommandSourceStack) return ((CommandSourceStack) sender).getLevel();
        if (sender instanceof Entity) return (ServerLevel) ((Entity) sender).level();
        return server.overworld();
    }

    /**
     * Any Vec3 maps to the overworld and anything else to null, which makes the Object-loc
     * createBot and createBots variants return null or an empty set.
     */
    private ServerLevel getWorldFromLocation(Object loc) {
        if (loc instanceof Vec3) return server.overworld();
        return null;
    }

    /**
     * Persistent storage is loaded here, so the stored enable flag replaces the default and saved
     * snapshots are ready for restorePersistentBotsOnServerStart.
     */
    public BotManagerImpl(MinecraftServer server) {
        this.server = server;
        this.agent = new LegacyAgent(this, null);
        this.bots = ConcurrentHashMap.newKeySet();
        this.numberFormat = NumberFormat.getInstance(Locale.US);
        this.aggressiveLogic = new BotAggressive(this);
        this.persistentStorage = new PersistentBotStorage(server);

        PersistentBotStorage.LoadResult persisted = persistentStorage.load();
        this.persistentBotsEnabled = persisted.persistentBotsEnabled();
        this.persistentStates.putAll(persisted.states());
    }

    @Override
    public Set<Terminator> fetch() {
        return this.bots;
    }

    /**
     * Ignores bots already present. Pulls the bot out of the "BotDead" scoreboard team, decides
     * whether to announce it, and records a fresh snapshot for live Bots.
     */
    @Override
    public void add(Terminator bot) {
        if (bots.contains(bot)) return;

        bots.add(bot);

        ServerScoreboard scoreboard = server.getScoreboard();
        PlayerTeam deadTeam = scoreboard.getPlayerTeam("BotDead");

        if (deadTeam != null) {
            PlayerTeam currentTeam = scoreboard.getPlayersTeam(bot.getBotName());
            if (currentTeam != null && currentTeam.getName().equals("BotDead")) {
                scoreboard.removePlayerFromTeam(bot.getBotName(), deadTeam);
            }
        }

        // Pending entries are removed only after Bot.createBot returns in tickRespawns, so a
        // respawning bot's name still matches here during that call.
        boolean isRespawning = pendingRespawns.stream().anyMatch(p -> p.name().equals(bot.getBotName()));
        // remove returns true at most once per mark, so a silent join suppresses only one
        // announcement.
        boolean isSilentJoin = silentJoinNames.remove(bot.getBotName());

        if (this.joinMessages && !isRespawning && !isSilentJoin) {
            // Uses the display name when it is set and not blank, else the internal bot name.
            String shownName = (bot instanceof Bot sb && sb.visualName != null && !sb.visualName.isBlank())
                    ? sb.visualName
                    : bot.getBotName();
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("§e" + shownName + " joined the game"), false);
        }

        if (bot instanceof Bot serverBot && serverBot.isAlive() && !serverBot.isRemoved()) {
            persistentStates.put(serverBot.getUUID(), serverBot.createPersistentState());
        }
    }

    @Override
    public Terminator getFirst(String name, Object targetLocation) {
        Vec3 target = targetLocation instanceof Vec3 ? (Vec3) targetLocation : null;
        if (target != null) {
            Terminator closest = null;
            for (Terminator bot : bots) {
                if (name.equals(bot.getBotName()) && (closest == null || target.distanceToSqr(bot.getLocation()) < target.distanceToSqr(closest.getLocation()))) {
                    closest = bot;
                }
            }
            return closest;
        } else {
            for (Terminator bot : bots) {
                if (name.equals(bot.getBotName())) return bot;
            }
            return null;
        }
    }

    @Override
    public List<String> fetchNames() {
        return bots.stream().map(Terminator::getBotName).collect(Collectors.toList());
    }

    @Override
    public Terminator createBot(Object loc, String name, String skin, String sig) {
        ServerLevel world = getWorldFromLocation(loc);
        if (world != null && loc instanceof Vec3) {
            return Bot.createBot(world, (Vec3) loc, name, name, new String[]{skin, sig}, BotDifficulty.EASY);
        }
        return null;
    }

    @Override
    public Agent getAgent() {
        return this.agent;
    }

    /**
     * Builds n copies of the same network, then uses EASY difficulty and phase 1.
     */
    @Override
    public Set<Terminator> createBots(Object loc, String name, String[] skin, int n, NeuralNetwork network) {
        List<NeuralNetwork> networks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            networks.add(network);
        }
        return createBots(loc, name, skin, networks, BotDifficulty.EASY, 1);
    }

    @Override
    public Set<Terminator> createBots(Object loc, String name, String[] skin, List<NeuralNetwork> networks) {
        ServerLevel world = getWorldFromLocation(loc);
        if (world != null && loc instanceof Vec3) {
            return createBots(world, (Vec3) loc, name, skin, networks, BotDifficulty.EASY, 1);
        }
        return new HashSet<>();
    }

    public Set<Terminator> createBots(Object loc, String name, String[] skin, List<NeuralNetwork> networks, BotDifficulty difficulty, int startingPhase) {
        ServerLevel world = getWorldFromLocation(loc);
        if (world != null && loc instanceof Vec3) {
            return createBots(world, (Vec3) loc, name, skin, networks, difficulty, startingPhase);
        }
        return new HashSet<>();
    }

    public Set<Terminator> createBots(ServerLevel world, Vec3 pos, String name, String[] skin, List<NeuralNetwork> networks, BotDifficulty difficulty, int startingPhase) {
        return createBots(world, pos, name, skin, networks, difficulty, startingPhase, 0);
    }

    /**
     * Core spawner. Bots are laid out on a ring whose radius grows with count, named from the
     * template, configured from the group, and aimed at the nearest player within 10 blocks if
     * there is one.
     */
    public Set<Terminator> createBots(ServerLevel world, Vec3 pos, String name, String[] skin, List<NeuralNetwork> networks, BotDifficulty difficulty, int startingPhase, int aggressionLevel) {
        Set<Terminator> newBots = new HashSet<>();
        Player creator = world.getNearestPlayer(pos.x, pos.y, pos.z, 10, false);

        String visualName = buildVisualSpawnName(name);
        int aggression = Math.max(0, Math.min(10, aggressionLevel));

        int total = networks.size();
        // Example: 10 bots give radius 5 + 10/5 = 7, with angles 36 degrees apart and up to half a
        // block of random jitter on each axis.
        double radius = 5.0 + (total / 5.0);
        int i = 1;

        for (NeuralNetwork network : networks) {
            double angle = (2 * Math.PI * i) / total;
            double offsetX = Math.cos(angle) * radius + (Math.random() - 0.5);
            double offsetZ = Math.sin(angle) * radius + (Math.random() - 0.5);

            Vec3 spawnPos = pos.add(offsetX, 0, offsetZ);

            // NORMAL mode ignores the ring: a single bot spawns exactly at pos, and several spawn
            // within half a block of it.
            if (currentSpawnMode == SpawnMode.NORMAL && total == 1) {
                spawnPos = pos;
            } else if (currentSpawnMode == SpawnMode.NORMAL) {
                spawnPos = pos.add((Math.random() - 0.5), 0, (Math.random() - 0.5));
            }

            // A "%" is replaced by the index, otherwise the index is appended: "Bot%" gives Bot1,
            // Bot2, and "Hunter" gives Hunter1, Hunter2.
            String botName = name.contains("%") ? name.replace("%", String.valueOf(i)) : name + i;

            Bot bot = Bot.createBot(world, spawnPos, botName, visualName, skin, difficulty);
            if (bot != null) {
                bot.setAggressionLevel(aggression);
                bot.groupName = name;
                // getOrCreateGroup registers the template name as a group, and the group's
                // phase-progression flag is copied onto the bot.
                bot.getProgression().setPhaseProgressionEnabled(getOrCreateGroup(name).isPhaseProgressionEnabled());
                if (startingPhase > 0) {
                    bot.getProgression().setPhase(startingPhase);
                }
                bot.setNeuralNetwork(network);

                // Without a nearby player, the bot gets neither an idle routine nor a target
                // player here; MANHUNT mode also gives it idle logic bound to the spawn radius.
                if (creator != null) {
                    if (currentSpawnMode == SpawnMode.MANHUNT) {
                        BotIdle idleLogic = new BotIdle(bot, creator, radius);
                        bot.setIdleLogic(idleLogic);
                    }

                    bot.setTargetPlayer(creator.getUUID());
                }
                newBots.add(bot);
            }
            // The index advances even when Bot.createBot returns null, so later names and ring
            // angles keep their positions.
            i++;
        }

        return newBots;
    }

    /**
     * Display name for a spawn batch: null or blank gives "Bot", a name without "%" is only
     * trimmed, and otherwise the "%" markers are stripped, with "%" alone becoming "Bot".
     */
    private String buildVisualSpawnName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return "Bot";
        }

        String trimmed = rawName.trim();
        if (!trimmed.contains("%")) {
            return trimmed;
        }

        String withoutMarker = trimmed.replace("%", "").trim();
        return withoutMarker.isEmpty() ? "Bot" : withoutMarker;
    }

    public void startPortalEntrance(ServerPlayer player, List<Bot> bots) {
        this.activeEntrances.add(new BotEntranceManager(player, bots));
    }

    /**
     * Skips the request when an entrance already exists for this player into its current level;
     * otherwise gathers live bots left in fromLevel that target the player, flags them as
     * teleporting, and starts an entrance for them.
     */
    public void requestDimensionChange(ServerPlayer target, ServerLevel fromLevel) {
        ServerLevel destination = target.level();

        for (BotEntranceManager mgr : activeEntrances) {
            if (mgr.getTargetPlayer().getUUID().equals(target.getUUID()) &&
                    mgr.getLevel() == destination) {
                return;
            }
        }

        List<Bot> stuckBots = new ArrayList<>();
        for (Terminator t : bots) {
            if (t instanceof Bot bot) {
                if (bot.level() == fromLevel &&
                        bot.isBotAlive() &&
                        bot.getTargetPlayer() != null &&
                        bot.getTargetPlayer().equals(target.getUUID())) {

                    stuckBots.add(bot);
                    bot.getAI().isTeleporting = true;
                }
            }
        }

        if (!stuckBots.isEmpty()) {
            startPortalEntrance(target, stuckBots);
        }
    }

    /**
     * The persistent snapshot is kept for bots still marked to respawn, so their state outlives
     * removal; other bots lose it.
     */
    @Override
    public void remove(Terminator bot) {
        bots.remove(bot);
        if (bot instanceof Bot serverBot && !serverBot.shouldRespawn) {
            persistentStates.remove(serverBot.getUUID());
        }
        bot.removeBot();
    }

    /**
     * Flushes first so the saved file holds every live bot before removal; removal runs over a
     * copy of the set.
     */
    @Override
    public void reset() {
        flushPersistentStateNow();
        clearCaveAmbushState();
        if (!bots.isEmpty()) {
            Set<Terminator> botsCopy = new HashSet<Terminator>(bots);
            botsCopy.forEach(this::remove);
            bots.clear();
        }
        agent.stopAllTasks();
    }

    @Override
    public Terminator getBot(Object player) {
        if (player instanceof Entity) return getBot(((Entity) player).getId());
        return null;
    }

    /**
     * Finds the entity with this UUID in any level, then matches it to a managed bot by entity id;
     * returns null if no entity exists or it is not a bot.
     */
    @Override
    public Terminator getBot(UUID uuid) {
        for (ServerLevel world : this.server.getAllLevels()) {
            Entity e = world.getEntity(uuid);
            if (e != null) return getBot(e.getId());
        }
        return null;
    }

    @Override
    public Terminator getBot(int entityId) {
        for (Terminator bot : bots) {
            if (bot.getEntityId() == entityId) return bot;
        }
        return null;
    }

    @Override
    public boolean isMobTarget() {
        return mobTarget;
    }

    @Override
    public void setMobTarget(boolean mobTarget) {
        this.mobTarget = mobTarget;
    }

    @Override
    public boolean addToPlayerList() {
        return addPlayerList;
    }

    @Override
    public void setAddToPlayerList(boolean addToPlayerList) {
        this.addPlayerList = addToPlayerList;
    }

    public int getMinSecNetherEntering() {
        return minSecNetherEntering;
    }

    public void setMinSecNetherEntering(int minSec) {
        this.minSecNetherEntering = minSec;
    }

    public int getMaxSecNetherEntering() {
        return maxSecNetherEntering;
    }

    public void setMaxSecNetherEntering(int maxSec) {
        this.maxSecNetherEntering = maxSec;
    }

    /**
     * Per-tick entry point. The subsystems run first in a fixed order on every call, and only then
     * are due respawns processed.
     */
    public void tickRespawns() {
        tickEntrances();
        checkStrandedBots();
        tickDistanceManagement();
        tickAStarDynamicAdjuster();
        tickCaveAmbushSystem();
        tickScheduler.tick(asyncPathScheduler);
        tickReconnectRestores();
        tickPersistence();

        // Returning here skips only respawn processing; the subsystems above have already ticked.
        if (pendingRespawns.isEmpty()) return;

        long now = server.getTickCount();
        Iterator<PendingRespawn> it = pendingRespawns.iterator();

        while (it.hasNext()) {
            PendingRespawn p = it.next();
            if (now >= p.respawnTime()) {
                Player target = server.getPlayerList().getPlayer(p.target());
                Vec3 spawnPos;

                // The cave path is checked again at respawn time because the player may have left
                // the cave or the bed may have been broken during the 100-tick delay; on any
                // failure the bed and reservation are torn down and a normal respawn is used.
                if (p.caveBedRespawn() && p.caveBedFoot() != null) {
                    CaveAmbushBed bed = caveAmbushBeds.get(p.botId());
                    ServerPlayer caveTarget = bed == null ? null : server.getPlayerList().getPlayer(bed.targetId());
                    if (bed != null && caveTarget != null && caveTarget.isAlive()
                            && caveTarget.level() == p.level()
                            && isPlayerInCave(caveTarget)
                            && isCaveBedStillValid(p.level(), bed)
                            && CaveRegionDetector.isSameCave(p.level(), caveTarget.blockPosition(), bed.foot())) {
                        spawnPos = findSafeRespawnNearCaveBed(p.level(), bed);
                    } else {
                        removeCaveBed(p.botId());
                        caveAmbushBotTargets.remove(p.botId());
                        spawnPos = getNormalRespawnPos(p, target);
                    }
                } else {
                    spawnPos = getNormalRespawnPos(p, target);
                }

                Bot newBot = Bot.createBot(p.level(), spawnPos, p.name(), p.visualName(), p.skin(), p.difficulty());
                if (newBot != null) {
                    newBot.setNeuralNetwork(p.network());
                    newBot.setAggressionLevel(p.aggressionLevel());
                    if (p.target() != null) newBot.setTargetPlayer(p.target());
                    // A cave-bed respawn with progression on starts regenerating toward the stored
                    // phase; any other respawn gets the stored phase directly.
                    if (p.caveBedRespawn() && p.phaseProgressionEnabled()) {
                        newBot.getProgression().startRespawnPhaseRegeneration(p.phase());
                    } else {
                        newBot.getProgression().setPhase(p.phase());
                    }
                    newBot.getProgression().setPhaseProgressionEnabled(p.phaseProgressionEnabled());
                    newBot.groupName = p.groupName();
                    newBot.getInventoryController().applyPersistentGear(p.persistentGear());
                    newBot.setHorseRideBlockedUntilTick(p.horseRideBlockedUntilTick());

                    if (p.groupName() != null) {
                        getOrCreateGroup(p.groupName());
                    }
                }
                // The entry is dropped whether or not a bot was created, so a failed respawn is
                // not retried.
                it.remove();
            }
        }
    }

    /**
     * Priority: the bot's custom spawnpoint, then its group spawnpoint, then a hidden spot near
     * the target, else the death position; the result is then moved to a safe surface block.
     */
    private Vec3 getNormalRespawnPos(PendingRespawn p, Player target) {
        Vec3 spawnPos = p.pos();
        Vec3 customPos = getCustomSpawnpoint(p.botId());

        if (customPos != null) spawnPos = customPos;
        else if (p.groupName() != null) {
            Vec3 groupSpawnpoint = getGroupSpawnpoint(p.groupName());
            if (groupSpawnpoint != null) spawnPos = groupSpawnpoint;
            else if (target != null) spawnPos = findHiddenLocation(target);
        } else if (target != null) spawnPos = findHiddenLocation(target);

        return resolveSurfaceRespawnPosition(p.level(), spawnPos);
    }

    /**
     * Runs every 20 ticks: invalid ambushes are cleaned up first, then each real player found in a
     * cave may get one new ambush.
     */
    private void tickCaveAmbushSystem() {
        long now = server.getTickCount();
        if (now % CAVE_AMBUSH_CHECK_INTERVAL != 0L) return;
        cleanupInvalidCaveAmbushes();
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            if (target instanceof Bot) continue;
            if (!isPlayerInCave(target)) continue;
            if (caveAmbushRandom.nextDouble() >= CAVE_AMBUSH_CHANCE) continue;
            tryStartOneCaveAmbush(target);
        }
    }

    /**
     * A player counts as in a cave below y 60 with zero sky light at both feet and head; at y 45
     * in a sealed tunnel that holds, while at y 70 it never does.
     */
    private boolean isPlayerInCave(ServerPlayer player) {
        if (player == null || !player.isAlive()) return false;
        BlockPos pos = player.blockPosition();
        if (pos.getY() >= 60) return false;
        int skyFeet = player.level().getBrightness(LightLayer.SKY, pos);
        int skyHead = player.level().getBrightness(LightLayer.SKY, pos.above());
        return skyFeet <= 0 && skyHead <= 0;
    }

    private void tryStartOneCaveAmbush(ServerPlayer target) {
        // Candidates are live Bots in the target's dimension that already target this player and
        // are not reserved by another ambush.
        List<Bot> candidates = bots.stream().filter(t -> t instanceof Bot).map(t -> (Bot) t).filter(LivingEntity::isAlive).filter(bot -> bot.level().dimension() == target.level().dimension()).filter(bot -> Objects.equals(bot.getTargetPlayer(), target.getUUID())).filter(bot -> !caveAmbushBeds.containsKey(bot.getUUID())).filter(bot -> !caveAmbushBotTargets.containsKey(bot.getUUID())).toList();
        if (candidates.isEmpty()) return;
        Bot chosen = candidates.get(caveAmbushRandom.nextInt(candidates.size()));
        ServerLevel level = target.level();
        if (level.dimension() != Level.OVERWORLD) return; // the bed that records the ambush is placed only there
        // The bot is moved to the ambush spot before the bed is tried, and is recorded in the
        // ambush maps only if a bed was placed.
        BlockPos ambushPos = findHiddenFarCaveAmbushPos(level, target);
        if (ambushPos == null) return;
        if (!CaveRegionDetector.isSameCave(level, target.blockPosition(), ambushPos)) return;
        // Phase is read before the teleport and stored in the bed record as its maxRestorePhase.
        int restorePhase = chosen.getProgression().getPhase();
        teleportBotToCaveAmbush(chosen, level, target, ambushPos);
        CaveAmbushBed bed = tryPlaceCaveBedForBot(chosen, level, target, ambushPos, restorePhase);
        if (bed != null) {
            caveAmbushBeds.put(chosen.getUUID(), bed);
            caveAmbushBotTargets.put(chosen.getUUID(), target.getUUID());
        }
    }

    /**
     * Tries up to 64 random columns 50 to 130 blocks from the player and scans each from min(58,
     * top - 3) down to max(bottom + 2, 8). Returns the first spot with no sky light, safe standing
     * room, blocked sight from the player's eyes, and a link to the player's cave.
     */
    private BlockPos findHiddenFarCaveAmbushPos(ServerLevel level, ServerPlayer target) {
        if (level == null || target == null) return null;
        for (int attempt = 0; attempt < 64; attempt++) {
            double angle = caveAmbushRandom.nextDouble() * Math.PI * 2.0;
            double distance = 50.0 + caveAmbushRandom.nextDouble() * 80.0;
            int x = (int) Math.floor(target.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(target.getZ() + Math.sin(angle) * distance);
            int minY = Math.max(level.getMinY() + 2, 8);
            int maxY = Math.min(58, level.getMaxY() - 3);
            for (int y = maxY; y >= minY; y--) {
                BlockPos candidate = new BlockPos(x, y, z);
                if (!isSafeCaveRespawnSpot(level, candidate)) continue;
                if (level.getBrightness(LightLayer.SKY, candidate) > 0) continue;
                Vec3 candidateCenter = Vec3.atCenterOf(candidate);
                // A BLOCK hit on this collider ray means terrain lies between the player's eyes
                // and the spot, so the spot is out of direct sight.
                BlockHitResult hit = target.level().clip(new ClipContext(target.getEyePosition(), candidateCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
                if (hit.getType() == HitResult.Type.BLOCK) {
                    if (CaveRegionDetector.isSameCave(level, target.blockPosition(), candidate)) return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Places the bot at the block centre, 0.1 above the floor, facing the same way as the target;
     * a cross-level teleport is used only when the bot is in another level.
     */
    private void teleportBotToCaveAmbush(Bot bot, ServerLevel level, ServerPlayer target, BlockPos ambushPos) {
        if (bot == null || level == null || target == null || ambushPos == null) return;
        double x = ambushPos.getX() + 0.5D;
        double y = ambushPos.getY() + 0.1D;
        double z = ambushPos.getZ() + 0.5D;
        float yRot = target.getYRot();
        float xRot = target.getXRot();
        if (bot.level() != level) {
            bot.teleportTo(level, x, y, z, Set.of(), yRot, xRot, false);
        } else {
            bot.teleportTo(x, y, z);
        }
        bot.setYRot(yRot);
        bot.setYHeadRot(yRot);
        if (target.getUUID() != null) bot.setTargetPlayer(target.getUUID());
    }

    /**
     * Searches squares of radius 1 to 5 around the ambush spot for each horizontal facing, and
     * places a red bed at the first foot and head pair that fits and shares the player's cave.
     * Inner cells are checked again at each larger radius.
     */
    private CaveAmbushBed tryPlaceCaveBedForBot(Bot bot, ServerLevel level, ServerPlayer target, BlockPos near, int restorePhase) {
        if (bot == null || level == null || target == null || near == null) return null;
        if (level.dimension() != Level.OVERWORLD) return null;
        for (int radius = 1; radius <= 5; radius++) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        BlockPos foot = near.offset(dx, 0, dz);
                        BlockPos head = foot.relative(facing);
                        if (!canPlaceCaveBed(level, foot, head)) continue;
                        if (!CaveRegionDetector.isSameCave(level, target.blockPosition(), foot)) continue;
                        BlockState footState = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, facing).setValue(BedBlock.PART, BedPart.FOOT);
                        BlockState headState = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, facing).setValue(BedBlock.PART, BedPart.HEAD);
                        // Flag 3 makes each bed half trigger neighbour updates and be sent to
                        // clients.
                        level.setBlock(foot, footState, 3);
                        level.setBlock(head, headState, 3);
                        return new CaveAmbushBed(bot.getUUID(), target.getUUID(), level.dimension().identifier(), foot, head, facing, restorePhase);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both bed halves must sit below y 60 with no sky light, in replaceable blocks, and on solid
     * non-lava ground.
     */
    private boolean canPlaceCaveBed(ServerLevel level, BlockPos foot, BlockPos head) {
        if (foot.getY() >= 60 || head.getY() >= 60) return false;
        if (level.getBrightness(LightLayer.SKY, foot) > 0) return false;
        if (level.getBrightness(LightLayer.SKY, head) > 0) return false;
        if (!level.getBlockState(foot).canBeReplaced()) return false;
        if (!level.getBlockState(head).canBeReplaced()) return false;
        if (!level.getBlockState(foot.below()).isSolid()) return false;
        if (!level.getBlockState(head.below()).isSolid()) return false;
        if (level.getBlockState(foot.below()).is(Blocks.LAVA) || level.getBlockState(head.below()).is(Blocks.LAVA)) return false;
        return true;
    }

    /**
     * Valid only while both stored positions still hold red bed halves with the right part in the
     * recorded dimension; facing is not compared.
     */
    private boolean isCaveBedStillValid(ServerLevel level, CaveAmbushBed bed) {
        if (bed == null || level == null) return false;
        if (!level.dimension().identifier().equals(bed.dimension())) return false;
        BlockState footState = level.getBlockState(bed.foot());
        BlockState headState = level.getBlockState(bed.head());
        if (!footState.is(Blocks.RED_BED) || !headState.is(Blocks.RED_BED)) return false;
        if (!footState.hasProperty(BedBlock.PART) || !headState.hasProperty(BedBlock.PART)) return false;
        return footState.getValue(BedBlock.PART) == BedPart.FOOT && headState.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    private ServerLevel getLevelById(Identifier id) {
        if (id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().equals(id)) return level;
        }
        return null;
    }

    /**
     * Drops the record first, then removes only blocks that are still red beds, leaving anything a
     * player put there; the bot's entry in caveAmbushBotTargets is left to the caller.
     */
    private void removeCaveBed(UUID botId) {
        CaveAmbushBed bed = caveAmbushBeds.remove(botId);
        if (bed == null) return;
        ServerLevel level = getLevelById(bed.dimension());
        if (level == null) return;
        if (level.getBlockState(bed.foot()).is(Blocks.RED_BED)) level.removeBlock(bed.foot(), false);
        if (level.getBlockState(bed.head()).is(Blocks.RED_BED)) level.removeBlock(bed.head(), false);
    }

    /**
     * Searches squares of radius 0 to 4 at the foot's height for a safe cave spot; if none is
     * found it returns the foot block's centre.
     */
    private Vec3 findSafeRespawnNearCaveBed(ServerLevel level, CaveAmbushBed bed) {
        BlockPos base = bed.foot();
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = base.offset(dx, 0, dz);
                    if (isSafeCaveRespawnSpot(level, pos)) return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.1D, pos.getZ() + 0.5D);
                }
            }
        }
        return new Vec3(base.getX() + 0.5D, base.getY() + 0.1D, base.getZ() + 0.5D);
    }

    /**
     * A spot is usable when it is below y 60, has no sky light, has replaceable blocks at feet and
     * head, and stands on a solid block, with no lava at the feet or below.
     */
    private boolean isSafeCaveRespawnSpot(ServerLevel level, BlockPos pos) {
        if (pos.getY() >= 60) return false;
        if (level.getBrightness(LightLayer.SKY, pos) > 0) return false;
        return level.getBlockState(pos).canBeReplaced() && level.getBlockState(pos.above()).canBeReplaced() && level.getBlockState(pos.below()).isSolid() && !level.getBlockState(pos.below()).is(Blocks.LAVA) && !level.getBlockState(pos).is(Blocks.LAVA);
    }

    /**
     * An ambush ends when its player is offline or dead, its bed record is missing, or the player
     * is out of the cave, away from the bed's cave, or the bed is broken. Ids are collected before
     * removal so the maps are not changed while being iterated.
     */
    private void cleanupInvalidCaveAmbushes() {
        List<UUID> botIdsToCleanup = new ArrayList<>();
        for (Map.Entry<UUID, UUID> entry : caveAmbushBotTargets.entrySet()) {
            UUID botId = entry.getKey();
            UUID targetId = entry.getValue();
            ServerPlayer target = server.getPlayerList().getPlayer(targetId);
            CaveAmbushBed bed = caveAmbushBeds.get(botId);
            if (target == null || !target.isAlive() || bed == null) {
                botIdsToCleanup.add(botId);
                continue;
            }
            boolean stillValid = isPlayerInCave(target) && isCaveBedStillValid(target.level(), bed) && CaveRegionDetector.isSameCave(target.level(), target.blockPosition(), bed.foot());
            if (!stillValid) botIdsToCleanup.add(botId);
        }

        Set<UUID> targetIdsToKill = new HashSet<>();

        for (UUID botId : botIdsToCleanup) {
            UUID targetId = caveAmbushBotTargets.remove(botId);
            removeCaveBed(botId);
            if (targetId != null) targetIdsToKill.add(targetId);
        }

        // Each affected player is handled once, even when several ambushes pointed at them.
        for (UUID targetId : targetIdsToKill) {
            killCaveBotsForTarget(targetId);
        }
    }

    /**
     * Kills every live Bot targeting this player that is in a cave, not only the ambushing bot,
     * and clears each one's bed and reservation first.
     */
    private void killCaveBotsForTarget(UUID targetId) {
        List<Bot> toKill = bots.stream().filter(t -> t instanceof Bot).map(t -> (Bot) t).filter(LivingEntity::isAlive).filter(caveBot -> Objects.equals(caveBot.getTargetPlayer(), targetId)).filter(this::isBotInCave).toList();
        for (Bot bot : toKill) {
            removeCaveBed(bot.getUUID());
            caveAmbushBotTargets.remove(bot.getUUID());
            bot.die(bot.damageSources().generic());
        }
    }

    private boolean isBotInCave(Bot bot) {
        if (bot == null || !bot.isAlive()) return false;
        BlockPos pos = bot.blockPosition();
        if (pos.getY() >= 60) return false;
        int skyFeet = bot.level().getBrightness(LightLayer.SKY, pos);
        int skyHead = bot.level().getBrightness(LightLayer.SKY, pos.above());
        return skyFeet <= 0 && skyHead <= 0;
    }

    /**
     * A broken block matching either half of a bed in the same dimension ends that ambush;
     * removeCaveBed also clears the other half if it is still a red bed.
     */
    public void onPlayerBrokePossibleCaveBed(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        List<UUID> brokenBeds = new ArrayList<>();
        for (Map.Entry<UUID, CaveAmbushBed> entry : caveAmbushBeds.entrySet()) {
            CaveAmbushBed bed = entry.getValue();
            if (!level.dimension().identifier().equals(bed.dimension())) continue;
            if (pos.equals(bed.foot()) || pos.equals(bed.head())) brokenBeds.add(entry.getKey());
        }
        for (UUID botId : brokenBeds) {
            removeCaveBed(botId);
            caveAmbushBotTargets.remove(botId);
        }
    }

    /**
     * Every 20 ticks, bots whose target is in another dimension are handed to
     * requestDimensionChange.
     */
    private void checkStrandedBots() {
        if (server.getTickCount() % 20 != 0) return;
        for (Terminator t : bots) {
            if (t instanceof Bot bot) {
                if (!bot.isBotAlive() || bot.isRemoved()) continue;
                ServerPlayer target = bot.getTarget();
                if (target == null) continue;
                if (target.level().dimension() != bot.level().dimension()) requestDimensionChange(target, bot.level());
            }
        }
    }

    /**
     * Up to 20 tries at a random point 100 to 199 blocks away on the motion-blocking surface,
     * accepting the first one the player's eyes cannot see; if all fail, the point 150 blocks
     * along +x is used.
     */
    private Vec3 findHiddenLocation(Player target) {
        Random random = new Random();
        for (int i = 0; i < 20; i++) {
            double angle = random.nextDouble() * 2.0 * Math.PI;
            double distance = 100 + random.nextInt(100);
            double x = target.getX() + Math.cos(angle) * distance;
            double z = target.getZ() + Math.sin(angle) * distance;
            int y = target.level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) x, (int) z);
            Vec3 candidate = new Vec3(x + 0.5, y + 1, z + 0.5);
            BlockHitResult res = target.level().clip(new ClipContext(target.getEyePosition(), candidate, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, target));
            if (res.getType() == HitResult.Type.BLOCK) return candidate;
        }
        return target.position().add(150, 0, 0);
    }

    /**
     * The Nether uses its own vertical search. Elsewhere, square rings up to radius 24 around the
     * anchor column are checked at the heightmap top, and the first safe column wins; if none is
     * found the anchor is returned unchanged.
     */
    private Vec3 resolveSurfaceRespawnPosition(ServerLevel level, Vec3 anchor) {
        if (level.dimension() == Level.NETHER) {
            return resolveNetherRespawnPosition(level, anchor);
        }
        int baseX = (int) Math.floor(anchor.x);
        int baseZ = (int) Math.floor(anchor.z);
        // In the Overworld leaves are ignored by the heightmap, so the chosen column is the ground
        // under trees rather than the canopy.
        Heightmap.Types mapType = (level.dimension() == Level.OVERWORLD)
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                : Heightmap.Types.MOTION_BLOCKING;

        for (int radius = 0; radius <= 24; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // For radius above 0 only the ring's border is visited, 8 * radius cells;
                    // radius 2 checks 16 columns.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;

                    int x = baseX + dx;
                    int z = baseZ + dz;
                    int y = level.getHeight(mapType, x, z);
                    BlockPos feet = new BlockPos(x, y, z);
                    if (isSurfaceRespawnSafe(level, feet)) {
                        return new Vec3(x + 0.5, y + 0.1, z + 0.5);
                    }
                }
            }
        }

        return anchor;
    }

    /**
     * Needs a solid, fluid-free block below, feet and head with no collision and no fluid, and at
     * least one open horizontal side.
     */
    private boolean isSurfaceRespawnSafe(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState belowState = level.getBlockState(below);
        if (belowState.isAir() || !belowState.getFluidState().isEmpty() || belowState.is(Blocks.LAVA)) {
            return false;
        }

        boolean supportsFeet = belowState.blocksMotion() || belowState.isFaceSturdy(level, below, Direction.UP);
        if (!supportsFeet) {
            return false;
        }

        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(feet.above());
        boolean clearFeet = feetState.getCollisionShape(level, feet).isEmpty() && feetState.getFluidState().isEmpty() && !feetState.is(Blocks.LAVA);
        boolean clearHead = headState.getCollisionShape(level, feet.above()).isEmpty() && headState.getFluidState().isEmpty() && !headState.is(Blocks.LAVA);
        if (!clearFeet || !clearHead) {
            return false;
        }

        int dryOpenSides = countHorizontalOpenSides(level, feet);
        return dryOpenSides >= 1;
    }

    /**
     * Scans 20 blocks above and below the anchor height in square rings up to radius 24, skipping
     * rows above y 118, and requires two open sides; the anchor is returned if nothing fits.
     */
    private Vec3 resolveNetherRespawnPosition(ServerLevel level, Vec3 anchor) {
        int baseX = (int) Math.floor(anchor.x);
        int baseY = (int) Math.floor(anchor.y);
        int baseZ = (int) Math.floor(anchor.z);

        for (int radius = 0; radius <= 24; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;

                    int x = baseX + dx;
                    int z = baseZ + dz;

                    int minY = Math.max(level.getMinY() + 3, baseY - 20);
                    int maxY = Math.min(level.getMaxY() - 4, baseY + 20);
                    for (int y = maxY; y >= minY; y--) {
                        if (y > 118) continue;

                        BlockPos feet = new BlockPos(x, y, z);
                        if (!isSurfaceRespawnSafe(level, feet)) continue;

                        int openSides = countHorizontalOpenSides(level, feet);
                        if (openSides < 2) continue;

                        return new Vec3(x + 0.5, y + 0.1, z + 0.5);
                    }
                }
            }
        }

        return anchor;
    }

    /**
     * Counts the horizontal neighbours, 0 to 4, whose feet and head cells are free of collision
     * and fluid.
     */
    private int countHorizontalOpenSides(ServerLevel level, BlockPos feet) {
        int open = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sideFeet = feet.relative(dir);
            BlockPos sideHead = sideFeet.above();

            BlockState sideFeetState = level.getBlockState(sideFeet);
            BlockState sideHeadState = level.getBlockState(sideHead);

            boolean clearSideFeet = sideFeetState.getCollisionShape(level, sideFeet).isEmpty() && sideFeetState.getFluidState().isEmpty();
            boolean clearSideHead = sideHeadState.getCollisionShape(level, sideHead).isEmpty() && sideHeadState.getFluidState().isEmpty();

            if (clearSideFeet && clearSideHead) {
                open++;
            }
        }
        return open;
    }

    /**
     * Does nothing when respawning is off globally or for this bot. Snapshots the bot, then
     * records everything needed to rebuild it 100 ticks later; the cave-bed path is chosen only if
     * the ambush is still valid at the moment of death.
     */
    public void queueRespawn(Bot bot) {
        if (!respawnEnabled || !bot.shouldRespawn) return;
        persistentStates.put(bot.getUUID(), bot.createPersistentState());

        long respawnDelay = 100; // 5s
        long respawnAt = server.getTickCount() + respawnDelay;
        Vec3 deathPos = bot.position();
        if (bot.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CLOUD, deathPos.x, deathPos.y + 1, deathPos.z, 20, 0.5, 0.5, 0.5, 0.1);
        }

        String[] skin = bot.snapshotSkin();

        UUID botId = bot.getUUID();

        CaveAmbushBed bed = caveAmbushBeds.get(botId);

        boolean caveBedRespawn = false;
        BlockPos caveBedFoot = null;

        if (bed != null && bot.level() instanceof ServerLevel level) {
            ServerPlayer target = server.getPlayerList().getPlayer(bed.targetId());
            if (target != null && target.isAlive() && target.level() == level && isPlayerInCave(target) && isCaveBedStillValid(level, bed) && CaveRegionDetector.isSameCave(level, target.blockPosition(), bed.foot())) {
                caveBedRespawn = true;
                caveBedFoot = bed.foot();
            } else {
                removeCaveBed(botId);
                caveAmbushBotTargets.remove(botId);
            }
        }

        pendingRespawns.add(new PendingRespawn(
                botId, bot.getBotName(), bot.visualName, skin, bot.getNeuralNetwork(), deathPos,
                bot.level(), bot.getTargetPlayer(), respawnAt,
                bot.getProgression().getDifficulty(),
                bot.getProgression().getPhase(),
                bot.getProgression().isPhaseProgressionEnabled(),
                bot.groupName,
                bot.getInventoryController().snapshotPersistentGear(),
                bot.getHorseRideBlockedUntilTick(),
                bot.getAggressionLevel(),
                caveBedRespawn,
                caveBedFoot));
    }

    /**
     * Finished entrances are removed before ticking, so one that finishes during a tick is removed
     * on the next call.
     */
    private void tickEntrances() {
        if (activeEntrances.isEmpty()) return;

        activeEntrances.removeIf(BotEntranceManager::isFinished);

        for (BotEntranceManager entrance : activeEntrances) {
            entrance.tick();
        }
    }

    public void startEntranceSequence(ServerPlayer player, List<Bot> bots) {
        activeEntrances.add(new BotEntranceManager(player, bots));
    }

    /**
     * Due silent deaths are processed every tick. Every 20 ticks, for each player, the farthest
     * live bot in that dimension that targets the player or has no target is scheduled once it is
     * at least 200 blocks away.
     */
    private void tickDistanceManagement() {
        long now = server.getTickCount();

        processPendingSilentDeaths(now);

        if (now % DISTANCE_CHECK_INTERVAL != 0) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Bot farthestBot = null;
            double maxDistance = 0;

            for (Terminator t : bots) {
                if (!(t instanceof Bot bot)) continue;
                if (!bot.isBotAlive() || bot.isRemoved() || bot.level().dimension() != player.level().dimension()) continue;
                if (pendingSilentDeaths.containsKey(bot.getUUID())) continue;
                // A bot with no target player is considered for every player in its dimension.
                if (bot.getTargetPlayer() != null && !bot.getTargetPlayer().equals(player.getUUID())) continue;

                double distance = bot.position().distanceTo(player.position());
                if (distance > maxDistance) {
                    maxDistance = distance;
                    farthestBot = bot;
                }
            }

            if (farthestBot != null && maxDistance >= MIN_SILENT_DEATH_DISTANCE) {
                scheduleDistanceBasedSilentDeath(farthestBot, maxDistance, now);
            }
        }
    }

    /**
     * Delay is 10 * 200 / distance seconds after clamping distance to 200 through 1000: 200 blocks
     * gives 10 s (200 ticks), 400 gives 5 s (100 ticks), and 1000 or more gives 2 s (40 ticks).
     */
    private void scheduleDistanceBasedSilentDeath(Bot bot, double distance, long now) {
        double clampedDistance = Math.min(Math.max(distance, MIN_SILENT_DEATH_DISTANCE), MAX_SILENT_DEATH_DISTANCE);

        double delaySeconds = 10.0 * (MIN_SILENT_DEATH_DISTANCE / clampedDistance);

        long delayTicks = (long) (delaySeconds * 20);
        long deathTick = now + delayTicks;

        pendingSilentDeaths.put(bot.getUUID(), deathTick);
    }

    /**
     * Finds each due bot by UUID in the live set; the entry is removed whether or not the bot
     * still exists or is alive.
     */
    private void processPendingSilentDeaths(long now) {
        if (pendingSilentDeaths.isEmpty()) return;

        Iterator<Map.Entry<UUID, Long>> it = pendingSilentDeaths.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();

            if (now >= entry.getValue()) {
                Bot botToKill = null;
                for (Terminator t : bots) {
                    if (t instanceof Bot b && b.getUUID().equals(entry.getKey())) {
                        botToKill = b;
                        break;
                    }
                }

                if (botToKill != null && botToKill.isBotAlive() && !botToKill.isRemoved()) {
                    botToKill.silentDeath();
                }

                it.remove();
            }
        }
    }

    /**
     * Returns early only when there are no bots and no snapshots. Otherwise it disables respawn on
     * every bot, removes each from clients' player lists, removes it, clears all pending respawns,
     * silent deaths and snapshots, and saves the empty cache. Groups and custom spawnpoints are
     * left in place.
     */
    public void deleteAllBotsPermanently() {
        if (bots.isEmpty() && persistentStates.isEmpty()) {
            return;
        }

        clearCaveAmbushState();

        Set<Terminator> botsCopy = new HashSet<>(bots);
        for (Terminator t : botsCopy) {
            if (t instanceof Bot bot) {
                bot.shouldRespawn = false;
                server.getPlayerList().broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(bot.getUUID())));
                bot.removeBot();
            }
        }

        bots.clear();
        pendingRespawns.clear();
        pendingSilentDeaths.clear();
        persistentStates.clear();
        savePersistentCache();
    }

    /**
     * Group names are matched ignoring case. Each matching live bot loses its cave ambush, client
     * list entry and snapshot, and pending respawns whose name belonged to a matching bot are
     * dropped.
     */
    public void deleteBotGroupPermanently(String groupName) {
        if (groupName == null) return;
        Set<Terminator> botsCopy = new HashSet<>(bots);

        for (Terminator t : botsCopy) {
            if (t instanceof Bot b && groupName.equalsIgnoreCase(b.groupName)) {
                b.shouldRespawn = false;
                removeCaveBed(b.getUUID());
                caveAmbushBotTargets.remove(b.getUUID());
                server.getPlayerList().broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(b.getUUID())));
                b.removeBot();
                bots.remove(b);
                persistentStates.remove(b.getUUID());
            }
        }

        pendingRespawns.removeIf(pr ->
                botsCopy.stream()
                        .filter(b -> b instanceof Bot)
                        .map(b -> (Bot) b)
                        .anyMatch(b ->
                                b.getBotName().equals(pr.name()) &&
                                        groupName.equalsIgnoreCase(b.groupName)
                        )
        );

        // Also drops snapshots tagged with the group, covering bots that are not in the live set.
        persistentStates.entrySet().removeIf(entry -> {
            PersistentBotState state = entry.getValue();
            return state != null && state.groupName() != null && groupName.equalsIgnoreCase(state.groupName());
        });

        botGroups.remove(groupName);
        savePersistentCache();
    }

    public void setRespawnEnabled(boolean enabled) {
        this.respawnEnabled = enabled;
    }

    public boolean isRespawnEnabled() {
        return respawnEnabled;
    }

    public boolean isPersistentBotsEnabled() {
        return persistentBotsEnabled;
    }

    /**
     * Flushes at once so the new flag is written together with current snapshots.
     */
    public void setPersistentBotsEnabled(boolean enabled) {
        this.persistentBotsEnabled = enabled;
        flushPersistentStateNow();
    }

    public void clearPersistentSnapshots() {
        persistentStates.clear();
        savePersistentCache();
    }

    /**
     * Spawns a bot for each stored snapshot and then saves. The loop runs over a copy of the
     * values, so the map can change while bots are created.
     */
    public void restorePersistentBotsOnServerStart() {
        if (!persistentBotsEnabled || persistentStates.isEmpty()) {
            return;
        }

        for (PersistentBotState state : new ArrayList<>(persistentStates.values())) {
            if (state == null) {
                continue;
            }

            spawnFromPersistentState(state);
        }

        flushPersistentStateNow();
    }

    /**
     * Schedules a rebuild 10 ticks ahead; a second call for the same player replaces the earlier
     * deadline.
     */
    public void queueReconnectRestore(ServerPlayer player) {
        if (!persistentBotsEnabled || player == null) {
            return;
        }

        pendingReconnectRestores.put(player.getUUID(), server.getTickCount() + (long) RECONNECT_RESTORE_DELAY);
    }

    public void flushPersistentStateNow() {
        snapshotLiveBotsToPersistenceCache();
        savePersistentCache();
    }

    private void snapshotLiveBotsToPersistenceCache() {
        for (Terminator terminator : bots) {
            if (!(terminator instanceof Bot bot)) {
                continue;
            }
            if (!bot.isAlive() || bot.isRemoved()) {
                continue;
            }

            persistentStates.put(bot.getUUID(), bot.createPersistentState());
        }
    }

    private void savePersistentCache() {
        persistentStorage.save(persistentBotsEnabled, persistentStates.values());
    }

    /**
     * Both intervals are 100 ticks, so from tick 100 onward snapshot and save happen on the same
     * tick, with the snapshot first so the save holds fresh data.
     */
    private void tickPersistence() {
        long now = server.getTickCount();

        if (now - lastPersistenceSnapshotTick >= PERSISTENCE_SNAPSHOT_INTERVAL) {
            snapshotLiveBotsToPersistenceCache();
            lastPersistenceSnapshotTick = now;
        }

        if (now - lastPersistenceSaveTick >= PERSISTENCE_SAVE_INTERVAL) {
            savePersistentCache();
            lastPersistenceSaveTick = now;
        }
    }

    /**
     * Due players are rebuilt if still online and dropped from the queue either way; ids are
     * removed after the loop rather than during it.
     */
    private void tickReconnectRestores() {
        if (pendingReconnectRestores.isEmpty()) {
            return;
        }

        List<UUID> completed = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : pendingReconnectRestores.entrySet()) {
            if (server.getTickCount() < entry.getValue()) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                recreateBotsForReconnect(player);
            }

            completed.add(entry.getKey());
        }

        for (UUID id : completed) {
            pendingReconnectRestores.remove(id);
        }
    }

    /**
     * Rebuilds every live bot from a fresh snapshot. The 20-tick cooldown makes restores from
     * several players within a second run only once, and the cooldown starts only when live bots
     * exist.
     */
    private void recreateBotsForReconnect(ServerPlayer triggerPlayer) {
        long now = server.getTickCount();
        if (now - lastReconnectRecreateTick < RECONNECT_RESTORE_COOLDOWN) {
            return;
        }

        List<Bot> liveBots = bots.stream()
                .filter(t -> t instanceof Bot)
                .map(t -> (Bot) t)
                .filter(bot -> bot.isAlive() && !bot.isRemoved())
                .toList();

        if (liveBots.isEmpty()) {
            return;
        }

        lastReconnectRecreateTick = now;

        List<PersistentBotState> snapshots = new ArrayList<>(liveBots.size());
        for (Bot bot : liveBots) {
            PersistentBotState snapshot = bot.createPersistentState();
            snapshots.add(snapshot);
            persistentStates.put(snapshot.uuid(), snapshot);
        }

        // Bots leave the set directly rather than through remove, so their snapshots stay in
        // persistentStates; shouldRespawn is cleared first, and clients are told to drop the
        // player-list entry.
        for (Bot bot : liveBots) {
            bot.shouldRespawn = false;
            bots.remove(bot);
            server.getPlayerList().broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(bot.getUUID())));
            bot.removeBot();
        }

        for (PersistentBotState snapshot : snapshots) {
            spawnFromPersistentState(snapshot);
        }

        savePersistentCache();
        TerminatorStarMod.LOGGER.info("[PERSIST] Recreated {} bots for reconnect of {}", snapshots.size(), triggerPlayer.getGameProfile().name());
    }

    /**
     * Marks the name for a silent join before creating the bot so no announcement is sent; unknown
     * dimensions fall back to the overworld.
     */
    private Bot spawnFromPersistentState(PersistentBotState state) {
        if (state == null || state.name() == null || state.name().isBlank()) {
            return null;
        }

        ServerLevel level = resolveLevel(state.dimensionId());
        Vec3 pos = new Vec3(state.x(), state.y(), state.z());
        markSilentJoin(state.name());

        Bot bot = Bot.createBot(level, pos, state.name(), state.visualName(), state.skinArray(), state.difficulty());
        if (bot == null) {
            return null;
        }

        bot.applyPersistentState(state);
        if (state.groupName() != null) {
            getOrCreateGroup(state.groupName());
        }

        return bot;
    }

    /**
     * Matches the stored text against each level id, then tries it as a parsed identifier, and
     * uses the overworld when it is blank or nothing matches.
     */
    private ServerLevel resolveLevel(String dimensionId) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return server.overworld();
        }

        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionId.equals(level.dimension().identifier().toString())) {
                return level;
            }
        }

        Identifier parsed = Identifier.tryParse(dimensionId);
        if (parsed != null) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.dimension().identifier().equals(parsed)) {
                    return level;
                }
            }
        }

        return server.overworld();
    }

    private void markSilentJoin(String botName) {
        if (botName == null || botName.isBlank()) {
            return;
        }
        silentJoinNames.add(botName);
    }

    /**
     * Creates the group if needed; blank or null names are ignored.
     */
    public void setGroupSpawnpoint(String groupName, Vec3 pos) {
        if (groupName == null || groupName.isBlank()) {
            return;
        }

        getOrCreateGroup(groupName).setSpawnpoint(pos);
    }

    /**
     * Read-only lookup: unlike the setter it never creates a group.
     */
    public Vec3 getGroupSpawnpoint(String groupName) {
        if (groupName == null || groupName.isBlank()) {
            return null;
        }

        BotGroup group = botGroups.get(groupName);
        return group == null ? null : group.getSpawnpoint();
    }

    /**
     * Stores the flag on the group for future spawns and applies it to live bots whose group name
     * matches exactly; returns how many bots were changed.
     */
    public int setPhaseProgressionForGroup(String groupName, boolean enabled) {
        if (groupName == null || groupName.isBlank()) {
            return 0;
        }

        getOrCreateGroup(groupName).setPhaseProgressionEnabled(enabled);

        int changed = 0;
        for (Terminator t : bots) {
            if (t instanceof Bot bot && groupName.equals(bot.groupName)) {
                bot.getProgression().setPhaseProgressionEnabled(enabled);
                changed++;
            }
        }

        return changed;
    }

    /**
     * Moves only the first bot whose name matches ignoring case, copying the player's position,
     * yaw and head yaw.
     */
    public boolean teleportBotToPlayer(String botName, ServerPlayer target) {
        for (Terminator t : bots) {
            if (t instanceof Bot bot && bot.getBotName().equalsIgnoreCase(botName)) {
                ServerLevel targetLevel = target.level();
                if (bot.level() != targetLevel) {
                    bot.teleportTo(targetLevel, target.getX(), target.getY(), target.getZ(),
                            Set.of(), target.getYRot(), target.getXRot(), false);
                } else {
                    bot.teleportTo(target.getX(), target.getY(), target.getZ());
                }
                bot.setYRot(target.getYRot());
                bot.setYHeadRot(target.getYHeadRot());
                return true;
            }
        }
        return false;
    }

    public void setSpawnMode(SpawnMode mode) { this.currentSpawnMode = mode; }
    public SpawnMode getSpawnMode() { return currentSpawnMode; }
    /**
     * A null position clears the bot's custom spawnpoint.
     */
    public void setCustomSpawnpoint(UUID botId, Vec3 pos) {
        if (pos == null) spawnpoints.remove(botId);
        else spawnpoints.put(botId, pos);
    }
    public Vec3 getCustomSpawnpoint(UUID botId) { return spawnpoints.get(botId); }

    public MinecraftServer getServer() {
        return server;
    }

    public BotAggressive getAggressiveLogic() {
        return this.aggressiveLogic;
    }

    public void tickAggression() {
        aggressiveLogic.tick();
    }

    /**
     * True while the bot has an ambush bed or an ambush target, which excludes it from new
     * ambushes.
     */
    public boolean isBotReservedForCaveAmbush(UUID botId) {
        return caveAmbushBeds.containsKey(botId) || caveAmbushBotTargets.containsKey(botId);
    }

    /**
     * maxRestorePhase holds the bot's phase when the ambush started; facing records how the bed
     * was placed.
     */
    private record CaveAmbushBed(UUID botId, UUID targetId, Identifier dimension, BlockPos foot, BlockPos head,
            Direction facing, int maxRestorePhase) {}

    /**
     * Snapshot taken by queueRespawn with everything tickRespawns needs to rebuild the bot,
     * including its gear, horse cooldown and whether to respawn at the cave bed.
     */
    private record PendingRespawn(UUID botId, String name, String visualName, String[] skin, NeuralNetwork network,
            Vec3 pos, ServerLevel level, UUID target, long respawnTime, BotDifficulty difficulty, int phase,
            boolean phaseProgressionEnabled, String groupName, BotInventoryController.PersistentGearData persistentGear,
            long horseRideBlockedUntilTick, int aggressionLevel, boolean caveBedRespawn, BlockPos caveBedFoot) {}

    /**
     * Iterates a copy of the keys because removeCaveBed removes entries from caveAmbushBeds.
     */
    private void clearCaveAmbushState() {
        for (UUID botId : new ArrayList<>(caveAmbushBeds.keySet())) {
            removeCaveBed(botId);
        }
        caveAmbushBotTargets.clear();
    }

    /**
     * Creates the group on first use with BotGroup's name constructor.
     */
    public BotGroup getOrCreateGroup(String name) {
        return botGroups.computeIfAbsent(name, BotGroup::new);
    }

    public BotGroup getGroup(String name) {
        return botGroups.get(name);
    }

    /**
     * Returns the live map itself, so callers see and can make changes.
     */
    public Map<String, BotGroup> getAllGroups() {
        return botGroups;
    }

    /**
     * Nearest live bot in any group the caller's group marks as an enemy; null when the caller has
     * no group, the group is unknown, or it has no enemies.
     */
    public Bot getNearestEnemyBot(Bot self) {
        if (self.groupName == null) return null;

        BotGroup selfGroup = botGroups.get(self.groupName);
        if (selfGroup == null || selfGroup.getEnemyGroups().isEmpty()) return null;

        Bot nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (Terminator t : bots) {
            if (!(t instanceof Bot other)) continue;
            if (other == self || !other.isAlive() || other.groupName == null) continue;

            if (selfGroup.isEnemy(other.groupName)) {
                double dist = self.distanceTo(other.position());
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = other;
                }
            }
        }

        return nearest;
    }

    /**
     * Called after each path search; the atomics let reports come from the async path workers.
     */
    public void reportAStarCalcTime(long ms) {
        aStarTotalCalcMs.addAndGet(ms);
        aStarCalcSamples.incrementAndGet();
    }

    /**
     * Every 20 ticks while dynamic tuning is on, the average search time sets the node cap: above
     * 500 ms it drops 20%, below 125 ms it grows 10%. Example: cap 2500 with 600 ms gives 2000,
     * and with 100 ms gives 2750.
     */
    private void tickAStarDynamicAdjuster() {
        if (!aStarDynamic) return;

        long now = server.getTickCount();

        if (now - aStarLastAdjustTick < 20) return;
        aStarLastAdjustTick = now;

        int samples = aStarCalcSamples.getAndSet(0);
        long totalMs = aStarTotalCalcMs.getAndSet(0);

        // No searches in the window leaves the cap unchanged.
        if (samples == 0) return;

        long avgMs = totalMs / samples;

        if (avgMs > ASTAR_TRIGGER_MS) {
            aStarNodeCap = Math.max(ASTAR_MIN_NODES, (int)(aStarNodeCap * 0.8));
        } else if (avgMs < ASTAR_TARGET_MS / 2 && aStarNodeCap < ASTAR_MAX_NODES) {
            aStarNodeCap = Math.min(ASTAR_MAX_NODES, (int)(aStarNodeCap * 1.1));
        }
    }

    /**
     * Passed to tickScheduler.tick on every tickRespawns call; field initializers run before the
     * constructor body, so both schedulers exist before the first tick.
     */
    private final AsyncPathScheduler asyncPathScheduler = new AsyncPathScheduler();
    public AsyncPathScheduler getPathScheduler() { return asyncPathScheduler; }
    private final PathScheduler tickScheduler = new PathScheduler();
    public PathScheduler getTickScheduler() { return tickScheduler; }

}
