// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T> {
    private final String name;

    protected Property(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
