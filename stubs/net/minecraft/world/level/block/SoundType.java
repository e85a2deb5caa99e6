// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SoundType {
    public static final SoundType EMPTY = new SoundType("intentionally_empty");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");

    /**
     * Holds only place and hit sounds; Minecraft's SoundType also has break, step and fall sounds,
     * volume and pitch.
     */
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;

    private SoundType(String material) {
        this.placeSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + ".place"));
        this.hitSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + ".hit"));
    }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }
}
