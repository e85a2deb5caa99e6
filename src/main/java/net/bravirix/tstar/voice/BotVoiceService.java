/*
 * Records players' in-game voice chat, cuts it into loud enough clips of random length, and plays
 * those clips back from living bots through proximity voice channels with random effects.
 * Microphone packets are decoded per player into a SpeakerState, whose ShortCollector buffers PCM
 * until a random target length is reached and then hands scored clips to the shared clip library.
 * Each tick call keeps one BotPlaybackState per alive bot; when its cooldown runs out it takes a
 * weighted random clip and passes it to playClipThroughBot, which chains effects, saturation,
 * compression, gain and fades before streaming. When the source mode is not in-game recording,
 * tick also asks the disk scanner to import clips into the same library. All state lives in static
 * maps and objects, and tick wipes it through clearSession whenever voice persona is off, the
 * voice API is missing, or no bot is alive.
 */
package net.bravirix.tstar.voice;

import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.Terminator;
import net.bravirix.tstar.bot.Bot;
import net.bravirix.tstar.bot.BotManagerImpl;

public class BotVoiceService {

    /**
     * One shared generator drives chop lengths, playback delays, effect picks, pitch ratios and
     * saturation drive.
     */
    private static final Random RANDOM = new Random();
    /**
     * Used to turn crop lengths in seconds into sample counts and stored on each recorded clip;
     * 2.5 seconds becomes 120000 samples.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final float PLAYBACK_DISTANCE = 32f;
    /**
     * A recorded clip is kept only when its absolute peak reaches 1400 and its RMS reaches 120,
     * both in 16-bit sample units; failing either drops it.
     */
    private static final int MIN_PEAK_TO_KEEP = 1400;
    private static final double MIN_RMS_TO_KEEP = 120.0;
    /**
     * Keyed by the speaking player's UUID; each entry owns an Opus decoder, which clearSession
     * closes before the map is emptied.
     */
    private static final Map<UUID, SpeakerState> SPEAKERS = new ConcurrentHashMap<>();
    /**
     * Keyed by bot UUID; tick removes entries whose bot is no longer among the alive bots.
     */
    private static final Map<UUID, BotPlaybackState> BOT_STATES = new ConcurrentHashMap<>();
    private static final VoiceClipLibrary CLIP_LIBRARY = new VoiceClipLibrary(192);
    private static final VoiceDiskClipScanner DISK_SCANNER = new VoiceDiskClipScanner();

    /**
     * Effects for the non-pitch branch of applyConfiguredFx; a shuffled subset of the enabled ones
     * runs in the shuffled order.
     */
    private enum Fx {
        RADIO,
        REVERB,
        LOW_QUALITY,
        BASS_BOOST
    }

    private BotVoiceService() {}

    public static void reset() {
        clearSession();
    }

    /**
     * Decoders are closed before SPEAKERS is cleared so none is dropped while open; the clip
     * library and scanner state are emptied too, so every recorded and imported clip is lost.
     */
    public static void clearSession() {
        for (SpeakerState speaker : SPEAKERS.values()) {
            speaker.close();
        }
        SPEAKERS.clear();
        BOT_STATES.clear();
        CLIP_LIBRARY.clear();
        DISK_SCANNER.clear();
    }

