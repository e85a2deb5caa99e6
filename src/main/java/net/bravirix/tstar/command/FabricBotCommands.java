/*
 * Builds the /bot command tree with Brigadier and sends each subcommand to a static handler. Each
 * handler reads its arguments, gets the shared bot manager from TerminatorStarAPI, and applies a
 * change, answers a query or spawns bots. One requirement on the root literal guards every
 * subcommand, so no handler repeats a permission check. Most handlers work on the concrete
 * BotManagerImpl, either after an instanceof test or through a direct cast; a few use only the
 * BotManager and Terminator interfaces. Replies go through the source's success or failure
 * messages, and handlers mostly return 1 after applying their change and 0 on the failure paths
 * they handle.
 */
package net.bravirix.tstar.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.BotManager;
import net.bravirix.tstar.api.Terminator;
import net.bravirix.tstar.api.TerminatorStarAPI;
import net.bravirix.tstar.api.agent.legacyagent.LegacyAgent;
import net.bravirix.tstar.bot.Bot;
import net.bravirix.tstar.bot.BotAggressive;
import net.bravirix.tstar.bot.BotAstar;
import net.bravirix.tstar.bot.BotDifficulty;
import net.bravirix.tstar.bot.BotGroup;
import net.bravirix.tstar.bot.BotManagerImpl;
import net.bravirix.tstar.bot.BotRole;
import net.bravirix.tstar.bot.GearPersistenceMode;
import net.bravirix.tstar.voice.BotVoiceService;
import net.bravirix.tstar.voice.VoiceSourceMode;

public class FabricBotCommands {
   /**
    * Tier words offered for /bot armor, matching the lowercase cases in setArmor's switch.
    * Suggestions do not limit what can be typed, so any other word still reaches setArmor and
    * falls into its default branch.
    */
   private static final List<String> ARMOR_TIERS = Arrays.asList("leather", "chainmail", "iron", "gold", "diamond", "netherite");
   /**
    * Built once and shared by the armor tier argument. SharedSuggestionProvider.suggest keeps only
    * the entries that match the text typed so far, so typing "d" offers just "diamond".
    */
   private static final SuggestionProvider<CommandSourceStack> ARMOR_SUGGESTIONS = (ctx, builder) -> SharedSuggestionProvider.suggest(ARMOR_TIERS, builder);

