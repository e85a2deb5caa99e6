// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// A block type: its name and the few physical properties the stand-in world uses.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block implements ItemLike {
    private final Identifier id;
    private final Properties props;
    private final Map<Property<?>, Object> defaults = new LinkedHashMap<>();
    private BlockState defaultState;
    private Item item;

    public Block(String name, Properties props) {
        this.id = Identifier.withDefaultNamespace(name);
        this.props = props;
    }

    // Subclasses declare their properties with default values in their constructor.
    protected <T> void addProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        defaultState = null;
    }

    public Identifier getId() { return id; }

    public BlockState defaultBlockState() {
        if (defaultState == null) defaultState = new BlockState(this, defaults);
        return defaultState;
    }

    public float getFriction() { return props.friction; }

    public float getDestroyTime() { return props.destroyTime; }

    public boolean isAir() { return props.air; }

    public boolean hasCollision() { return props.collision; }

    public boolean isFullCube() { return props.collision && props.fullCube; }

    public boolean isSolidRender() { return props.collision && props.fullCube && props.opaque; }

    public boolean isReplaceable() { return props.replaceable; }

    public Fluid getFluid() { return props.fluid; }

    public SoundType getSoundType() { return props.sound; }

    // The item of the same name in Items (AIR if there is none).
    @Override
    public Item asItem() {
        if (item == null) {
            Item found = Items.AIR;
            try {
                Object v = Items.class.getField(id.getPath().toUpperCase(Locale.ROOT)).get(null);
                if (v instanceof Item i) found = i;
            } catch (ReflectiveOperationException ignored) {
                // no item for this block
            }
            item = found;
        }
        return item;
    }

    public static final class Properties {
        /**
         * Starts at 1 here, while Minecraft's block properties start at 0 until strength is set.
         */
        float destroyTime = 1.0F;
        float friction = 0.6F;
        boolean collision = true;
        boolean fullCube = true;
        boolean opaque = true;
        boolean replaceable = false;
        boolean air = false;
        Fluid fluid = Fluids.EMPTY;
        SoundType sound = SoundType.STONE;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime) { this.destroyTime = destroyTime; return this; }
        public Properties friction(float friction) { this.friction = friction; return this; }
        public Properties noCollision() { this.collision = false; this.opaque = false; return this; }
        public Properties notFullCube() { this.fullCube = false; this.opaque = false; return this; }
        public Properties noOcclusion() { this.opaque = false; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties air() { this.air = true; this.replaceable = true; return noCollision().strength(0.0F).sound(SoundType.EMPTY); }
        public Properties liquid(Fluid fluid) { this.fluid = fluid; return noCollision().replaceable().strength(100.0F).sound(SoundType.EMPTY); }
        public Properties sound(SoundType sound) { this.sound = sound; return this; }
    }
}