    /**
     * Packets are only recorded when the voice API is up, persona is on, the mode is in-game
     * recording and at least one bot is alive to replay them.
     */
    public static void onMicrophonePacket(MicrophonePacketEvent event) {
        if (TStarVoicePlugin.API == null || TStarVoicePlugin.SERVER_API == null) {
            return;
        }

        BotManagerImpl mgr = getManager();
        if (mgr == null || !mgr.isVoicePersonaEnabled()) {
            return;
        }
        if (mgr.getVoiceSourceMode() != VoiceSourceMode.IN_GAME_RECORDING) {
            return;
        }
        if (!hasRecordableBot(mgr)) {
            return;
        }

        // The voice chat connection exposes a platform player object; anything other than a
        // ServerPlayer is ignored.
        Object rawPlayer = event.getSenderConnection().getPlayer().getPlayer();
        if (!(rawPlayer instanceof ServerPlayer player)) {
            return;
        }

        byte[] opus = event.getPacket().getOpusEncodedData();
        if (opus == null || opus.length == 0) {
            return;
        }

        // The decoder is created on a player's first packet and reused for every later packet from
        // that player.
        SpeakerState speaker = SPEAKERS.computeIfAbsent(player.getUUID(), id -> new SpeakerState(TStarVoicePlugin.API.createDecoder()));

        short[] pcm;
        // A packet that fails to decode is dropped on its own; the speaker's buffer and decoder
        // stay as they were.
        try {
            pcm = speaker.decoder.decode(opus);
        } catch (Throwable ignored) {
            return;
        }

        if (pcm == null || pcm.length == 0) {
            return;
        }

        speaker.accept(player.getUUID(), pcm);
    }

