/*
 * Holds the event objects passed to bot agents: a plain base type, a cancellable subtype with a
 * settable flag, and carriers for damage by a player, fall damage, death by a player and plain
 * death. Each carrier stores its bot and details in final fields set in the constructor. Only the
 * player-damage event exposes getters, for its damage amount and damager. The other carriers keep
 * their fields with no accessor.
 */
package net.bravirix.tstar.api.event;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.bravirix.tstar.api.Terminator;

public class BotEvents {

    public static class BotEvent {
    }

    public static class CancellableBotEvent extends BotEvent {
        /**
         * Starts false and changes only through setCancelled.
         */
        private boolean cancelled = false;

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    public static class BotDamageByPlayerEvent extends CancellableBotEvent {
        private final Terminator bot;
        private final Player damager;
        private final float damage;

        public BotDamageByPlayerEvent(Terminator bot, Player damager, float damage) {
            this.bot = bot;
            this.damager = damager;
            this.damage = damage;
        }

        public float getDamage() {
            return damage;
        }

        public Player getDamager() {
            return damager;
        }
    }

    public static class BotFallDamageEvent extends CancellableBotEvent {
        private final Terminator bot;
        /**
         * The blocks are held as untyped objects, so any block representation fits.
         */
        private final List<Object> blocks;

        public BotFallDamageEvent(Terminator bot, List<Object> blocks) {
            this.bot = bot;
            this.blocks = blocks;
        }
    }

    public static class BotKilledByPlayerEvent extends BotEvent {
        private final Terminator bot;
        private final Player killer;

        public BotKilledByPlayerEvent(Terminator bot, Player killer) {
            this.bot = bot;
            this.killer = killer;
        }
    }

    public static class BotDeathEvent extends BotEvent {
        /**
         * The source event is kept untyped, so any underlying death event object can be wrapped.
         */
        private final Object originalEvent;
        private final Terminator bot;

        public BotDeathEvent(Object originalEvent, Terminator bot) {
            this.originalEvent = originalEvent;
            this.bot = bot;
        }
    }
}
