// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

// One running effect: its kind, remaining ticks (-1 = forever) and amplifier (0 = level I).
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    // ambient/visible only change particles and icons, which nobody sees here.
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    // Counts one tick down; false once the effect has run out.
    public boolean tickDown() {
        if (duration == -1) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    public String toString() { return effect.value() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
