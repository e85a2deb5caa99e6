// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Block shapes are either empty or the full cube here.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    /**
     * A stored flag here; Minecraft works it out from the shape's voxels.
     */
    public boolean isEmpty() { return empty; }
}
