/*
 * Spawns and runs a server-side fake player that ignores damage, keeps full food and health, and
 * steers itself each tick. create builds the player with a packet listener on a MockConnection,
 * announces it to every connected client, adds it to the world and registers it with
 * MansaveManager; remove unregisters it again. Each tick runs the player's own tick first, then
 * copies the entity's motion into MansaveMovement, lets MansaveAI act, and finally has
 * MansaveMovement integrate and apply the motion. Equipment and dirty entity data are pushed to
 * every online player by hand.
 */
package net.bravirix.tstar.mansave;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.nms.MockConnection;

public class MansaveBot extends ServerPlayer {
    private final MinecraftServer server;
    private final MansaveMovement movement;
    private final MansaveAI ai;

    /**
     * Refills food and saturation to 20 and sets the invulnerable ability flag, then equips a gold
     * helmet, gold chestplate and netherite sword; each setItemSlot call here broadcasts the whole
     * equipment set, since server is already assigned by then.
     */
    private MansaveBot(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile, ClientInformation.createDefault());
        this.server = server;
        this.movement = new MansaveMovement(this);
        this.ai = new MansaveAI(this);
        
        this.getFoodData().setFoodLevel(20);
        this.getFoodData().setSaturation(20.0f);
        
        this.getAbilities().invulnerable = true;
        this.onUpdateAbilities();

        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GOLDEN_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.GOLDEN_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
    }

    /**
     * Builds a new netherite pickaxe with Efficiency V on every call, looking the enchantment up
     * in the level's registry, which throws if the entry is absent.
     */
    public ItemStack getGodPickaxe() {
        ItemStack pick = new ItemStack(Items.NETHERITE_PICKAXE);
        Holder.Reference<Enchantment> eff = this.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY);
        pick.enchant(eff, 5);
        return pick;
    }

    /**
     * Same as getGodPickaxe, but for a netherite shovel.
     */
    public ItemStack getGodShovel() {
        ItemStack shovel = new ItemStack(Items.NETHERITE_SHOVEL);
        Holder.Reference<Enchantment> eff = this.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY);
        shovel.enchant(eff, 5);
        return shovel;
    }

    /**
     * The UUID is name-based on "Mansave:" plus the full name, so the same name always yields the
     * same UUID, while the profile name is cut to 16 characters; a 20-character name keeps its
     * first 16 characters but its UUID still depends on all 20.
     */
    public static MansaveBot create(ServerLevel world, Vec3 pos, String name) {
        MinecraftServer server = world.getServer();
        UUID uuid = UUID.nameUUIDFromBytes(("Mansave:" + name).getBytes());
        String finalName = name.length() > 16 ? name.substring(0, 16) : name;
        GameProfile profile = new GameProfile(uuid, finalName);

        MansaveBot bot = new MansaveBot(server, world, profile);
        // The listener takes the bot itself, so it can only be attached after construction; it is
        // built on a MockConnection instead of a client connection.
        bot.connection = new ServerGamePacketListenerImpl(
                server,
                new MockConnection(),
                bot,
                CommonListenerCookie.createInitial(bot.getGameProfile(), false)
        );

        bot.setGameMode(GameType.SURVIVAL);
        // Haste with amplifier 1 (level II) and duration -1, which the game treats as infinite;
        // the two false flags make it non-ambient and hide its particles.
        bot.addEffect(new MobEffectInstance(MobEffects.HASTE, -1, 1, false, false));
        
        // Broadcast before addFreshEntity so clients hold the player's profile entry before the
        // entity appears.
        ClientboundPlayerInfoUpdatePacket infoPacket = new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(
                        ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                        ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED
                ),
                List.of(bot)
        );
        server.getPlayerList().broadcastAll(infoPacket);
        
        world.addFreshEntity(bot);
        // Teleports with no relative flags and yaw and pitch 0, once the entity is in the world.
        bot.teleportTo(world, pos.x, pos.y, pos.z, Set.of(), 0, 0, false);
        bot.broadcastEquipment();
        
        MansaveManager.add(bot);
        return bot;
    }

    /**
     * Refuses all damage here, on top of the invulnerable ability flag and isInvulnerableTo.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return true;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        super.setItemSlot(slot, stack);
        this.broadcastEquipment();
    }

    /**
     * Sends one packet listing every EquipmentSlot with its current stack, empty slots included,
     * to each online player. server is null until the constructor assigns it, so any call before
     * then, such as from the superclass constructor, does nothing.
     */
    public void broadcastEquipment() {
        if (this.server == null) return;
        List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.add(new Pair<>(slot, this.getItemBySlot(slot)));
        }
        ClientboundSetEquipmentPacket packet = new ClientboundSetEquipmentPacket(this.getId(), equipment);
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            player.connection.send(packet);
        }
    }

    /**
     * Packs only the entity data fields marked dirty and sends them to every online player; when
     * packDirty returns null nothing is sent. tick does not call this, so callers decide when to
     * flush.
     */
    public void sendDirtyMetadata() {
        if (this.level().isClientSide() || this.server == null) return;
        List<SynchedEntityData.DataValue<?>> dirtyData = this.getEntityData().packDirty();
        if (dirtyData != null) {
            ClientboundSetEntityDataPacket packet = new ClientboundSetEntityDataPacket(this.getId(), dirtyData);
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                player.connection.send(packet);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // From here on the bot is topped up to full food, saturation and health every tick.
        if (!this.isAlive()) return;

        this.getFoodData().setFoodLevel(20);
        this.getFoodData().setSaturation(20.0f);
        this.setHealth(this.getMaxHealth());
        
        // Reads the entity's motion back so changes made to it outside MansaveMovement since the
        // last tick are kept; the AI runs before movement so its walk and jump calls shape this
        // tick's step.
        this.movement.velocity = this.getDeltaMovement();
        this.ai.tick();
        this.movement.tick();
    }

    public MansaveMovement getMovement() {
        return movement;
    }

    public MansaveAI getAI() {
        return ai;
    }

    @Override
    public void remove(Entity.RemovalReason removalReason) {
        // Keeps MansaveManager in step with the world, which is why clearAll iterates over a copy.
        super.remove(removalReason);
        MansaveManager.remove(this);
    }
}
