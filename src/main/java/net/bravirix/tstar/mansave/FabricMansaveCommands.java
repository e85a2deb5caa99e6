/*
 * Builds a gamemaster-only "mansave" command tree: "spawn <name>" creates a bot at the caller's
 * level and position, and "clear" removes every protector tracked by MansaveManager, each replying
 * to the source.
 */
package net.bravirix.tstar.mansave;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public class FabricMansaveCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the root literal, so it gates both subcommands; word()
        // accepts a single token without spaces.
        dispatcher.register(Commands.literal("mansave")
            .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
            .then(Commands.literal("spawn")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(ctx -> spawnBot(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.literal("clear").executes(FabricMansaveCommands::clearBots)));
    }

    private static int spawnBot(CommandContext<CommandSourceStack> ctx, String name) {
        CommandSourceStack source = ctx.getSource();
        MansaveBot.create(source.getLevel(), source.getPosition(), name);
        source.sendSuccess(() -> Component.literal("Spawned Mansave Protector " + name + "."), true);
        // Returns 1 whatever the outcome, so callers cannot tell success from failure.
        return 1;
    }

    private static int clearBots(CommandContext<CommandSourceStack> ctx) {
        // The count is read before clearAll empties the collection; read afterwards, the message
        // would always report zero.
        int count = MansaveManager.getProtectors().size();
        MansaveManager.clearAll();
        ctx.getSource().sendSuccess(() -> Component.literal("§cRemoved " + count + " Mansave Protectors."), true);
        return 1;
    }
}
