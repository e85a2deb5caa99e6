// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

// A player on the server. Its movement comes from its client (here: the host's commands), so the server runs no physics for it.
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode();
        snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F); // on top of the flat world's ground
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override
    public MinecraftServer getServer() { return server; }

    public ClientInformation clientInformation() { return clientInformation; }

    @Override
    public boolean canSimulateMovement() { return false; }

    /**
     * The input is dropped here; the game stores it as the player's last client input.
     */
    public void setLastClientInput(Input input) { }

    // Per-tick work driven by the client's connection; the stand-in's connection drives nothing.
    public void doTick() { }

    public boolean setGameMode(GameType gameType) {
        if (!gameMode.changeGameModeForPlayer(gameType)) return false;
        getAbilities().mayfly = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        getAbilities().instabuild = gameType == GameType.CREATIVE;
        getAbilities().invulnerable = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        getAbilities().flying = gameType == GameType.SPECTATOR || getAbilities().flying && getAbilities().mayfly;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        Vec3 pos = transition.position();
        teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, java.util.Set.of(), transition.yRot(), transition.xRot(), false);
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    // Chat to this player: printed on the console.
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + (overlay ? "actionbar" : "chat") + " to " + getGameProfile().name() + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        boolean op = server.getPlayerList().isOp(new NameAndId(getGameProfile()));
        return new CommandSourceStack(server, level(), position(), this, op ? PermissionSet.ALL : PermissionSet.NONE, getGameProfile().name());
    }

    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead) {
            Entity killer = source.getEntity();
            server.getPlayerList().broadcastSystemMessage(Component.literal(getName().getString() + " died"
                    + (killer != null ? " (killed by " + killer.getName().getString() + ")" : " (" + source.getMsgId() + ")")), false);
        }
    }
}