   /**
    * Registers the whole tree in one dispatcher.register call. registryAccess is used only by the
    * give subcommand's ItemArgument, so item ids resolve against the registries held by that build
    * context.
    */
   public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess) {
      // Brigadier merges sibling nodes that share a name, so the second create literal further
      // down does not add a separate command. Its name, amount and difficulty nodes fold into the
      // first ones, and the amount node keeps its 1..100 bound. The difficulty node gains a skin
      // argument next to phase, and the second branch's executes replaces the difficulty node's
      // command with an identical createBot call. The spawn literal is a different name, so its
      // amount keeps the 1..25 bound.
      dispatcher.register(Commands.literal("bot")
         .requires(source -> {
            // Sources without an entity, such as the server console or a command block, pass
            // without any further check.
            if (source.getEntity() == null) {
               return true;
            }
            // The level and the server taken from it are null-checked, so the later tests that
            // need a server are skipped instead of throwing.
            ServerLevel level = source.getLevel();
            MinecraftServer server = level != null ? level.getServer() : null;
            // On an integrated server, the player who owns the singleplayer world passes whatever
            // permission level the source carries.
            if (server != null && server.isSingleplayer() && source.getEntity() instanceof ServerPlayer owner
                  && server.isSingleplayerOwner(new NameAndId(owner.getGameProfile()))) {
               return true;
            }
            // Any source that holds the gamemaster command permission passes, whether or not it is
            // a player.
            if (source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
               return true;
            }
            // A player who lacks that permission on the source still passes when the server's
            // player list records them as an operator, looked up by game profile name and id.
            if (server != null && source.getEntity() instanceof ServerPlayer player) {
               return server.getPlayerList().isOp(new NameAndId(player.getGameProfile()));
            }
            // Non-player entities without the permission, and players when no server can be
            // reached, are refused. Because the requirement sits on the root, the whole /bot tree
            // is hidden from them.
            return false;
         })
         .then(Commands.literal("create")
            .then(Commands.argument("name", StringArgumentType.string())
               .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), 1, null, "difficulty.easy", 1, 0))
               .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
                  .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), null, "difficulty.easy", 1, 0))
                  .then(Commands.argument("difficulty", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"difficulty.easy", "difficulty.medium", "difficulty.hard", "difficulty.terminator"}, b))
                     .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), null, StringArgumentType.getString(ctx, "difficulty"), 1, 0))
                     .then(Commands.argument("phase", IntegerArgumentType.integer(1, 10))
                        .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), null, StringArgumentType.getString(ctx, "difficulty"), IntegerArgumentType.getInteger(ctx, "phase"), 0))
                        // aggression level (0..10)
                        .then(Commands.argument("aggression", IntegerArgumentType.integer(0, 10))
                           .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), null, StringArgumentType.getString(ctx, "difficulty"), IntegerArgumentType.getInteger(ctx, "phase"), IntegerArgumentType.getInteger(ctx, "aggression")))))))))
         .then(Commands.literal("remove")
            .executes(ctx -> removeAllBots(ctx))
            .then(Commands.argument("name", StringArgumentType.string())
               .executes(ctx -> removeBot(ctx, StringArgumentType.getString(ctx, "name")))))
         .then(Commands.literal("list").executes(ctx -> listBots(ctx)))
         .then(Commands.literal("give")
            .then(Commands.argument("item", ItemArgument.item(registryAccess)).executes(ctx -> giveItem(ctx))))
         .then(Commands.literal("armor")
            .then(Commands.argument("tier", StringArgumentType.word())
               .suggests(ARMOR_SUGGESTIONS)
               .executes(ctx -> setArmor(ctx, StringArgumentType.getString(ctx, "tier")))))
         .then(Commands.literal("target")
            .then(Commands.argument("player", EntityArgument.player()).executes(ctx -> targetPlayer(ctx))))
         .then(Commands.literal("cleartarget").executes(ctx -> clearTarget(ctx)))
         .then(Commands.literal("settings")
            .then(Commands.literal("pathmode")
               .then(Commands.argument("mode", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"ASTAR", "DIJKSTRA", "DUMB"}, b))
                  .executes(ctx -> {
                     // Uppercased so input such as "astar" or "Dumb" matches the enum constant
                     // names ASTAR and DUMB.
                     String modeStr = StringArgumentType.getString(ctx, "mode").toUpperCase();
                     try {
                        // valueOf throws IllegalArgumentException for any name outside the enum,
                        // for example "BFS". The catch takes any Exception, so a failure in the
                        // cast or setter on the next line ends in the same failure reply.
                        BotAstar.PathMode mode = BotAstar.PathMode.valueOf(modeStr);
                        ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setPathMode(mode);
                        // The true flag lets the confirmation also be broadcast to other operators
                        // instead of only reaching the sender. The setting replies below use the
                        // same flag.
                        ctx.getSource().sendSuccess(() -> Component.literal("Path mode set to " + modeStr), true);
                        return 1;
                     } catch (Exception e) {
                        // On an unknown name the setter is never reached, and 0 tells Brigadier
                        // the command did nothing.
                        ctx.getSource().sendFailure(Component.literal("Invalid path mode. Use: ASTAR, DIJKSTRA, DUMB"));
                        return 0;
                     }
                  })))
            .then(Commands.literal("greediness")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(1.0, 10.0)).executes(ctx -> {
                  // The parser already limits the value to 1.0..10.0, so input such as 0.5 is
                  // rejected before this body runs and needs no check here.
                  double val = DoubleArgumentType.getDouble(ctx, "value");
                  ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setAStarGreediness(val);
                  ctx.getSource().sendSuccess(() -> Component.literal("A* Greediness set to " + val), true);
                  return 1;
               })))
            .then(Commands.literal("mobtarget")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setMobTarget(ctx, StringArgumentType.getString(ctx, "enabled")))))
            .then(Commands.literal("respawn")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setRespawn(ctx, StringArgumentType.getString(ctx, "enabled")))))
            .then(Commands.literal("persistentbots")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setPersistentBots(ctx, StringArgumentType.getString(ctx, "enabled")))))
            .then(Commands.literal("clearpersistent")
               .executes(FabricBotCommands::clearPersistentBots))
            .then(Commands.literal("debugastar")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> {
                     // Boolean.parseBoolean gives true only for "true" in any letter case.
                     // "false", "yes", "1" or a typo all give false, so a mistyped value turns the
                     // debug output off rather than failing.
                     boolean val = Boolean.parseBoolean(StringArgumentType.getString(ctx, "enabled"));
                     ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setDebugAStar(val);
                     ctx.getSource().sendSuccess(() -> Component.literal("A* Debug set to " + val), true);
                     return 1;
                  })))
            .then(Commands.literal("smoothness")
               .then(Commands.argument("ms", IntegerArgumentType.integer(0, 500)).executes(ctx -> {
                  // The 0..500 range is enforced by the integer argument, so the manager only
                  // receives values in that range from this subcommand.
                  int ms = IntegerArgumentType.getInteger(ctx, "ms");
                  ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setAimSmoothness(ms);
                  ctx.getSource().sendSuccess(() -> Component.literal("Smooth aim set to " + ms + "ms"), true);
                  return 1;
               })))
            .then(Commands.literal("allowtowering")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> {
                     // Same parse as the other true/false settings: any word other than "true", in
                     // any case, turns towering off.
                     boolean val = Boolean.parseBoolean(StringArgumentType.getString(ctx, "enabled"));
                     ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setAllowTowering(val);
                     ctx.getSource().sendSuccess(() -> Component.literal("Allow towering set to " + val), true);
                     return 1;
                  })))
            .then(Commands.literal("spawnmode")
               .then(Commands.argument("mode", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"NORMAL", "MANHUNT"}, b))
                  .executes(ctx -> {
                     // Uppercased so "manhunt" reaches the MANHUNT constant.
                     String modeStr = StringArgumentType.getString(ctx, "mode").toUpperCase();
                     try {
                        BotManagerImpl.SpawnMode mode = BotManagerImpl.SpawnMode.valueOf(modeStr);
                        ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setSpawnMode(mode);
                        ctx.getSource().sendSuccess(() -> Component.literal("Spawn mode set to " + modeStr), true);
                        return 1;
                     } catch (Exception e) {
                        // The reply echoes the uppercased text, so typing "hunt" reports "Invalid
                        // spawn mode: HUNT".
                        ctx.getSource().sendFailure(Component.literal("Invalid spawn mode: " + modeStr));
                        return 0;
                     }
                  })))
            .then(Commands.literal("astar")
               .then(Commands.literal("nodes")
                  .then(Commands.argument("amount", IntegerArgumentType.integer(50, 25000)).executes(ctx -> {
                     // Accepted caps run from 50 to 25000 nodes; the argument parser rejects
                     // values outside that range before this body runs.
                     int cap = IntegerArgumentType.getInteger(ctx, "amount");
                     ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setAStarNodeCap(cap);
                     ctx.getSource().sendSuccess(() -> Component.literal("A* node cap set to " + cap), true);
                     return 1;
                  })))
               .then(Commands.literal("dynamic")
                  .then(Commands.argument("enabled", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                     .executes(ctx -> {
                        // Any word other than "true" turns dynamic mode off.
                        boolean val = Boolean.parseBoolean(StringArgumentType.getString(ctx, "enabled"));
                        ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setAStarDynamic(val);
                        ctx.getSource().sendSuccess(() -> Component.literal("A* dynamic mode: " + val), true);
                        return 1;
                     })))
               .then(Commands.literal("fallback")
                  .then(Commands.argument("enabled", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                     .executes(ctx -> {
                        // Any word other than "true" turns the fallback off.
                        boolean val = Boolean.parseBoolean(StringArgumentType.getString(ctx, "enabled"));
                        ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setAStarFallbackDumb(val);
                        ctx.getSource().sendSuccess(() -> Component.literal("A* fallback to Dumb*: " + val), true);
                        return 1;
                     })))
               .then(Commands.literal("async")
                  .then(Commands.argument("enabled", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                     .executes(ctx -> {
                        // Any word other than "true" turns async threading off.
                        boolean val = Boolean.parseBoolean(StringArgumentType.getString(ctx, "enabled"));
                        ((BotManagerImpl)TerminatorStarAPI.getBotManager()).setAStarAsync(val);
                        ctx.getSource().sendSuccess(() -> Component.literal("A* async threading: " + val), true);
                        return 1;
                     })))
            )
         )
         .then(Commands.literal("group")
            .then(Commands.literal("role")
               .then(Commands.argument("groupName", StringArgumentType.word())
                  .then(Commands.argument("role", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"HUNTER", "ESCAPE"}, b))
                     .executes(ctx -> {
                        // Group names are single words, because StringArgumentType.word() stops at
                        // whitespace and takes no quotes.
                        String gName = StringArgumentType.getString(ctx, "groupName");
                        // The role text is uppercased before the lookup, so "hunter" becomes
                        // HUNTER.
                        String roleStr = StringArgumentType.getString(ctx, "role").toUpperCase();
                        BotManagerImpl mgr = (BotManagerImpl)TerminatorStarAPI.getBotManager();
                        // The group is fetched or created before the role is checked, so an
                        // invalid role such as "GUARD" still leaves the named group in place.
                        BotGroup group = mgr.getOrCreateGroup(gName);
                        try {
                           // BotRole.valueOf throws IllegalArgumentException for names outside the
                           // enum, and that is the only exception caught here.
                           group.setRole(BotRole.valueOf(roleStr));
                        } catch (IllegalArgumentException e) {
                           ctx.getSource().sendFailure(Component.literal("Invalid role: " + roleStr + ". Use HUNTER or ESCAPE."));
                           return 0;
                        }
                        ctx.getSource().sendSuccess(() -> Component.literal("Group '" + gName + "' role set to: " + roleStr), true);
                        return 1;
                     }))))
            .then(Commands.literal("delete")
               .then(Commands.argument("groupName", StringArgumentType.word())
                  .executes(ctx -> {
                     String gName = StringArgumentType.getString(ctx, "groupName");
                     BotManagerImpl mgr = (BotManagerImpl)TerminatorStarAPI.getBotManager();
                     // No result from the manager is checked, so the reply reports a deletion for
                     // any name, whether or not a group existed.
                     mgr.deleteBotGroupPermanently(gName);
                     ctx.getSource().sendSuccess(() -> Component.literal("Group '" + gName + "' deleted permanently."), true);
                     return 1;
                  })))
            .then(Commands.literal("phaseprogression")
               .then(Commands.argument("groupName", StringArgumentType.word())
                  .then(Commands.argument("enabled", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                     .executes(FabricBotCommands::setGroupPhaseProgression))))
            .then(Commands.literal("spawnpoint")
               .then(Commands.literal("set")
                  .then(Commands.argument("groupName", StringArgumentType.word())
                     .executes(FabricBotCommands::setGroupSpawnpointHere)
                     .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                           .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                              .executes(FabricBotCommands::setGroupSpawnpointCoords))))))
               .then(Commands.literal("clear")
                  .then(Commands.argument("groupName", StringArgumentType.word())
                     .executes(FabricBotCommands::clearGroupSpawnpoint))))
            .then(Commands.literal("enemy")
               .then(Commands.literal("add")
                  .then(Commands.argument("groupName", StringArgumentType.word())
                     .then(Commands.argument("enemyGroup", StringArgumentType.word())
                        .executes(ctx -> {
                           String gName = StringArgumentType.getString(ctx, "groupName");
                           String eName = StringArgumentType.getString(ctx, "enemyGroup");
                           BotManagerImpl mgr = (BotManagerImpl)TerminatorStarAPI.getBotManager();
                           
                           // Enmity is stored on both groups, and either group is created first if
                           // it does not exist yet. Adding "red" against "blue" makes red list
                           // blue and blue list red.
                           mgr.getOrCreateGroup(gName).addEnemy(eName);
                           mgr.getOrCreateGroup(eName).addEnemy(gName);
                           
                           ctx.getSource().sendSuccess(() -> Component.literal("'" + gName + "' and '" + eName + "' are now enemies."), true);
                           return 1;
                        }))))
               .then(Commands.literal("remove")
                  .then(Commands.argument("groupName", StringArgumentType.word())
                     .then(Commands.argument("enemyGroup", StringArgumentType.word())
                        .executes(ctx -> {
                           String gName = StringArgumentType.getString(ctx, "groupName");
                           String eName = StringArgumentType.getString(ctx, "enemyGroup");
                           BotManagerImpl mgr = (BotManagerImpl)TerminatorStarAPI.getBotManager();
                           
                           // Removal mirrors the add and clears both directions. Because
                           // getOrCreateGroup is used, a name that had no group before gets one
                           // created here.
                           mgr.getOrCreateGroup(gName).removeEnemy(eName);
                           mgr.getOrCreateGroup(eName).removeEnemy(gName);
                           
                           ctx.getSource().sendSuccess(() -> Component.literal("'" + gName + "' and '" + eName + "' are no longer enemies."), true);
                           return 1;
                        }))))))
         .then(Commands.literal("gamerule")
            .then(Commands.literal("min_sec_range_nether_entering")
               .then(Commands.argument("value", IntegerArgumentType.integer(0))
                  .executes(ctx -> setGamerule(ctx, "min_sec_range_nether_entering", IntegerArgumentType.getInteger(ctx, "value")))))
            .then(Commands.literal("max_sec_range_nether_entering")
               .then(Commands.argument("value", IntegerArgumentType.integer(0))
                  .executes(ctx -> setGamerule(ctx, "max_sec_range_nether_entering", IntegerArgumentType.getInteger(ctx, "value"))))))
         .then(Commands.literal("tp")
            .then(Commands.argument("botName", StringArgumentType.string())
               .suggests((ctx, b) -> SharedSuggestionProvider.suggest(TerminatorStarAPI.getBotManager().fetchNames(), b))
               .then(Commands.argument("player", EntityArgument.player())
                  .executes(ctx -> teleportBot(ctx, StringArgumentType.getString(ctx, "botName"), EntityArgument.getPlayer(ctx, "player"))))))
         .then(Commands.literal("tpall")
            .executes(ctx -> {
               // A source that is not a player makes getPlayerOrException throw
               // CommandSyntaxException, which Brigadier turns into the command's error reply.
               ServerPlayer player = ctx.getSource().getPlayerOrException();
               BotManager manager = TerminatorStarAPI.getBotManager();
               int count = 0;
               // Only entries that are Bot instances can be teleported. Other Terminator
               // implementations are skipped and left out of the count.
               for (Terminator t : manager.fetch()) {
                  if (t instanceof Bot) {
                     Bot bot = (Bot)t;
                     // Each bot is moved to the player's level, position and rotation. The empty
                     // relative-movement set makes all coordinates absolute.
                     bot.teleportTo(player.level(), player.getX(), player.getY(), player.getZ(), Set.of(), player.getYRot(), player.getXRot(), false);
                     count++;
                  }
               }
               // Copied into an effectively final local because the message supplier lambda cannot
               // capture the loop counter.
               int finalCount = count;
               // §a is the Minecraft formatting code for green text.
               ctx.getSource().sendSuccess(() -> Component.literal("§aTeleported " + finalCount + " bots to you."), true);
               // 1 is returned even when no bot was moved; the count in the reply tells the
               // sender.
               return 1;
            }))
         // ==========================================
         // GAMEPLAY SETTINGS COMMANDS
         // ==========================================
         .then(Commands.literal("gameplay")
            .then(Commands.literal("voicemincrop")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(1.0, 4.0))
                  .executes(ctx -> setGameplay(ctx, "voiceMinCropSeconds", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("voicemaxcrop")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(1.0, 4.0))
                  .executes(ctx -> setGameplay(ctx, "voiceMaxCropSeconds", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("voicevolume")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 2.0))
                  .executes(ctx -> setGameplay(ctx, "voiceVolume", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("voicereversed")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "voiceUseReversed", ctx))))
            .then(Commands.literal("voicemindelay")
               .then(Commands.argument("value", IntegerArgumentType.integer(0, 120))
                  .executes(ctx -> setGameplay(ctx, "voiceMinDelaySeconds", IntegerArgumentType.getInteger(ctx, "value")))))
            .then(Commands.literal("voicemaxdelay")
               .then(Commands.argument("value", IntegerArgumentType.integer(1, 300))
                  .executes(ctx -> setGameplay(ctx, "voiceMaxDelaySeconds", IntegerArgumentType.getInteger(ctx, "value")))))
            .then(Commands.literal("voicepersona")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "voicePersona", ctx))))
            .then(Commands.literal("voicesource")
               .then(Commands.argument("mode", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"in_game_recording", "local_recording", "upload"}, b))
                  .executes(FabricBotCommands::setVoiceSourceMode)))
            .then(Commands.literal("voicefxreverse")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "voiceFxReverse", ctx))))
            .then(Commands.literal("voicefxradio")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "voiceFxRadio", ctx))))
            .then(Commands.literal("voicefxreverb")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "voiceFxReverb", ctx))))
            .then(Commands.literal("voicefxlowquality")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "voiceFxLowQuality", ctx))))
            .then(Commands.literal("voicefxbassboost")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "voiceFxBassBoost", ctx))))
            .then(Commands.literal("voicemicid")
               .then(Commands.argument("value", StringArgumentType.string())
                  .executes(ctx -> setGameplayString(ctx, "voiceMicId"))))
            .then(Commands.literal("voicemicname")
               .then(Commands.argument("value", StringArgumentType.string())
                  .executes(ctx -> setGameplayString(ctx, "voiceMicName"))))
            .then(Commands.literal("voiceuploadfile")
               .then(Commands.argument("value", StringArgumentType.greedyString())
                  .executes(ctx -> setGameplayString(ctx, "voiceUploadFile"))))
            .then(Commands.literal("voiceuploadcropstart")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 3600.0))
                  .executes(ctx -> setGameplay(ctx, "voiceUploadCropStart", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("voiceuploadcropend")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 3600.0))
                  .executes(ctx -> setGameplay(ctx, "voiceUploadCropEnd", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("voicesync")
               .executes(FabricBotCommands::syncVoiceClipsNow))
            .then(Commands.literal("phasemultiplier")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.1, 5.0))
                  .executes(ctx -> setGameplay(ctx, "phaseMultiplier", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("allowtrident")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "allowTrident", ctx))))
            .then(Commands.literal("allowcrossbow")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "allowCrossbow", ctx))))
            .then(Commands.literal("allowhorse")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "allowHorseRiding", ctx))))
            .then(Commands.literal("allowboat")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "allowBoatRiding", ctx))))
            .then(Commands.literal("bothealth")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(1.0, 500.0))
                  .executes(ctx -> setGameplay(ctx, "botHealth", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("botinvincible")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "botInvincible", ctx))))
            .then(Commands.literal("allowredistribution")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "allowRedistribution", ctx))))
            .then(Commands.literal("redistdistance")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(20.0, 500.0))
                  .executes(ctx -> setGameplay(ctx, "redistDistance", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("projaccuracy")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 2.0))
                  .executes(ctx -> setGameplay(ctx, "projAccuracy", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("allowpearl")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "allowPearl", ctx))))
            .then(Commands.literal("botuseelytra")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "botUseElytra", ctx))))
            .then(Commands.literal("pearlcooldownmult")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.1, 5.0))
                  .executes(ctx -> setGameplay(ctx, "pearlCooldownMult", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("pearldimension")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 2.0))
                  .executes(ctx -> setGameplay(ctx, "pearlDimension", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("targetpriority")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(-5.0, 5.0))
                  .executes(ctx -> setGameplay(ctx, "targetPriority", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("targetmode")
               .then(Commands.argument("mode", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"closest", "equal", "farthest", "farest"}, b))
                  .executes(FabricBotCommands::setTargetMode)))
            .then(Commands.literal("humanize")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                  .executes(ctx -> setGameplay(ctx, "humanize", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("meleemisschance")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                  .executes(ctx -> setGameplay(ctx, "meleeMissChance", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("meleedelayjitter")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 12.0))
                  .executes(ctx -> setGameplay(ctx, "meleeDelayJitter", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("meleereachvariance")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.5))
                  .executes(ctx -> setGameplay(ctx, "meleeRangeJitter", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("meleeaimoffset")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 1.5))
                  .executes(ctx -> setGameplay(ctx, "meleeAimOffset", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("meleespamvariance")
               .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0, 12.0))
                  .executes(ctx -> setGameplay(ctx, "meleeSpamProtectionVariance", DoubleArgumentType.getDouble(ctx, "value")))))
            .then(Commands.literal("autoeat")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "autoEat", ctx))))
            .then(Commands.literal("autogapple")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "autoGoldenApple", ctx))))
            .then(Commands.literal("firewaterescape")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "fireWaterEscape", ctx))))
            .then(Commands.literal("dropinventory")
               .then(Commands.argument("enabled", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"true", "false"}, b))
                  .executes(ctx -> setGameplay(ctx, "dropInventoryOnDeath", ctx))))
            .then(Commands.literal("gearpersistence")
               .then(Commands.argument("mode", StringArgumentType.word())
                  .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"keep_on_respawn_no_drop", "keep_and_drop", "drop_and_lose"}, b))
                  .executes(ctx -> setGearPersistence(ctx, StringArgumentType.getString(ctx, "mode")))))
         )
         // PER-BOT SPAWNPOINT COMMAND
         .then(Commands.literal("setspawnpoint")
            .then(Commands.argument("x", DoubleArgumentType.doubleArg())
               .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                  .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                     .then(Commands.argument("botName", StringArgumentType.word())
                        .executes(ctx -> {
                           double x = DoubleArgumentType.getDouble(ctx, "x");
                           double y = DoubleArgumentType.getDouble(ctx, "y");
                           double z = DoubleArgumentType.getDouble(ctx, "z");
                           String botName = StringArgumentType.getString(ctx, "botName");
                           
                           BotManager manager = TerminatorStarAPI.getBotManager();
                           // Only the concrete manager stores custom spawnpoints. With another
                           // implementation nothing is stored and no reply is sent, yet 1 is still
                           // returned.
                           if (manager instanceof BotManagerImpl) {
                              BotManagerImpl impl = (BotManagerImpl)manager;
                              // The bot id is derived from the name the way offline-mode player
                              // UUIDs are: a name-based (MD5, version 3) UUID of "OfflinePlayer:"
                              // plus the name. The spawnpoint is therefore keyed by name and can
                              // be set before a bot with that name exists. Names that differ only
                              // in case produce different ids.
                              UUID botId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + botName).getBytes(StandardCharsets.UTF_8));
                              impl.setCustomSpawnpoint(botId, new Vec3(x, y, z));
                              ctx.getSource().sendSuccess(() -> Component.literal("Set spawnpoint for " + botName + " to " + x + " " + y + " " + z), true);
                           }
                           return 1;
                        }))))))
         .then(Commands.literal("spawn")
            .then(Commands.argument("name", StringArgumentType.string())
               .then(Commands.argument("amount", IntegerArgumentType.integer(1, 25))
                  .then(Commands.argument("difficulty", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"difficulty.easy", "difficulty.medium", "difficulty.hard", "difficulty.terminator"}, b))
                     .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                           .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                              .executes(ctx -> spawnXYZBot(ctx, null))
                              .then(Commands.argument("phase", IntegerArgumentType.integer(1, 10))
                                 .executes(ctx -> spawnXYZBot(ctx, null))
                                 .then(Commands.argument("aggression", IntegerArgumentType.integer(0, 10))
                                    .executes(ctx -> spawnXYZBot(ctx, null)))))))))))
         .then(Commands.literal("create")
            .then(Commands.argument("name", StringArgumentType.string())
               .then(Commands.argument("amount", IntegerArgumentType.integer(1, 25))
                  .then(Commands.argument("difficulty", StringArgumentType.word())
                     .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"difficulty.easy", "difficulty.medium", "difficulty.hard", "difficulty.terminator"}, b))
                     .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), null, StringArgumentType.getString(ctx, "difficulty"), 1, 0))
                     .then(Commands.argument("skin", StringArgumentType.string())
                        .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), StringArgumentType.getString(ctx, "skin"), StringArgumentType.getString(ctx, "difficulty"), 1, 0))
                        .then(Commands.argument("phase", IntegerArgumentType.integer(1, 10))
                           .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), StringArgumentType.getString(ctx, "skin"), StringArgumentType.getString(ctx, "difficulty"), IntegerArgumentType.getInteger(ctx, "phase"), 0))
                           .then(Commands.argument("aggression", IntegerArgumentType.integer(0, 10))
                              .executes(ctx -> createBot(ctx, StringArgumentType.getString(ctx, "name"), IntegerArgumentType.getInteger(ctx, "amount"), StringArgumentType.getString(ctx, "skin"), StringArgumentType.getString(ctx, "difficulty"), IntegerArgumentType.getInteger(ctx, "phase"), IntegerArgumentType.getInteger(ctx, "aggression"))))))))))
         .then(Commands.literal("execute")
            .then(Commands.argument("capacity", StringArgumentType.word())
               .suggests((ctx, b) -> SharedSuggestionProvider.suggest(new String[]{"tnt-craft", "bow-burst"}, b))
               .executes(ctx -> executeCapacity(ctx, StringArgumentType.getString(ctx, "capacity")))))
         .then(Commands.literal("deleteall")
            .executes(ctx -> deleteAllBotsNoConfirm(ctx))
            .then(Commands.literal("confirm")
               .executes(ctx -> deleteAllBots(ctx)))));
   }

   /**
    * Handles all three executable depths of /bot spawn: x y z alone, then with phase, then with
    * aggression. It reads the shared arguments from the context itself instead of taking them as
    * parameters. The skin parameter only decides the skin name; with null, the bot name doubles as
    * the skin.
    */
   private static int spawnXYZBot(CommandContext<CommandSourceStack> ctx, String skin) {
      String name = StringArgumentType.getString(ctx, "name");
      int amount = IntegerArgumentType.getInteger(ctx, "amount");
      String diffStr = StringArgumentType.getString(ctx, "difficulty");
      double x = DoubleArgumentType.getDouble(ctx, "x");
      double y = DoubleArgumentType.getDouble(ctx, "y");
      double z = DoubleArgumentType.getDouble(ctx, "z");
      Vec3 pos = new Vec3(x, y, z);
      int phase = 1;
      // Brigadier's getArgument throws IllegalArgumentException when the named argument was not
      // parsed, as on the shorter spawn forms. The defaults, phase 1 and aggression 0, then stand.
      try {
         phase = IntegerArgumentType.getInteger(ctx, "phase");
      } catch (IllegalArgumentException ignored) {}
      int aggressionLevel = 0;
      try {
         aggressionLevel = IntegerArgumentType.getInteger(ctx, "aggression");
      } catch (IllegalArgumentException ignored) {}
      // Without a manager from the API no bots can be spawned, so 0 is returned and no message
      // reaches the sender.
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager == null) {
         return 0;
      }
      String skinName = skin != null ? skin : name;
      BotDifficulty difficulty;
      try {
         // Accepts the suggested form or a bare name: "difficulty.hard" loses its prefix and
         // becomes "HARD", while "terminator" becomes "TERMINATOR". Anything that does not name a
         // BotDifficulty constant makes valueOf throw and ends the command with the failure below.
         String enumName = diffStr.replace("difficulty.", "").toUpperCase();
         difficulty = BotDifficulty.valueOf(enumName);
      } catch (IllegalArgumentException e) {
         ctx.getSource().sendFailure(Component.literal("Invalid difficulty. Use difficulty.easy, difficulty.hard, etc."));
         return 0;
      }
      // This reply is sent before the spawn attempt, so when spawning fails the sender sees it
      // followed by the failure message from spawnBotsWithDebug.
      ctx.getSource().sendSuccess(() -> Component.literal("Spawning " + amount + " bot(s) on " + difficulty.name() + " at " + x + " " + y + " " + z + "..."), true);
	  // true marks the call as coming from typed coordinates; spawnBotsWithDebug uses that flag
	  // only in its failure log line.
	  return spawnBotsWithDebug(ctx, manager, name, skinName, amount, pos, difficulty, phase, aggressionLevel, true);
   }

   /**
    * Shared by every executable form of /bot create. Each form passes its parsed arguments with
    * defaults filled in: the shortest form gives amount 1, difficulty.easy, phase 1 and aggression
    * 0. Bots appear at the executing source's position instead of at typed coordinates.
    */
   private static int createBot(CommandContext<CommandSourceStack> ctx, String name, int amount, String skin, String diffStr, int phase, int aggressionLevel) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager == null) {
         return 0;
      }
      // The source position is used as it stands, so running the command through /execute
      // positioned moves where the bots appear.
      Vec3 pos = ctx.getSource().getPosition();
      String skinName = skin != null ? skin : name;
      BotDifficulty difficulty;
      try {
         // Same prefix stripping and lookup as in spawnXYZBot: "difficulty.medium" becomes MEDIUM.
         String enumName = diffStr.replace("difficulty.", "").toUpperCase();
         difficulty = BotDifficulty.valueOf(enumName);
      } catch (IllegalArgumentException e) {
         ctx.getSource().sendFailure(Component.literal("Invalid difficulty. Use difficulty.easy, difficulty.hard, etc."));
         return 0;
      }
      ctx.getSource().sendSuccess(() -> Component.literal("Spawning " + amount + " bot(s) on " + difficulty.name() + "..."), true);
	  // false records that the position came from the source rather than from typed coordinates;
	  // the flag appears only in the failure log.
	  return spawnBotsWithDebug(ctx, manager, name, skinName, amount, pos, difficulty, phase, aggressionLevel, false);
   }

	/**
	 * Runs the actual spawn and turns any failure into a logged error plus a short reply, so a
	 * crash inside bot creation does not escape the command. Both create and spawn end here, so
	 * both share this failure handling.
	 */
	private static int spawnBotsWithDebug(CommandContext<CommandSourceStack> ctx, BotManager manager, String name, String skinName,
										   int amount, Vec3 pos, BotDifficulty difficulty, int phase, int aggressionLevel, boolean explicitCoordinates) {
		try {
			// With the concrete manager, difficulty, phase and aggression are passed on. The other
			// branch calls the interface method, which takes only name, skin, amount and position,
			// so those three values do not reach another implementation.
			if (manager instanceof BotManagerImpl impl) {
				impl.createBots(ctx.getSource(), name, skinName, amount, null, pos, difficulty, phase, aggressionLevel);
			} else {
				manager.createBots(ctx.getSource(), name, skinName, amount, pos);
			}
			// 1 is returned once createBots returns, without checking how many bots were actually
			// created.
			return 1;
		} catch (Throwable t) {
			// The twelve placeholders are filled in order by the twelve values that follow, and
			// the throwable is passed after them. The [BOT_CREATE_FAIL] tag matches the hint given
			// to the sender below, so the log line can be found by searching for it.
			TerminatorStarMod.LOGGER.error(
				"[BOT_CREATE_FAIL] executor='{}' name='{}' skin='{}' amount={} difficulty={} phase={} aggression={} pos=({}, {}, {}) explicitCoords={} manager={}",
				ctx.getSource().getTextName(),
				name,
				skinName,
				amount,
				difficulty,
				phase,
				aggressionLevel,
				pos.x,
				pos.y,
				pos.z,
				explicitCoordinates,
				manager.getClass().getName(),
				t
			);
			// The sender only gets a pointer to the log; the details stay in the server log.
			ctx.getSource().sendFailure(Component.literal("Bot spawn failed. See logs for [BOT_CREATE_FAIL]."));
			return 0;
		}
	}

   /**
    * Runs a named debug capacity for the calling player through the aggressive bot logic and
    * relays the result message. The suggestions offer tnt-craft and bow-burst, but any word is
    * passed on and left to debugExecuteCapacity to judge.
    */
   private static int executeCapacity(CommandContext<CommandSourceStack> ctx, String capacity) {
      ServerPlayer player;
      try {
         // The CommandSyntaxException is caught here so a non-player caller gets a plain failure
         // line instead of Brigadier's generic error.
         player = ctx.getSource().getPlayerOrException();
      } catch (CommandSyntaxException e) {
         ctx.getSource().sendFailure(Component.literal("Only players can use /bot execute."));
         return 0;
      }
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         // The returned DebugResult carries both the outcome and the text. The text is shown after
         // the capacity name, as in "[execute bow-burst] ...", on either the success or the
         // failure path.
         BotAggressive.DebugResult result = impl.getAggressiveLogic().debugExecuteCapacity(player, capacity);
         if (result.success()) {
            ctx.getSource().sendSuccess(() -> Component.literal("[execute " + capacity + "] " + result.message()), true);
            return 1;
         }
         ctx.getSource().sendFailure(Component.literal("[execute " + capacity + "] " + result.message()));
         return 0;
      }
      // Reached when the manager is missing or is not the concrete implementation.
      ctx.getSource().sendFailure(Component.literal("Bot manager is not available."));
      return 0;
   }

