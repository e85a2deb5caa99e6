// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.block.state.properties;

public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private EnumProperty(String name) { super(name); }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) { return new EnumProperty<>(name); }
}
