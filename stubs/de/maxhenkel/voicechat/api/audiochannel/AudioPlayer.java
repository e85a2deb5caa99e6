// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
// Plays 48 kHz mono PCM on a channel: encodes it frame by frame (20 ms, 960 samples) with the Opus encoder
// and reports on standard output which entity played how many frames, and their peak (there is no client to send them to).
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.Arrays;
import java.util.Locale;

import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public class AudioPlayer {

    private final EntityAudioChannel channel;
    private final OpusEncoder encoder;
    private final short[] audio;
    private Runnable onStopped;
    private boolean played;

    public AudioPlayer(EntityAudioChannel channel, OpusEncoder encoder, short[] audio) {
        this.channel = channel;
        this.encoder = encoder;
        this.audio = audio;
    }

    public void setOnStopped(Runnable onStopped) {
        this.onStopped = onStopped;
    }

    public void startPlaying() {
        if (played) {
            return;
        }
        played = true;
        int frames = 0;
        long bytes = 0;
        int peak = 0;
        for (short s : audio) peak = Math.max(peak, Math.abs(s));
        for (int i = 0; i < audio.length; i += OpusEncoder.FRAME_SIZE) {
            short[] frame = Arrays.copyOfRange(audio, i, Math.min(audio.length, i + OpusEncoder.FRAME_SIZE));
            bytes += encoder.encode(frame).length;
            frames++;
        }
        System.out.println(String.format(Locale.ROOT,
            "[voicechat] audio player on entity %s played %d frames (%.2f s, %d samples, peak %d, %d Opus bytes), distance %.1f%s",
            describe(channel.getEntity().getEntity()), frames, audio.length / (double) OpusEncoder.SAMPLE_RATE,
            audio.length, peak, bytes, channel.getDistance(), channel.isWhispering() ? ", whispering" : ""));
        if (onStopped != null) {
            onStopped.run();
        }
    }

    private static String describe(Object entity) {
        if (entity instanceof net.minecraft.world.entity.Entity e) {
            return e.getName().getString() + " (" + e.getUUID() + ")";
        }
        return String.valueOf(entity);
    }
}