/**
 * Removes every bot whose name equals the given one exactly, with case mattering, so several bots
 * that share a name all go at once. The reply gives the count of removals, and 1 is returned even
 * when nothing matched.
 */
private static int removeBot(CommandContext<CommandSourceStack> ctx, String name) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      int removed = 0;

      for (Terminator bot : manager.fetch()) {
         if (bot.getBotName().equals(name)) {
            manager.remove(bot);
            removed++;
         }
      }

      int finalRemoved = removed;
      ctx.getSource().sendSuccess(() -> Component.literal("Removed " + finalRemoved + " bots."), true);
      return 1;
   }

/**
 * The count is taken before reset, so the reply reports how many bots existed when the command
 * ran.
 */
private static int removeAllBots(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      int count = manager.fetch().size();
      manager.reset();
      ctx.getSource().sendSuccess(() -> Component.literal("Removed all " + count + " bots."), true);
      return 1;
   }

/**
 * Replies with a header line giving the number of bots and then one line per bot with its name and
 * reported health. All lines go only to the sender, because the broadcast flag is false.
 */
private static int listBots(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      ctx.getSource().sendSuccess(() -> Component.literal("Active bots: " + manager.fetch().size()), false);

      for (Terminator bot : manager.fetch()) {
         ctx.getSource().sendSuccess(() -> Component.literal("- " + bot.getBotName() + " (HP: " + bot.getBotHealth() + ")"), false);
      }

      return 1;
   }

