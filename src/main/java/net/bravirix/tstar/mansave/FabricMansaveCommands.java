package net.bravirix.tstar.mansave;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class FabricMansaveCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {}

    private static int clearBots(CommandContext<CommandSourceStack> ctx) {
        int count = MansaveManager.getProtectors().size();
        MansaveManager.clearAll();
        ctx.getSource().sendSuccess(() -> Component.literal("§cRemoved " + count + " Mansave Protectors."), true);
        return 1;
    }
}
