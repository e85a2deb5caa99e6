// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.damagesource;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

// Factory of the damage sources a level hands out.
public class DamageSources {
    private final ConcurrentHashMap<String, Holder<DamageType>> types = new ConcurrentHashMap<>();

    /**
     * Minecraft reads damage types from its registry. In this stub any name gets a new type on
     * first use and the same holder after that, so an unknown name never fails.
     */
    private Holder<DamageType> type(String name) {
        return types.computeIfAbsent(name, n -> new Holder.Reference<>(
                ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(n)), new DamageType(n)));
    }

    public DamageSource source(String name, Entity direct, Entity causing) {
        return new DamageSource(type(name), direct, causing);
    }

    public DamageSource generic() { return source("generic", null, null); }
    public DamageSource fall() { return source("fall", null, null); }
    public DamageSource lava() { return source("lava", null, null); }
    public DamageSource onFire() { return source("on_fire", null, null); }
    public DamageSource drown() { return source("drown", null, null); }
    public DamageSource starve() { return source("starve", null, null); }
    public DamageSource lightningBolt() { return source("lightning_bolt", null, null); }
    public DamageSource playerAttack(Player attacker) { return source("player_attack", attacker, attacker); }
}