/**
 * Sets one item as the default item of every bot, whatever its implementation, using the item
 * parsed by ItemArgument.
 */
private static int giveItem(CommandContext<CommandSourceStack> ctx) {
      try {
         // A single-count stack is built once from the parsed item. createItemStack can throw
         // CommandSyntaxException, which lands in the catch below.
         ItemStack stack = ItemArgument.getItem(ctx, "item").createItemStack(1);
         BotManager manager = TerminatorStarAPI.getBotManager();

         for (Terminator t : manager.fetch()) {
            // Each bot gets its own copy, so no two bots hold the same mutable ItemStack.
            t.setDefaultItem(stack.copy());
         }

         ctx.getSource().sendSuccess(() -> Component.literal("Gave " + stack.getHoverName().getString() + " to all bots."), true);
         return 1;
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

/**
 * Equips a full armor set of the chosen tier on each Bot in the manager, matching the tier
 * case-insensitively. An unknown tier ends the command at the first Bot with a failure reply. With
 * no Bot present the switch is never reached, so the success reply is sent for any tier.
 */
private static int setArmor(CommandContext<CommandSourceStack> ctx, String tier) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager == null) {
         return 0;
      }

      for (Terminator t : manager.fetch()) {
         if (t instanceof Bot bot) {
            // The switch sits inside the loop, so the tier is matched again for each bot; entries
            // that are not Bot instances are skipped without a message.
            switch (tier.toLowerCase()) {
               case "iron":
                  equipArmor(bot, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
                  break;
               case "gold":
                  equipArmor(bot, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS);
                  break;
               case "diamond":
                  equipArmor(bot, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS);
                  break;
               case "netherite":
                  equipArmor(bot, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);
                  break;
               case "leather":
                  equipArmor(bot, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS);
                  break;
               case "chainmail":
                  equipArmor(bot, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS);
                  break;
               default:
                  ctx.getSource().sendFailure(Component.literal("Unknown tier: " + tier));
                  return 0;
            }
         }
      }

      // The reply repeats the tier as typed, so "IRON" stays uppercase in the message even though
      // it matched "iron".
      ctx.getSource().sendSuccess(() -> Component.literal("Equipped " + tier + " armor on all bots."), true);
      return 1;
   }

/**
 * Replaces all four armor slots with fresh single-item stacks and overwrites whatever each slot
 * held. Each call builds new stacks, so no two bots share a stack.
 */
private static void equipArmor(Bot bot, Item head, Item chest, Item legs, Item feet) {
      bot.setItemSlot(EquipmentSlot.HEAD, new ItemStack(head));
      bot.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
      bot.setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
      bot.setItemSlot(EquipmentSlot.FEET, new ItemStack(feet));
   }

/**
 * Points every bot at one player in three places. The concrete manager stores the forced target
 * UUID, a LegacyAgent switches to nearest-player targeting, and each bot also receives the UUID
 * directly.
 */
private static int targetPlayer(CommandContext<CommandSourceStack> ctx) {
      try {
         // player() resolves to exactly one player, so the collection holds one entry and next()
         // takes it. A selector that matches nobody throws during resolution and is caught below.
         Collection<ServerPlayer> players = EntityArgument.getPlayers(ctx, "player");
         ServerPlayer target = players.iterator().next();
         BotManager manager = TerminatorStarAPI.getBotManager();
         if (manager instanceof BotManagerImpl impl) {
            impl.setForcedTargetPlayerUuid(target.getUUID());
         }
         // The agent switch applies only when the manager's agent is a LegacyAgent. Other agents
         // keep their targeting mode and rely on the per-bot target set below.
         if (manager.getAgent() instanceof LegacyAgent) {
            ((LegacyAgent)manager.getAgent()).setTargetType(LegacyAgent.TargetType.NEAREST_PLAYER);
         }

         for (Terminator bot : manager.fetch()) {
            bot.setTargetPlayer(target.getUUID());
         }

         ctx.getSource().sendSuccess(() -> Component.literal("Bots targeting " + target.getName().getString()), true);
         return 1;
      } catch (Exception e) {
         return 0;
      }
   }

/**
 * Undoes targetPlayer in the same three places: the forced UUID is cleared, a LegacyAgent is set
 * to no targeting, and every bot's target player is set to null.
 */
private static int clearTarget(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         impl.setForcedTargetPlayerUuid(null);
      }
      if (manager.getAgent() instanceof LegacyAgent) {
         ((LegacyAgent)manager.getAgent()).setTargetType(LegacyAgent.TargetType.NONE);
      }

      for (Terminator bot : manager.fetch()) {
         bot.setTargetPlayer(null);
      }

      ctx.getSource().sendSuccess(() -> Component.literal("Targets cleared."), true);
      return 1;
   }

