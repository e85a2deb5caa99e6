// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

public final class Fluid {
    private final Identifier id;
    private final FluidState source;

    Fluid(String name) {
        this.id = Identifier.withDefaultNamespace(name);
        this.source = new FluidState(this, name.equals("empty") ? 0 : 8);
    }

    public Identifier getId() { return id; }

    public FluidState defaultFluidState() { return source; }
}
