/*
 * Declares what the rest of the mod can read and drive on a single bot: health, name, position,
 * entity id, kill count, an optional NeuralNetwork and a target player kept as a UUID. It also
 * covers posture and held items, movement through velocities, walking and jumping, and combat
 * actions such as punching, shield blocking and block placement, all using world types like Vec3,
 * BlockPos, Level and AABB directly.
 */
package net.bravirix.tstar.api;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.api.agent.legacyagent.ai.NeuralNetwork;

public interface Terminator {
    boolean isBotAlive();
    float getBotHealth();
    float getBotMaxHealth();
    boolean hasNeuralNetwork();
    NeuralNetwork getNeuralNetwork();
    void setNeuralNetwork(NeuralNetwork network);
    boolean isInPlayerList();
    UUID getTargetPlayer();
    void setTargetPlayer(UUID uuid);
    String getBotName();
    Vec3 getLocation();
    int getEntityId();

    /**
     * Posture, equipment and phase controls follow, then queries on ticks, ground contact, fire,
     * water and the bounding box.
     */
    void stand();
    void sneak();
    void swim();
    void setItem(ItemStack item);
    void setItemOffhand(ItemStack item);
    int getBotPhase();
    void setBotPhase(int phase);
    void setBotPhaseProgressionEnabled(boolean enabled);
    void setDefaultItem(ItemStack item);
    Vec3 getOffset();
    int getAliveTicks();
    int getNoFallTicks();
    boolean tickDelay(int i);
    Level getLevel();
    List<BlockPos> getStandingOn();
    boolean isBotOnGround();
    void addFriction(double factor);
    void removeVisually();
    int getKills();
    void incrementKills();
    AABB getBotBoundingBox();
    void setBotPitch(float pitch);
    void look(Direction direction);
    void attemptBlockPlace(BlockPos blockPos, BlockState type, boolean down);
    boolean isBotOnFire();
    void punch();
    boolean isBotInWater();
    void faceLocation(Vec3 target);

    /**
     * Movement is driven through Vec3 velocities, with separate set and add forms and a jump
     * overload that takes its own velocity.
     */
    Vec3 getVelocity();
    void setVelocity(Vec3 velocity);
    void addVelocity(Vec3 velocity);
    void jump();
    void jump(Vec3 velocity);
    void walk(Vec3 velocity);
    boolean isFalling();
    void setShield(boolean enable);
    void block(int blockLength, int cooldown);
    boolean isBotBlocking();
    void removeBot();
}
