// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

// A player argument: a name, a UUID, or @s / @p / @a / @r, resolved when the command runs.
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(String text) {
    }

    private EntityArgument() {}

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        // Reading stops at the next space, so bracketed selector options such as @a[...] are not
        // parsed here; the whole word is taken as a name and matches no player.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw new CommandSyntaxException("Expected a player name or selector", reader.getString(), start);
        return new Selector(text);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = getPlayers(context, name);
        // Minecraft's single-player argument already rejects multi-player selectors while parsing,
        // but this stub only checks once the players are found.
        if (players.size() > 1) {
            throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        }
        return players.iterator().next();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.getPlayer() != null) found.add(source.getPlayer());
            }
            case "@a" -> found.addAll(all);
            case "@p" -> all.stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            case "@r" -> {
                if (!all.isEmpty()) found.add(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            }
            default -> {
                for (ServerPlayer p : all) {
                    if (p.getGameProfile().name().equalsIgnoreCase(text) || p.getUUID().toString().equalsIgnoreCase(text)) {
                        found.add(p);
                    }
                }
            }
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
