/*
 * Wires the server side of the mod into Fabric events: it installs the API bridge, then creates a
 * bot manager when the server starts, drives per-tick bot updates, and restores bots when players
 * join. It saves state when the server stops and forwards damage, death, respawn and block events
 * to the manager, its agent and the block tracker. The manager field stays null until
 * SERVER_STARTED, so every callback that uses it checks for null first. Diagnostic logging of the
 * world's player save files runs at start, join and disconnect.
 */
package net.bravirix.tstar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.bravirix.tstar.api.event.BotEvents;
import net.bravirix.tstar.bot.Bot;
import net.bravirix.tstar.bot.BotManagerImpl;
import net.bravirix.tstar.bot.ExplosiveProjectileManager;
import net.bravirix.tstar.bot.PlayerBlockTracker;
import net.bravirix.tstar.bridge.InternalBridgeImpl;
import net.bravirix.tstar.command.FabricBotCommands;
import net.bravirix.tstar.mansave.FabricMansaveCommands;
import net.bravirix.tstar.voice.BotVoiceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod initializer for Terminator*.
 *
 * Listens to Fabric lifecycle events to hook into the server.
 */
public class TerminatorStarMod implements ModInitializer {

    public static final String MOD_ID = "tstar";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Set in onInitialize; getInstance returns null if called before Fabric runs this initializer.
     */
    private static TerminatorStarMod instance;
    /**
     * Null until the first SERVER_STARTED; it is not cleared on stop, and the next server start
     * replaces it with a fresh manager.
     */
    private BotManagerImpl manager;

