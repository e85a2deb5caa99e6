// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// A block plus the values of its properties; immutable, equal when block and values are equal.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return tag.contains(block.getId()); }

    public boolean isAir() { return block.isAir(); }

    public boolean isSolid() { return block.hasCollision(); }

    public boolean blocksMotion() { return block.hasCollision(); }

    public boolean isSolidRender() { return block.isSolidRender(); }

    public boolean canBeReplaced() { return block.isReplaceable(); }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return block.isFullCube(); }

    /**
     * Every colliding block is a full cube here, unlike Minecraft, which returns each block's own
     * shape, such as a slab's half height.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public float getDestroySpeed(Level level, BlockPos pos) { return block.getDestroyTime(); }

    public FluidState getFluidState() { return block.getFluid().defaultFluidState(); }

    public SoundType getSoundType() { return block.getSoundType(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        Object v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) v;
    }

    public <T, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        Map<Property<?>, Object> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    // Right-click without an item: doors, trapdoors and gates toggle OPEN.
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        // Any block with OPEN toggles, iron doors and trapdoors included, which Minecraft does not
        // open by hand.
        if (hasProperty(BlockStateProperties.OPEN)) {
            level.setBlock(hit.getBlockPos(), setValue(BlockStateProperties.OPEN, !getValue(BlockStateProperties.OPEN)), 3);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }

    @Override
    public String toString() { return "Block{" + block.getId() + "}" + (values.isEmpty() ? "" : values.toString()); }
}