    /**
     * Returns true at the first alive Bot; Terminator entries that are not Bot instances never
     * count.
     */
    private static boolean hasRecordableBot(BotManagerImpl manager) {
        if (manager == null) {
            return false;
        }

        for (Terminator t : manager.fetch()) {
            if (t instanceof Bot bot && bot.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each failed precondition resets the whole session, so recorded clips do not outlive a
     * disabled persona or an empty bot list.
     */
    public static void tick() {
        BotManagerImpl mgr = getManager();
        if (mgr == null || !mgr.isVoicePersonaEnabled()) {
            clearSession();
            return;
        }

        if (TStarVoicePlugin.API == null || TStarVoicePlugin.SERVER_API == null) {
            clearSession();
            return;
        }

        if (!hasRecordableBot(mgr)) {
            clearSession();
            return;
        }

        List<Bot> aliveBots = new ArrayList<>();
        Set<UUID> aliveIds = new HashSet<>();
        for (Terminator t : mgr.fetch()) {
            if (t instanceof Bot bot && bot.isAlive()) {
                aliveBots.add(bot);
                aliveIds.add(bot.getUUID());
            }
        }
        if (aliveBots.isEmpty()) {
            BOT_STATES.clear();
            return;
        }

        // In disk modes the scanner is given the game directory; whether it actually rescans on
        // this call is decided by scanAndImportIfDue.
        if (mgr.getVoiceSourceMode() != VoiceSourceMode.IN_GAME_RECORDING) {
            Path gameDir = resolveGameDirectory(mgr);
            if (gameDir != null) {
                DISK_SCANNER.scanAndImportIfDue(gameDir, mgr.getVoiceSourceMode(), CLIP_LIBRARY);
            }
        }

        // Ids are gathered first and removed afterwards, keeping only states whose UUID is in
        // aliveIds.
        List<UUID> stale = new ArrayList<>();
        for (UUID id : BOT_STATES.keySet()) {
            if (!aliveIds.contains(id)) {
                stale.add(id);
            }
        }
        for (UUID id : stale) {
            BOT_STATES.remove(id);
        }

        // A bot seen for the first time gets a BotPlaybackState whose cooldown starts at a random
        // delay, so it never speaks on its first tick.
        for (Bot bot : aliveBots) {
            BOT_STATES.computeIfAbsent(bot.getUUID(), id -> new BotPlaybackState()).tick(bot);
        }
    }

    /**
     * Rounds to the nearest sample and never returns less than 1, so a zero or negative setting
     * still gives a usable chop length; 0.5 seconds gives 24000.
     */
    private static int secondsToSamples(double seconds) {
        return Math.max(1, (int) Math.round(seconds * SAMPLE_RATE));
    }

    /**
     * Defaults to 1 to 4 seconds without a manager; if the configured maximum is below the minimum
     * the range collapses to the minimum. With 1 and 4 seconds the result is uniform over 48000 to
     * 192000 samples inclusive.
     */
    private static int randomChopLength(BotManagerImpl mgr) {
        double minSeconds = 1.0;
        double maxSeconds = 4.0;
        if (mgr != null) {
            minSeconds = mgr.getVoiceMinCropSeconds();
            maxSeconds = mgr.getVoiceMaxCropSeconds();
        }
        int minSamples = secondsToSamples(minSeconds);
        int maxSamples = secondsToSamples(maxSeconds);
        if (maxSamples < minSamples) {
            maxSamples = minSamples;
        }

        return minSamples + RANDOM.nextInt((maxSamples - minSamples) + 1);
    }

    /**
     * Delay is returned in ticks at 20 per second; the default 5 to 15 seconds gives a uniform
     * value from 100 to 300 ticks inclusive, and an inverted range collapses to the minimum.
     */
    private static int randomPlaybackDelay(BotManagerImpl mgr) {
        int minSeconds = 5;
        int maxSeconds = 15;
        if (mgr != null) {
            minSeconds = mgr.getVoiceMinDelaySeconds();
            maxSeconds = mgr.getVoiceMaxDelaySeconds();
        }
        if (maxSeconds < minSeconds) {
            maxSeconds = minSeconds;
        }

        int minTicks = minSeconds * 20;
        int maxTicks = maxSeconds * 20;
        return minTicks + RANDOM.nextInt((maxTicks - minTicks) + 1);
    }

    /**
     * Order matters: effects first, then optional saturation, then compression and limiting to
     * tame the boosted level, then the volume gain, and fades last so the ends stay silent.
     */
    private static void playClipThroughBot(Bot bot, VoiceClipData clip) {
        BotManagerImpl mgr = getManager();
        if (mgr == null || !mgr.isVoicePersonaEnabled()) {
            return;
        }

        // applyConfiguredFx works on a copy, so the stored clip samples are never altered by
        // playback.
        short[] audio = applyConfiguredFx(clip.samples, mgr);
        // In 70 percent of plays the clip is saturated with a drive between 1.15 and 2.10.
        if (RANDOM.nextFloat() < 0.70f) {
            saturateInPlace(audio, 1.15f + (RANDOM.nextFloat() * 0.95f));
        }
        compressAndLimitInPlace(audio, 0.30f, 4.5f, 0.82f);
        // With a configured volume of 1.0 the gain is 0.88.
        applyGainInPlace(audio, 0.88f * (float) mgr.getVoiceVolume());
        // Fade length is an eighth of the clip clamped to 80..1200 samples; a 4000-sample clip
        // fades over 500 samples, a 48000-sample clip over 1200.
        applyFadeInOut(audio, Math.min(1200, Math.max(80, audio.length / 8)));

        // Every play gets a fresh random channel id, so clips from the same bot can overlap on
        // separate channels.
        EntityAudioChannel channel = TStarVoicePlugin.SERVER_API.createEntityAudioChannel(UUID.randomUUID(), TStarVoicePlugin.API.fromEntity(bot));
        if (channel == null) {
            return;
        }

        channel.setDistance(PLAYBACK_DISTANCE);
        channel.setWhispering(false);

        OpusEncoder encoder = TStarVoicePlugin.API.createEncoder();
        // The encoder belongs to this one player and is closed from the stop callback; close
        // errors are swallowed.
        AudioPlayer player = TStarVoicePlugin.SERVER_API.createAudioPlayer(channel, encoder, audio);
        player.setOnStopped(() -> {
            try {
                encoder.close();
            } catch (Throwable ignored) {
            }
        });
        player.startPlaying();
    }

    private static Path resolveGameDirectory(BotManagerImpl manager) {
        if (manager != null && manager.getServer() != null) {
            return manager.getServer().getServerDirectory();
        }
        return null;
    }

    /**
     * Does nothing in recording mode; otherwise clears the current mode's clips and the scanner's
     * state, then scans the game directory again.
     */
    public static void forceDiskRescanNow() {
        BotManagerImpl mgr = getManager();
        if (mgr == null || !mgr.isVoicePersonaEnabled()) {
            return;
        }

        VoiceSourceMode mode = mgr.getVoiceSourceMode();
        if (mode == VoiceSourceMode.IN_GAME_RECORDING) {
            return;
        }

        Path gameDir = resolveGameDirectory(mgr);
        if (gameDir == null) {
            return;
        }

        CLIP_LIBRARY.clearMode(mode);
        DISK_SCANNER.clear();
        DISK_SCANNER.scanAndImportIfDue(gameDir, mode, CLIP_LIBRARY);
    }

    /**
     * Reverse, when enabled, runs on every clip before the branch below; the other effects then
     * either pitch-shift or chain random effects, never both.
     */
    private static short[] applyConfiguredFx(short[] input, BotManagerImpl mgr) {
        short[] audio = Arrays.copyOf(input, input.length);
        if (mgr.isVoiceFxReverseEnabled()) {
            audio = reverse(audio);
        }

        // Half of the clips only get a pitch shift, the rest get a random effect chain
        boolean pitchOnly = RANDOM.nextBoolean();
        if (pitchOnly) {
            float pitchRatio = chooseBiasedPitchRatio();
            // Ratios within 0.015 of 1.0 leave the clip unchanged.
            if (Math.abs(pitchRatio - 1.0f) > 0.015f) {
                audio = naivePitchResample(audio, pitchRatio);
            }
            return audio;
        }
        List<Fx> effects = pickRandomEffects(mgr);
        for (Fx fx : effects) {
            switch (fx) {
                case RADIO -> applyRadioEffectInPlace(audio);
                case REVERB -> applyReverbInPlace(audio);
                case LOW_QUALITY -> applyLowQualityInPlace(audio);
                case BASS_BOOST -> applyBassBoostInPlace(audio);
            }
        }

        return audio;
    }

    /**
     * A null manager enables every effect. The result is a view of the first 1..n entries of the
     * shuffled list, so with three enabled effects one, two or three are applied.
     */
    private static List<Fx> pickRandomEffects(BotManagerImpl mgr) {
        ArrayList<Fx> list = new ArrayList<>();
        if (mgr == null || mgr.isVoiceFxRadioEnabled()) {
            list.add(Fx.RADIO);
        }
        if (mgr == null || mgr.isVoiceFxReverbEnabled()) {
            list.add(Fx.REVERB);
        }
        if (mgr == null || mgr.isVoiceFxLowQualityEnabled()) {
            list.add(Fx.LOW_QUALITY);
        }
        if (mgr == null || mgr.isVoiceFxBassBoostEnabled()) {
            list.add(Fx.BASS_BOOST);
        }
        if (list.isEmpty()) {
            return List.of();
        }
        Collections.shuffle(list, RANDOM);
        int count = 1 + RANDOM.nextInt(list.size());
        return list.subList(0, count);
    }

    /**
     * Without a manager clips are drawn from the in-game recording pool.
     */
    private static VoiceClipData getWeightedRandomClip() {
        BotManagerImpl mgr = getManager();
        VoiceSourceMode mode = mgr != null ? mgr.getVoiceSourceMode() : VoiceSourceMode.IN_GAME_RECORDING;
        return CLIP_LIBRARY.getWeightedRandom(mode, RANDOM);
    }

    private static void addClip(VoiceClipData clip) {
        CLIP_LIBRARY.addClip(clip);
    }

    private static boolean isUseful(short[] samples) {
        ClipStats stats = analyze(samples);
        return stats.peak >= MIN_PEAK_TO_KEEP && stats.rms >= MIN_RMS_TO_KEEP;
    }

    /**
     * Peak is the largest absolute sample, computed on int so -32768 yields 32768; RMS is 0 for an
     * empty array instead of dividing by zero.
     */
    private static ClipStats analyze(short[] samples) {
        int peak = 0;
        double sumSq = 0.0;
        for (short s : samples) {
            int a = Math.abs(s);
            if (a > peak) {
                peak = a;
            }
            sumSq += (double) s * s;
        }
        double rms = samples.length == 0 ? 0.0 : Math.sqrt(sumSq / samples.length);
        return new ClipStats(peak, rms);
    }

    /**
     * Peak is normalised against 12000 and RMS against 5000, each capped at 1, and peak is cubed
     * so loud clips dominate. Peak 6000 and RMS 2500 give 0.10 + 8 * 0.125 + 4.5 * 0.25 = 2.225;
     * full-scale values give 12.6.
     */
    private static double computeWeight(int peak, double rms) {
        double peakNorm = clamp01(peak / 12000.0);
        double rmsNorm = clamp01(rms / 5000.0);
        return 0.10 + (8.0 * peakNorm * peakNorm * peakNorm) + (4.5 * rmsNorm * rmsNorm);
    }

    /**
     * 45 percent of picks land in 0.62..0.80, 35 percent in 0.80..0.95, 15 percent in 0.95..1.03
     * and 5 percent in 1.03..1.12, so most shifts go below 1.0.
     */
    private static float chooseBiasedPitchRatio() {
        float r = RANDOM.nextFloat();
        if (r < 0.45f) {
            return 0.62f + (RANDOM.nextFloat() * 0.18f);
        }
        if (r < 0.80f) {
            return 0.80f + (RANDOM.nextFloat() * 0.15f);
        }
        if (r < 0.95f) {
            return 0.95f + (RANDOM.nextFloat() * 0.08f);
        }
        return 1.03f + (RANDOM.nextFloat() * 0.09f);
    }

    private static BotManagerImpl getManager() {
        return TerminatorStarMod.getInstance() != null ? TerminatorStarMod.getInstance().getManager() : null;
    }

    private static short[] reverse(short[] in) {
        short[] out = new short[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[in.length - 1 - i];
        }
        return out;
    }

    /**
     * Soft clipping through tanh; drive is floored at 0.1, and since tanh stays within -1..1 the
     * scaled result never exceeds the 16-bit range.
     */
    private static void saturateInPlace(short[] pcm, float drive) {
        float d = Math.max(0.1f, drive);
        for (int i = 0; i < pcm.length; i++) {
            float x = pcm[i] / 32768.0f;
            x *= d;
            x = (float) Math.tanh(x);
            int s = (int) (x * 32767.0f);
            if (s > Short.MAX_VALUE) {
                s = Short.MAX_VALUE;
            }
            if (s < Short.MIN_VALUE) {
                s = Short.MIN_VALUE;
            }
            pcm[i] = (short) s;
        }
    }

    /**
     * Linear interpolation with the ratio clamped to 0.25..2.0; output length is input length
     * divided by the ratio, so 1000 samples at 0.8 become 1250, stretched and lower. Because i
     * stays below length/ratio, i0 never passes the last index, and i1 is clamped for the final
     * sample.
     */
    private static short[] naivePitchResample(short[] in, float ratio) {
        if (in.length == 0) {
            return in;
        }

        float r = Math.max(0.25f, Math.min(2.0f, ratio));
        int outLen = Math.max(1, (int) (in.length / r));
        short[] out = new short[outLen];

        for (int i = 0; i < outLen; i++) {
            float src = i * r;
            int i0 = (int) src;
            int i1 = Math.min(in.length - 1, i0 + 1);
            float t = src - i0;

            float v = (in[i0] * (1.0f - t)) + (in[i1] * t);
            out[i] = (short) v;
        }

        return out;
    }

    /**
     * Two one-pole low-passes with different speeds are subtracted to leave a mid band, which is
     * boosted, soft-clipped and scaled so peaks stay under 24000.
     */
    private static void applyRadioEffectInPlace(short[] pcm) {
        float fastLp = 0.0f;
        float slowLp = 0.0f;

        for (int i = 0; i < pcm.length; i++) {
            float x = pcm[i] / 32768.0f;

            fastLp += 0.35f * (x - fastLp);
            slowLp += 0.07f * (x - slowLp);
            float band = (fastLp - slowLp) * 2.1f;

            band = (float) Math.tanh(band * 1.4f);
            int s = (int) (band * 24000.0f);
            if (s > Short.MAX_VALUE) {
                s = Short.MAX_VALUE;
            }
            if (s < Short.MIN_VALUE) {
                s = Short.MIN_VALUE;
            }
            pcm[i] = (short) s;
        }
    }

    /**
     * Two feedback delay lines of 3200 and 6100 samples, with feedback 0.38 and 0.28, are mixed
     * under the dry signal; for clips shorter than a delay the line shrinks to the clip length.
     */
    private static void applyReverbInPlace(short[] pcm) {
        if (pcm.length == 0) {
            return;
        }

        int d1 = Math.min(pcm.length, 3200);
        int d2 = Math.min(pcm.length, 6100);
        float[] buf1 = new float[d1];
        float[] buf2 = new float[d2];
        int p1 = 0;
        int p2 = 0;

        for (int i = 0; i < pcm.length; i++) {
            float x = pcm[i] / 32768.0f;
            float e1 = buf1[p1];
            float e2 = buf2[p2];

            float wet = (x * 0.78f) + (e1 * 0.22f) + (e2 * 0.16f);
            buf1[p1] = x + (e1 * 0.38f);
            buf2[p2] = x + (e2 * 0.28f);
            p1++;
            p2++;

            if (p1 >= d1) {
                p1 = 0;
            }
            if (p2 >= d2) {
                p2 = 0;
            }

            int s = (int) (wet * 32767.0f);
            if (s > Short.MAX_VALUE) {
                s = Short.MAX_VALUE;
            }
            if (s < Short.MIN_VALUE) {
                s = Short.MIN_VALUE;
            }
            pcm[i] = (short) s;
        }
    }

    /**
     * Each clip gets a random hold of 2 to 6 samples and a depth of 6 to 8 bits. At 6 bits the
     * step is 1024, and integer division rounds toward zero, so 1500 becomes 1024 and -1500
     * becomes -1024.
     */
    private static void applyLowQualityInPlace(short[] pcm) {
        int hold = 2 + RANDOM.nextInt(5);
        int bitDepth = 6 + RANDOM.nextInt(3);
        int quant = 1 << (16 - bitDepth);
        short last = 0;

        for (int i = 0; i < pcm.length; i++) {
            if ((i % hold) == 0) {
                last = pcm[i];
            }

            int crushed = (last / quant) * quant;
            if (crushed > Short.MAX_VALUE) {
                crushed = Short.MAX_VALUE;
            }
            if (crushed < Short.MIN_VALUE) {
                crushed = Short.MIN_VALUE;
            }
            pcm[i] = (short) crushed;
        }
    }

    /**
     * A slow one-pole low-pass is added back at 0.85 of its level, so low frequencies nearly
     * double while loud results are clamped to 16 bits.
     */
    private static void applyBassBoostInPlace(short[] pcm) {
        float low = 0.0f;

        for (int i = 0; i < pcm.length; i++) {
            float x = pcm[i] / 32768.0f;
            low += 0.045f * (x - low);

            float y = x + (low * 0.85f);
            int s = (int) (y * 32767.0f);
            if (s > Short.MAX_VALUE) {
                s = Short.MAX_VALUE;
            }
            if (s < Short.MIN_VALUE) {
                s = Short.MIN_VALUE;
            }
            pcm[i] = (short) s;
        }
    }

    /**
     * Threshold is clamped to 0.05..0.95, ratio to at least 1, and the ceiling to the
     * threshold..0.99 range. With 0.30 and 4.5, an input of 0.6 becomes 0.30 + 0.30 / 4.5, about
     * 0.367.
     */
    private static void compressAndLimitInPlace(short[] pcm, float threshold, float ratio, float hardLimit) {
        float th = Math.max(0.05f, Math.min(0.95f, threshold));
        float ra = Math.max(1.0f, ratio);
        float lim = Math.max(th, Math.min(0.99f, hardLimit));

        for (int i = 0; i < pcm.length; i++) {
            float x = pcm[i] / 32768.0f;
            float sign = Math.signum(x);
            float a = Math.abs(x);
            if (a > th) {
                a = th + ((a - th) / ra);
            }
            if (a > lim) {
                a = lim;
            }
            pcm[i] = (short) (sign * a * 32767.0f);
        }
    }

    /**
     * Products are truncated toward zero and clamped, so gains above 1 clip instead of wrapping.
     */
    private static void applyGainInPlace(short[] pcm, float gain) {
        for (int i = 0; i < pcm.length; i++) {
            int s = (int) (pcm[i] * gain);
            if (s > Short.MAX_VALUE) {
                s = Short.MAX_VALUE;
            }
            if (s < Short.MIN_VALUE) {
                s = Short.MIN_VALUE;
            }
            pcm[i] = (short) s;
        }
    }

    /**
     * Both ends ramp linearly from zero; the ramp is limited to half the clip so the fade-in and
     * fade-out never overlap.
     */
    private static void applyFadeInOut(short[] pcm, int fadeSamples) {
        if (pcm.length == 0 || fadeSamples <= 0) {
            return;
        }

        int f = Math.min(fadeSamples, pcm.length / 2);
        for (int i = 0; i < f; i++) {
            float g = i / (float) f;
            pcm[i] = (short) (pcm[i] * g);
            int j = pcm.length - 1 - i;
            pcm[j] = (short) (pcm[j] * g);
        }
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    private static final class BotPlaybackState {

        /**
         * The first playback waits a full random delay, read from the manager when the state is
         * created.
         */
        private int cooldownTicks = randomPlaybackDelay(getManager());

        private void tick(Bot bot) {
            if (cooldownTicks > 0) {
                cooldownTicks--;
                return;
            }

            VoiceClipData clip = getWeightedRandomClip();
            // With no clip available the bot retries after 20 ticks instead of a full delay.
            if (clip == null) {
                cooldownTicks = 20;
                return;
            }

            playClipThroughBot(bot, clip);
            cooldownTicks = randomPlaybackDelay(getManager());
        }
    }

    private static final class SpeakerState {

        private final OpusDecoder decoder;
        private final ShortCollector collector = new ShortCollector();
        /**
         * A new target is drawn at creation and after every cut, so consecutive clips from one
         * speaker differ in length.
         */
        private int targetLength = randomChopLength(getManager());

        private SpeakerState(OpusDecoder decoder) {
            this.decoder = decoder;
        }

        private void accept(UUID source, short[] pcm) {
            collector.append(pcm);

            // A loop rather than a single check, so one large append can yield several clips.
            while (collector.size() >= targetLength) {
                short[] clipSamples = collector.takeFront(targetLength);

                // Quiet chunks are discarded but still consume their samples and trigger a new
                // target length.
                if (isUseful(clipSamples)) {
                    ClipStats stats = analyze(clipSamples);
                    BotVoiceService.addClip(new VoiceClipData(
                        source,
                        clipSamples,
                        stats.peak,
                        stats.rms,
                        computeWeight(stats.peak, stats.rms),
                        VoiceSourceMode.IN_GAME_RECORDING,
                        source.toString(),
                        SAMPLE_RATE,
                        System.currentTimeMillis()
                    ));
                }

                targetLength = randomChopLength(getManager());
            }
        }

        private void close() {
            try {
                decoder.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Growable PCM buffer starting at 16384 samples; capacity doubles until a write fits and is
     * never reduced.
     */
    private static final class ShortCollector {

        private short[] data = new short[16384];
        private int size = 0;

        private int size() {
            return size;
        }

        private void append(short[] in) {
            ensure(size + in.length);
            System.arraycopy(in, 0, data, size, in.length);
            size += in.length;
        }

        /**
         * Returns at most the buffered amount and shifts the remainder to index 0, so each call
         * costs time proportional to what is left.
         */
        private short[] takeFront(int len) {
            int n = Math.min(len, size);
            short[] out = new short[n];
            System.arraycopy(data, 0, out, 0, n);

            int remain = size - n;
            if (remain > 0) {
                System.arraycopy(data, n, data, 0, remain);
            }
            size = remain;
            return out;
        }

        private void ensure(int wanted) {
            if (wanted <= data.length) {
                return;
            }
            int newCap = data.length;
            while (newCap < wanted) {
                newCap *= 2;
            }
            data = Arrays.copyOf(data, newCap);
        }
    }

    private static final class ClipStats {

        private final int peak;
        private final double rms;

        private ClipStats(int peak, double rms) {
            this.peak = peak;
            this.rms = rms;
        }
    }
}
