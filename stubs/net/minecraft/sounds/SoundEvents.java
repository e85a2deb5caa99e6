// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent ARROW_SHOOT = event("entity.arrow.shoot");
    public static final SoundEvent BUCKET_EMPTY_LAVA = event("item.bucket.empty_lava");
    public static final SoundEvent BUCKET_FILL = event("item.bucket.fill");
    public static final SoundEvent BUCKET_FILL_LAVA = event("item.bucket.fill_lava");
    public static final Holder<SoundEvent> CROSSBOW_LOADING_MIDDLE = holder("item.crossbow.loading_middle");
    public static final Holder<SoundEvent> CROSSBOW_LOADING_START = holder("item.crossbow.loading_start");
    public static final SoundEvent CROSSBOW_SHOOT = event("item.crossbow.shoot");
    public static final SoundEvent ENDERMAN_TELEPORT = event("entity.enderman.teleport");
    public static final SoundEvent ENDER_PEARL_THROW = event("entity.ender_pearl.throw");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = event("entity.firework_rocket.blast");
    public static final SoundEvent FISHING_BOBBER_RETRIEVE = event("entity.fishing_bobber.retrieve");
    public static final SoundEvent FLINTANDSTEEL_USE = event("item.flintandsteel.use");
    public static final Holder<SoundEvent> GENERIC_EAT = holder("entity.generic.eat");
    public static final SoundEvent GRASS_BREAK = event("block.grass.break");
    public static final SoundEvent GRASS_PLACE = event("block.grass.place");
    public static final SoundEvent ITEM_PICKUP = event("entity.item.pickup");
    public static final SoundEvent PLAYER_ATTACK_STRONG = event("entity.player.attack.strong");
    public static final SoundEvent PLAYER_HURT = event("entity.player.hurt");
    public static final SoundEvent PORTAL_TRAVEL = event("block.portal.travel");
    public static final SoundEvent SHIELD_BLOCK = event("item.shield.block");
    public static final SoundEvent TOTEM_USE = event("item.totem.use");
    public static final Holder<SoundEvent> TRIDENT_THROW = holder("item.trident.throw");

    /**
     * Minecraft registers each of these sound events in the sound event registry, but this helper
     * only creates the event and registers nothing.
     */
    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }

    /**
     * In Minecraft these holder fields are registry references that carry a key, but Holder.direct
     * here wraps the bare event with no key.
     */
    private static Holder<SoundEvent> holder(String name) {
        return Holder.direct(event(name));
    }
}