    @Override
    public void onInitialize() {
        instance = this;
        LOGGER.info("Terminator* (Fabric 26.1) is initializing...");

        // Initialize the internal bridge
        InternalBridgeImpl bridge = new InternalBridgeImpl();
        // Installed before any server exists, so the bridge is in place before the manager is
        // created.
        TerminatorStarAPI.setInternalBridge(bridge);

        // Register server tick handler
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
            // Respawn and aggression ticks need the manager, but the projectile and voice ticks
            // run on every server tick, even before a manager exists.
            if (manager != null) {
                manager.tickRespawns();
                manager.tickAggression();
            }
            ExplosiveProjectileManager.tick();

            BotVoiceService.tick();
        });

        // Server lifecycle hooks
        ServerLifecycleEvents.SERVER_STARTED.register((MinecraftServer server) -> {
            // A new manager is built on each server start and published to the API before
            // persistent bots are restored.
            manager = new BotManagerImpl(server);
            TerminatorStarAPI.setBotManager(manager);
            manager.restorePersistentBotsOnServerStart();
            LOGGER.info("BotManager initialized.");
            // Logged after the manager is assigned, so botCount reflects bots restored just above.
            logWorldState(server, "SERVER_STARTED");
        });

        ServerPlayConnectionEvents.INIT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            // INIT fires before JOIN; the JOIN_INIT and JOIN_READY logs let the two moments be
            // compared for the same player.
            logPlayerState(server, player, "JOIN_INIT");
        });

        ServerLifecycleEvents.SERVER_STOPPING.register((MinecraftServer server) -> {
            // The persistent state is flushed before reset, so it is written while the bots still
            // exist.
            BotVoiceService.clearSession();
            if (manager != null) {
                manager.flushPersistentStateNow();
                LOGGER.info("Stopping bots...");
                manager.reset();
            }
        });

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            FabricBotCommands.register(dispatcher, registryAccess);
            FabricMansaveCommands.register(dispatcher);
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            logPlayerState(server, player, "JOIN_READY");
            if (manager != null) {
                // server.execute queues the restore as a server task instead of running it
                // directly inside the join callback.
                server.execute(() -> manager.queueReconnectRestore(player));
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            logPlayerState(server, player, "DISCONNECT");
            // The voice session is cleared whenever any player disconnects, not only the last one.
            BotVoiceService.clearSession();
        });

        // Register event handlers
        registerEventHandlers();

        LOGGER.info("Terminator* initialization complete!");
    }

    private void registerEventHandlers() {
        // Returning false from ALLOW_DAMAGE cancels the damage; only bots hit by a player-sourced
        // attack are routed to the agent, which may cancel the event. Without an agent the damage
        // is allowed.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof Bot bot && source.getEntity() instanceof Player attacker) {
                BotEvents.BotDamageByPlayerEvent event =
                        new BotEvents.BotDamageByPlayerEvent(bot, attacker, amount);
                if (manager != null && manager.getAgent() != null) {
                    manager.getAgent().onPlayerDamage(event);
                }
                return !event.isCancelled();
            }
            return true;
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof Bot bot) {
                // The killer-specific event is sent before the general death event; the death
                // event is sent for every cause, player or not.
                if (source.getEntity() instanceof Player killer) {
                    if (manager != null && manager.getAgent() != null) {
                        manager.getAgent().onBotKilledByPlayer(new BotEvents.BotKilledByPlayerEvent(bot, killer));
                    }
                }
                if (manager != null && manager.getAgent() != null) {
                    manager.getAgent().onBotDeath(new BotEvents.BotDeathEvent(source, bot));
                }
            }
        });

        // Force-redistribute bots when a player respawns far away
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (manager == null) return;
            // Only bots in the respawned player's dimension are considered; dimension keys are
            // compared by reference.
            List<Bot> bots = manager.fetch().stream()
                    .filter(t -> t instanceof Bot)
                    .map(t -> (Bot) t)
                    .filter(b -> b.level().dimension() == newPlayer.level().dimension())
                    .toList();
            for (Bot bot : bots) {
                double dx = bot.getX() - newPlayer.getX();
                double dz = bot.getZ() - newPlayer.getZ();
                // Horizontal distance only; height difference is ignored.
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > 150.0) {
                    // Delay grows with distance at 10 blocks per 20 ticks, and the cast truncates.
                    // For example, 155.5 blocks gives 155.5 / 10 * 20 = 311 ticks, and 200 blocks
                    // gives 400 ticks.
                    int delayTicks = (int)(distance / 10.0 * 20.0);
                    bot.getAI().forceRedistributeWithDelay(delayTicks);
                }
            }
        });

        // Track crafting table use and the positions of blocks placed by real players
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Runs only on the server, for real players; bots are excluded so their own
            // interactions are not tracked.
            if (!world.isClientSide() && player instanceof ServerPlayer sp && !(player instanceof Bot)) {
                BlockPos clickedPos = hitResult.getBlockPos();
                Direction side = hitResult.getDirection();
                if (clickedPos != null && side != null) {
                    BlockState clickedState = world.getBlockState(clickedPos);
                    if (clickedState.is(Blocks.CRAFTING_TABLE) && manager != null) {
                        manager.getAggressiveLogic().recordCraftingTableUse(sp);
                    }
                    
                    // The neighbour on the clicked face is recorded on every such right-click,
                    // whether or not a block actually ends up placed there.
                    BlockPos placedPos = clickedPos.relative(side);
                    PlayerBlockTracker.record(placedPos);
                }
            }
            // PASS never consumes the click, so vanilla handling and other callbacks still run.
            return InteractionResult.PASS;
        });

        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // Only real players breaking blocks in a ServerLevel are reported; the pattern binding
            // supplies the ServerLevel the manager needs.
            if (!world.isClientSide() && manager != null && player instanceof ServerPlayer && !(player instanceof Bot) && world instanceof ServerLevel serverLevel) {
                manager.onPlayerBrokePossibleCaveBed(serverLevel, pos);
            }
        });
    }

    public static TerminatorStarMod getInstance() {
        return instance;
    }

    public BotManagerImpl getManager() {
        return manager;
    }

    /**
     * Logs server paths, mode and bot count, then lists each file in the player data directory
     * with its size.
     */
    private void logWorldState(MinecraftServer server, String stage) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path playerDataDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        LOGGER.info(
                "[{}] serverDirectory={}, worldRoot={}, playerDataDir={}, singleplayer={}, botCount={}",
                stage,
                server.getServerDirectory(),
                root,
                playerDataDir,
                server.isSingleplayer(),
                manager == null ? 0 : manager.fetch().size()
        );

        // A brand-new world may have no player data directory yet; listing it would throw, so this
        // case returns early.
        if (!Files.isDirectory(playerDataDir)) {
            LOGGER.info("[{}] playerDataDir does not exist yet", stage);
            return;
        }

        // try-with-resources closes the directory stream. Sorting gives a stable order across
        // runs, and a failed size read for one file is logged without stopping the listing.
        try (Stream<Path> files = Files.list(playerDataDir)) {
            files.sorted().forEach(path -> {
                try {
                    LOGGER.info("[{}] player save {} ({} bytes)", stage, playerDataDir.relativize(path), Files.size(path));
                } catch (IOException e) {
                    LOGGER.info("[{}] player save {} (size unavailable: {})", stage, playerDataDir.relativize(path), e.getClass().getSimpleName());
                }
            });
        } catch (IOException e) {
            LOGGER.warn("[{}] Failed to inspect player data directory {}", stage, playerDataDir, e);
        }
    }

    /**
     * Logs a player's position, health, food, game mode, and whether their save and backup files
     * exist.
     */
    private void logPlayerState(MinecraftServer server, ServerPlayer player, String stage) {
        // Handlers may pass null; this logs which of the two was missing instead of failing.
        if (server == null || player == null) {
            LOGGER.info("[{}] player state unavailable (server={}, player={})", stage, server != null, player != null);
            return;
        }

        Path playerDataDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        // Player saves are named by UUID, with .dat for the active file and .dat_old for the
        // backup.
        Path playerFile = playerDataDir.resolve(player.getUUID() + ".dat");
        Path playerOldFile = playerDataDir.resolve(player.getUUID() + ".dat_old");

        LOGGER.info(
                "[{}] player name='{}' uuid={} dim={} pos=({}, {}, {}) health={} food={} gamemode={} fileExists={} oldFileExists={}",
                stage,
                player.getGameProfile().name(),
                player.getUUID(),
                player.level().dimension().identifier(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getHealth(),
                player.getFoodData().getFoodLevel(),
                player.gameMode.getGameModeForPlayer(),
                Files.exists(playerFile),
                Files.exists(playerOldFile)
        );

        // The file can disappear between the exists check and the size read, so the IOException is
        // caught and logged rather than propagated.
        if (Files.exists(playerFile)) {
            try {
                LOGGER.info("[{}] active player file {}", stage, Files.size(playerFile));
            } catch (IOException e) {
                LOGGER.info("[{}] active player file size unavailable: {}", stage, e.getClass().getSimpleName());
            }
        }

        if (Files.exists(playerOldFile)) {
            try {
                LOGGER.info("[{}] backup player file {}", stage, Files.size(playerOldFile));
            } catch (IOException e) {
                LOGGER.info("[{}] backup player file size unavailable: {}", stage, e.getClass().getSimpleName());
            }
        }
    }
}
