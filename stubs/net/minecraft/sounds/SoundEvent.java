// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
    private SoundEvent() { }

    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(); }
}
