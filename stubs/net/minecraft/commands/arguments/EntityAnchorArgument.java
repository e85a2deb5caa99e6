// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.commands.arguments;

// Which point of an entity a look is aimed from: its feet or its eyes.
public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
