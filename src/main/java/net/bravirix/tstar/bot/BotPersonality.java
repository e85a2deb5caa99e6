package net.bravirix.tstar.bot;

import java.util.Random;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.api.TerminatorStarAPI;

/**
 * Gives each bot a stable, randomised "personality" seeded from its UUID.
 * The same UUID always produces the same personality.
 *
 * Personality parameters:
 * - lateralBias:     tendency to curve to one side when moving
 * - forwardBias:     tendency to slightly overshoot waypoints
 * - reactionDelay:   ticks of hesitation before changing direction
 * - sprintThreshold: distance at which this bot prefers to sprint
 * - noiseFrequency:  frequency of the smooth position noise
 * - overshootChance: chance per waypoint to briefly overshoot
 */
public class BotPersonality {

    public final UUID botId;

    // Lateral curve bias: negative curves to one side, positive to the other
    public final float lateralBias;

    // Forward offset along the movement direction (blocks)
    public final float forwardBias;

    // Reaction delay in ticks before redirecting to a new waypoint
    public final float reactionDelay;

    // Distance threshold for sprinting (some bots prefer walking closer)
    public final float sprintThreshold;

    // Sine noise phase and frequency for smooth position drift
    private float noisePhase;
    private final float noiseFrequency;
    private final float noiseAmplitude;

    // Chance to overshoot waypoint slightly before correcting
    private final float overshootChance;

    // Secondary rng for per-tick decisions derived from UUID
    private final Random rng;

    public BotPersonality(UUID botId) {
        this.botId = botId;

        // Seed from UUID so the same UUID always gets the same personality
        Random r = new Random(botId.getLeastSignificantBits());

        // How much this bot curves sideways (-0.4 to 0.4 blocks lateral)
        this.lateralBias = (r.nextFloat() - 0.5f) * 0.8f;

        // Some bots slightly overshoot waypoints
        this.forwardBias = r.nextFloat() * 0.3f;

        // 0-3 tick reaction delay (humans don't change direction instantly)
        this.reactionDelay = r.nextFloat() * 3.0f;

        // Bots sprint at different distances
        this.sprintThreshold = 4.0f + r.nextFloat() * 3.0f;

        // Slow sine wave drift - different frequency per bot
        this.noiseFrequency = 0.03f + r.nextFloat() * 0.04f;

        // How far the bot drifts sideways (blocks)
        this.noiseAmplitude = 0.05f + r.nextFloat() * 0.20f;

        // Overshoot chance per waypoint (some bots are "sloppier")
        this.overshootChance = r.nextFloat() * 0.12f;

        this.noisePhase = r.nextFloat() * (float)(Math.PI * 2);

        // Live rng for per-tick decisions (seeded from UUID so consistent)
        this.rng = new Random(botId.getMostSignificantBits());
    }

    /**
     * Advance internal state. Call once per tick.
     */
    public void tick() {
        noisePhase += noiseFrequency;
    }

    /**
     * Apply personality-based modifications to a raw movement target.
     *
     * @param waypoint the desired next position
     * @param botPos   the bot's current position
     * @param moveDir  normalised movement direction (XZ only)
     * @return adjusted target position
     */
    public Vec3 humanize(Vec3 waypoint, Vec3 botPos, Vec3 moveDir) {
        // Read the configurable multiplier; fall back to 1.0 if manager not yet init.
        double mult = 1.0;
        if (TerminatorStarAPI.getBotManager() instanceof BotManagerImpl impl) {
            mult = impl.getHumanizeMultiplier();
        }
        if (mult <= 0) return waypoint;
        if (moveDir.lengthSqr() < 1e-6) return waypoint;

        // ── Lateral curve ──────────────────────────────────────────────────
        // Perpendicular to movement direction (in XZ plane)
        Vec3 perp = new Vec3(-moveDir.z, 0, moveDir.x).normalize();

        // Smooth sine noise drift on top of the static lateral bias
        float drift = (float) Math.sin(noisePhase) * noiseAmplitude;
        Vec3 lateral = perp.scale((lateralBias + drift) * mult);

        // ── Forward bias ───────────────────────────────────────────────────
        Vec3 forward = moveDir.scale(forwardBias * mult);

        Vec3 result = waypoint.add(lateral.add(forward));

        // ── Overshoot ──────────────────────────────────────────────────────
        // Occasionally push the target further in movement direction
        // (human "flick" / sloppy cornering behaviour).
        if (rng.nextFloat() < overshootChance * mult) {
            double overshootDist = 0.3 + rng.nextFloat() * 0.4;
            result = result.add(moveDir.scale(overshootDist * mult));
        }

        return result;
    }
}