/**
 * Uses the BotManager interface directly, so it works with any manager implementation. Any word
 * other than "true" turns mob targeting off.
 */
private static int setMobTarget(CommandContext<CommandSourceStack> ctx, String enabled) {
      boolean val = Boolean.parseBoolean(enabled);
      TerminatorStarAPI.getBotManager().setMobTarget(val);
      ctx.getSource().sendSuccess(() -> Component.literal("Mob targeting set to " + val), true);
      return 1;
   }

/**
 * Only the concrete manager supports turning respawning on or off; another implementation gets an
 * error reply and 0.
 */
private static int setRespawn(CommandContext<CommandSourceStack> ctx, String enabled) {
      boolean val = Boolean.parseBoolean(enabled);
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         impl.setRespawnEnabled(val);
         ctx.getSource().sendSuccess(() -> Component.literal("Bot respawning set to " + val), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

/**
 * Same pattern as setRespawn, for keeping bots across sessions. Any word other than "true" turns
 * it off.
 */
private static int setPersistentBots(CommandContext<CommandSourceStack> ctx, String enabled) {
      boolean val = Boolean.parseBoolean(enabled);
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         impl.setPersistentBotsEnabled(val);
         ctx.getSource().sendSuccess(() -> Component.literal("Persistent bots set to " + val), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

/**
 * Clears the stored snapshots of persistent bots through the concrete manager; the reply does not
 * say how many were cleared.
 */
private static int clearPersistentBots(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         impl.clearPersistentSnapshots();
         ctx.getSource().sendSuccess(() -> Component.literal("Persistent bot snapshots cleared."), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Sends each of the two gamerule subcommands to its setter by rule name. Both literals in
    * register pass names that match these cases, so the default branch is reached only by a caller
    * with another name. Values arrive as integers of 0 or more, as the argument bounds require.
    */
   private static int setGamerule(CommandContext<CommandSourceStack> ctx, String rule, int value) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         switch (rule) {
            case "min_sec_range_nether_entering":
               impl.setMinSecNetherEntering(value);
               ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + rule + " set to " + value), true);
               break;
            case "max_sec_range_nether_entering":
               impl.setMaxSecNetherEntering(value);
               ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + rule + " set to " + value), true);
               break;
            default:
               ctx.getSource().sendFailure(Component.literal("Unknown gamerule: " + rule));
               return 0;
         }
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

/**
 * Leaves the name lookup to teleportBotToPlayer and reports not-found when it returns false. The
 * tp subcommand suggests names from fetchNames, but any quoted string is accepted and checked
 * here.
 */
private static int teleportBot(CommandContext<CommandSourceStack> ctx, String botName, ServerPlayer target) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         if (impl.teleportBotToPlayer(botName, target)) {
            ctx.getSource().sendSuccess(() -> Component.literal("Teleported " + botName + " to " + target.getName().getString()), true);
            return 1;
         } else {
            ctx.getSource().sendFailure(Component.literal("Bot '" + botName + "' not found."));
            return 0;
         }
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

/**
 * First step of a two-step delete: it only warns, showing the current bot count, and returns 0.
 * Nothing is deleted until /bot deleteall confirm is run.
 */
private static int deleteAllBotsNoConfirm(CommandContext<CommandSourceStack> ctx) {
   
      int count = TerminatorStarAPI.getBotManager().fetch().size();
      // §c and §e are Minecraft formatting codes for red and yellow text.
      ctx.getSource().sendFailure(Component.literal("§cThis will permanently delete all " + count + " bots (no respawn)!"));
      ctx.getSource().sendFailure(Component.literal("§cType §e/bot deleteall confirm§c to proceed."));
      return 0;
   }

   /**
    * Second step of the delete. The count is read before deleteAllBotsPermanently runs, so the
    * reply reports how many bots existed.
    */
   private static int deleteAllBots(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         int count = manager.fetch().size();
         impl.deleteAllBotsPermanently();
         ctx.getSource().sendSuccess(() -> Component.literal("§aPermanently deleted " + count + " bots. They will NOT respawn."), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Maps the typed mode onto GearPersistenceMode after lowercasing with Locale.ROOT, so
    * "KEEP_AND_DROP" is accepted on any system locale. An unknown word yields null and a failure
    * reply listing the three modes.
    */
   private static int setGearPersistence(CommandContext<CommandSourceStack> ctx, String modeValue) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         var mode = switch (modeValue.toLowerCase(Locale.ROOT)) {
            case "keep_on_respawn_no_drop" -> GearPersistenceMode.KEEP_ON_RESPAWN_NO_DROP;
            case "keep_and_drop" -> GearPersistenceMode.KEEP_AND_DROP;
            case "drop_and_lose" -> GearPersistenceMode.DROP_AND_LOSE;
            default -> null;
         };
         if (mode == null) {
            ctx.getSource().sendFailure(Component.literal("Invalid gear persistence mode. Use keep_on_respawn_no_drop | keep_and_drop | drop_and_lose"));
            return 0;
         }
         impl.setGearPersistenceMode(mode);
         // The reply shows the mode's own command value instead of the typed text.
         ctx.getSource().sendSuccess(() -> Component.literal("Gameplay [gearPersistence] = " + mode.getCommandValue()), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Passes the raw mode text to VoiceSourceMode.fromCommand and applies whatever mode it returns.
    * The reply shows that mode's command value, so the sender sees which mode was actually set.
    */
   private static int setVoiceSourceMode(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         String raw = StringArgumentType.getString(ctx, "mode");
         VoiceSourceMode mode = VoiceSourceMode.fromCommand(raw);
         impl.setVoiceSourceMode(mode);
         ctx.getSource().sendSuccess(
            () -> Component.literal("Gameplay [voiceSourceMode] = " + mode.getCommandValue()),
            true
         );
         return 1;
      }

      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Same pattern for target selection. The suggestions offer closest, equal, farthest and farest,
    * and BotManagerImpl.TargetMode.fromCommand decides what each word maps to. The reply shows the
    * resolved mode's command value.
    */
   private static int setTargetMode(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         String raw = StringArgumentType.getString(ctx, "mode");
         BotManagerImpl.TargetMode mode = BotManagerImpl.TargetMode.fromCommand(raw);
         impl.setTargetMode(mode);
         ctx.getSource().sendSuccess(
            () -> Component.literal("Gameplay [targetMode] = " + mode.getCommandValue()),
            true
         );
         return 1;
      }

      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Sets phase progression for one group and reports how many bots setPhaseProgressionForGroup
    * says it changed. A result of 0 still returns 1.
    */
   private static int setGroupPhaseProgression(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         String groupName = StringArgumentType.getString(ctx, "groupName");
         boolean enabled = Boolean.parseBoolean(StringArgumentType.getString(ctx, "enabled"));
         int changed = impl.setPhaseProgressionForGroup(groupName, enabled);
         ctx.getSource().sendSuccess(
            () -> Component.literal("Group '" + groupName + "' phase progression set to " + enabled + " (" + changed + " bot(s))."),
            true
         );
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Uses the executing source's position, so a player sets the group spawnpoint where they stand.
    */
   private static int setGroupSpawnpointHere(CommandContext<CommandSourceStack> ctx) {
      return setGroupSpawnpoint(ctx, ctx.getSource().getPosition());
   }

   /**
    * DoubleArgumentType parses plain numbers and has no relative ~ syntax, so the three values are
    * taken as absolute coordinates.
    */
   private static int setGroupSpawnpointCoords(CommandContext<CommandSourceStack> ctx) {
      double x = DoubleArgumentType.getDouble(ctx, "x");
      double y = DoubleArgumentType.getDouble(ctx, "y");
      double z = DoubleArgumentType.getDouble(ctx, "z");
      return setGroupSpawnpoint(ctx, new Vec3(x, y, z));
   }

   /**
    * Common end of both spawnpoint forms. The group name is read from the context, since both
    * forms parse it under the same argument name.
    */
   private static int setGroupSpawnpoint(CommandContext<CommandSourceStack> ctx, Vec3 pos) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         String groupName = StringArgumentType.getString(ctx, "groupName");
         impl.setGroupSpawnpoint(groupName, pos);
         ctx.getSource().sendSuccess(
            () -> Component.literal("Group '" + groupName + "' spawnpoint set to " + formatVec(pos) + "."),
            true
         );
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Clears the spawnpoint by storing null through the same setter used to set it.
    */
   private static int clearGroupSpawnpoint(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         String groupName = StringArgumentType.getString(ctx, "groupName");
         impl.setGroupSpawnpoint(groupName, null);
         ctx.getSource().sendSuccess(
            () -> Component.literal("Group '" + groupName + "' spawnpoint cleared."),
            true
         );
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Formats with one decimal and Locale.ROOT, so the decimal separator is a dot on any system
    * locale: (100, 64.5, -20.04) becomes "100.0 64.5 -20.0".
    */
   private static String formatVec(Vec3 pos) {
      return String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.x, pos.y, pos.z);
   }

   /**
    * Triggers an immediate rescan of voice clips on disk and reports the current voice source
    * mode. The instanceof check comes first, so without the concrete manager no rescan happens.
    */
   private static int syncVoiceClipsNow(CommandContext<CommandSourceStack> ctx) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (!(manager instanceof BotManagerImpl impl)) {
         ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
         return 0;
      }

      // Force an immediate disk rescan of voice clips.
      BotVoiceService.forceDiskRescanNow();

      // The reply includes the active source mode, read after the rescan has been requested.
      ctx.getSource().sendSuccess(
         () -> Component.literal("Gameplay [voicesync] = ok (" + impl.getVoiceSourceMode().getCommandValue() + ")"),
         true
      );
      return 1;
   }

   /**
    * Applies one numeric gameplay setting by key. Integer arguments reach this overload too,
    * because Java prefers widening an int to double over boxing it for the Object overload; those
    * settings are cast back with (int). The reply echoes the key rather than the subcommand word:
    * /bot gameplay meleereachvariance 0.5 replies "Gameplay [meleeRangeJitter] = 0.5".
    */
   private static int setGameplay(CommandContext<CommandSourceStack> ctx, String setting, double value) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         // Keys are the internal names chosen in register, not the words the sender types.
         switch (setting) {
            case "voiceMinCropSeconds":
               impl.setVoiceMinCropSeconds(value);
               break;
            case "voiceMaxCropSeconds":
               impl.setVoiceMaxCropSeconds(value);
               break;
            case "voiceVolume":
               impl.setVoiceVolume(value);
               break;
            case "voiceMinDelaySeconds":
               // voicemindelay parses an integer, so the cast only undoes the widening: 30 arrives
               // as 30.0 and is stored as 30.
               impl.setVoiceMinDelaySeconds((int) value);
               break;
            case "voiceMaxDelaySeconds":
               impl.setVoiceMaxDelaySeconds((int) value);
               break;
            case "voiceUploadCropStart":
               impl.setUploadCropStartSeconds(value);
               break;
            case "voiceUploadCropEnd":
               impl.setUploadCropEndSeconds(value);
               break;
            case "phaseMultiplier":
               impl.setPhaseDurationMultiplier(value);
               break;
            case "botHealth":
               impl.setBotHealth(value);
               break;
            case "redistDistance":
               impl.setRedistributionDistance(value);
               break;
            case "projAccuracy":
               impl.setProjInaccuracyMultiplier(value);
               break;
            case "pearlCooldownMult":
               impl.setPearlCooldownMultiplier(value);
               break;
            case "pearlDimension":
               // pearldimension parses a double in 0.0..2.0, and the cast truncates toward zero.
               // For example, 1.9 becomes 1, so only 0, 1 or 2 reach the setter.
               impl.setPearlDimension((int) value);
               break;
            case "targetPriority":
               impl.setTargetPriority(value);
               break;
			case "humanize":
				impl.setHumanizeMultiplier(value);
				break;
			case "meleeMissChance":
				impl.setMeleeMissChance(value);
				break;
			case "meleeDelayJitter":
				impl.setMeleeDelayJitter(value);
				break;
			case "meleeRangeJitter":
				impl.setMeleeRangeJitter(value);
				break;
			case "meleeAimOffset":
				impl.setMeleeAimOffset(value);
				break;
			case "meleeSpamProtectionVariance":
				impl.setMeleeSpamProtectionVariance(value);
				break;
            // Every key that register passes to this overload has a case, so this branch only
            // catches a key from a caller without a matching case.
            default:
               ctx.getSource().sendFailure(Component.literal("Unknown gameplay setting: " + setting));
               return 0;
         }
         // The reply shows the double as received, so integer settings appear with a decimal, as
         // in "Gameplay [voiceMinDelaySeconds] = 30.0".
         ctx.getSource().sendSuccess(() -> Component.literal("Gameplay [" + setting + "] = " + value), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /**
    * Applies one text setting read from the "value" argument. The microphone id and name use
    * string(), so a value with spaces must be quoted. The upload file uses greedyString, which
    * takes the rest of the line unquoted, spaces included.
    */
   private static int setGameplayString(CommandContext<CommandSourceStack> ctx, String setting) {
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         String value = StringArgumentType.getString(ctx, "value");
         switch (setting) {
            case "voiceMicId":
               impl.setSelectedMicrophoneId(value);
               break;
            case "voiceMicName":
               impl.setSelectedMicrophoneName(value);
               break;
            case "voiceUploadFile":
               impl.setSelectedUploadFile(value);
               break;
            default:
               ctx.getSource().sendFailure(Component.literal("Unknown gameplay setting: " + setting));
               return 0;
         }
         ctx.getSource().sendSuccess(() -> Component.literal("Gameplay [" + setting + "] = " + value), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }

   /** Overload for boolean settings that use the command context's string argument "enabled". */
   private static int setGameplay(CommandContext<CommandSourceStack> ctx, String setting, Object ignored) {
      // The third parameter is never read; call sites pass ctx only to pick this overload, since a
      // CommandContext cannot widen to double. The value comes from the "enabled" argument, so
      // every caller must sit under an argument with that name.
      BotManager manager = TerminatorStarAPI.getBotManager();
      if (manager instanceof BotManagerImpl impl) {
         // As elsewhere, only "true" in any case turns the setting on; any other word turns it
         // off.
         boolean val = Boolean.parseBoolean(StringArgumentType.getString(ctx, "enabled"));
         switch (setting) {
            case "voicePersona":
               impl.setVoicePersonaEnabled(val);
               break;
            case "voiceUseReversed":
               impl.setVoiceUseReversed(val);
               break;
            case "voiceFxReverse":
               impl.setVoiceFxReverseEnabled(val);
               break;
            case "voiceFxRadio":
               impl.setVoiceFxRadioEnabled(val);
               break;
            case "voiceFxReverb":
               impl.setVoiceFxReverbEnabled(val);
               break;
            case "voiceFxLowQuality":
               impl.setVoiceFxLowQualityEnabled(val);
               break;
            case "voiceFxBassBoost":
               impl.setVoiceFxBassBoostEnabled(val);
               break;
            case "allowTrident":
               impl.setAllowTrident(val);
               break;
            case "allowCrossbow":
               impl.setAllowCrossbow(val);
               break;
            case "allowHorseRiding":
               impl.setAllowHorseRiding(val);
               break;
            case "allowBoatRiding":
               impl.setAllowBoatRiding(val);
               break;
            case "botInvincible":
               impl.setBotInvincible(val);
               break;
            case "allowRedistribution":
               impl.setAllowRedistribution(val);
               break;
            case "allowPearl":
               impl.setAllowEnderpearl(val);
               break;
            case "botUseElytra":
               impl.setBotUseElytra(val);
               break;
            case "autoEat":
               impl.setAutoEatEnabled(val);
               break;
            case "autoGoldenApple":
               impl.setAutoGoldenAppleEnabled(val);
               break;
            case "fireWaterEscape":
               impl.setFireWaterEscapeEnabled(val);
               break;
            case "dropInventoryOnDeath":
               impl.setDropInventoryOnDeath(val);
               break;
            // Every key that register passes to this overload has a case, so this branch only
            // catches a key from a caller without a matching case.
            default:
               ctx.getSource().sendFailure(Component.literal("Unknown gameplay setting: " + setting));
               return 0;
         }
         // The reply echoes the parsed boolean, so a mistyped word shows up as false.
         ctx.getSource().sendSuccess(() -> Component.literal("Gameplay [" + setting + "] = " + val), true);
         return 1;
      }
      ctx.getSource().sendFailure(Component.literal("Error: Manager is not BotManagerImpl"));
      return 0;
   }
}
