// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Who runs a command, where and with which rights. Feedback is printed to standard output.
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final PermissionSet permissions;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
                              PermissionSet permissions, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissions = permissions;
        this.textName = textName;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public PermissionSet permissions() { return permissions; }
    public String getTextName() { return textName; }
    /**
     * This stub always gives FEET, whereas Minecraft's source stores an anchor that withAnchor can
     * change.
     */
    public EntityAnchorArgument.Anchor getAnchor() { return EntityAnchorArgument.Anchor.FEET; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * broadcastToAdmins is ignored here, whereas Minecraft also relays the message to operators
     * when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        print(message.get());
    }

    public void sendFailure(Component message) {
        print(message);
    }

    // Formatting codes (section sign + one character) are left out on the console.
    private static void print(Component message) {
        System.out.println(message.getString().replaceAll("\u00a7.", ""));
    }
}
