// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Membership is decided from the damage type's name.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

/**
 * Minecraft fills damage type tags from data pack files, so data packs can change them. In this
 * stub each tag is a fixed test on the type's name in the minecraft namespace.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.of(Registries.DAMAGE_TYPE, "bypasses_invulnerability",
            p -> p.equals("fell_out_of_world") || p.equals("out_of_world") || p.equals("generic_kill"));
    public static final TagKey<DamageType> IS_FIRE = TagKey.of(Registries.DAMAGE_TYPE, "is_fire",
            p -> Set.of("in_fire", "on_fire", "lava", "hot_floor", "campfire", "fireball", "unattributed_fireball").contains(p));
    public static final TagKey<DamageType> IS_FALL = TagKey.of(Registries.DAMAGE_TYPE, "is_fall",
            p -> p.equals("fall") || p.equals("stalagmite") || p.equals("ender_pearl"));
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = TagKey.of(Registries.DAMAGE_TYPE, "bypasses_cooldown",
            p -> p.equals("fell_out_of_world") || p.equals("out_of_world") || p.equals("generic_kill"));
    public static final TagKey<DamageType> BYPASSES_ARMOR = TagKey.of(Registries.DAMAGE_TYPE, "bypasses_armor",
            p -> Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath",
                    "starve", "fall", "ender_pearl", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world",
                    "fell_out_of_world", "generic_kill", "sonic_boom", "outside_border").contains(p));
    public static final TagKey<DamageType> BYPASSES_SHIELD = TagKey.of(Registries.DAMAGE_TYPE, "bypasses_shield",
            p -> Set.of("fall", "drown", "starve", "magic", "wither", "in_fire", "on_fire", "lava", "hot_floor", "campfire",
                    "in_wall", "cramming", "freeze", "lightning_bolt", "sweet_berry_bush", "cactus", "generic_kill",
                    "fell_out_of_world", "out_of_world", "outside_border", "ender_pearl", "stalagmite", "fly_into_wall").contains(p));
}
