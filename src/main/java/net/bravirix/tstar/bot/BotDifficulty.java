/*
 * Preset difficulty levels, each fixing a start phase, drop chance, phase length and damage and
 * attack multipliers that callers read through getters.
 */
package net.bravirix.tstar.bot;

public enum BotDifficulty {
    /**
     * Arguments in order: start phase, drop chance, phase length in seconds, damage multiplier,
     * attack multiplier.
     */
    EASY(1, 1.0f, 300, 1.0f, 1.0f),
    MEDIUM(2, 0.5f, 180, 0.95f, 1.0f),
    HARD(4, 0.1f, 250, 0.90f, 1.1f),
    TERMINATOR(8, 0.0f, 600, 0.85f, 1.15f);

    private final int startPhase;
    private final float dropChance;
    private final int phaseDurationSeconds;
    private final float damageMultiplier;
    private final float attackMultiplier;

    BotDifficulty(int startPhase, float dropChance, int phaseDurationSeconds, float damageMultiplier, float attackMultiplier) {
        this.startPhase = startPhase;
        this.dropChance = dropChance;
        this.phaseDurationSeconds = phaseDurationSeconds;
        this.damageMultiplier = damageMultiplier;
        this.attackMultiplier = attackMultiplier;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public float getAttackMultiplier() {
        return attackMultiplier;
    }

    public int getStartPhase() {
        return startPhase;
    }

    public float getDropChance() {
        return dropChance;
    }

    /**
     * Converts seconds to ticks at 20 per second, e.g. TERMINATOR's 600 seconds gives 12000 ticks.
     */
    public int getPhaseDurationTicks() {
        return phaseDurationSeconds * 20;
    }
}
