// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

// What command arguments may look up while the command tree is built (the registries).
public class CommandBuildContext {
    public CommandBuildContext(HolderLookup.Provider registries) {
    }
}
