// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) { this.location = location; }

    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }

    @Override
    public String toString() { return location.toString(); }
}
