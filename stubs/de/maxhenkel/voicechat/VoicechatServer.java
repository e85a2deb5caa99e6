// Stand-in for Simple Voice Chat (the mod's server side): plain replacement so the mod runs without the voice chat mod.
// The host example starts it with the `voicechat` entrypoints when the server starts, stops it when the server stops,
// and lets a player speak a WAV file (`mic FILE.wav`): 20 ms Opus frames fired as MicrophonePacketEvents.
package de.maxhenkel.voicechat;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import sounddevice.WavFiles;

public final class VoicechatServer {

    private static EventRegistration events;

    public static synchronized void start(List<? extends VoicechatPlugin> plugins) {
        if (events != null) {
            return;
        }
        VoicechatServerApi api = new VoicechatServerApi();
        events = new EventRegistration();
        for (VoicechatPlugin plugin : plugins) {
            plugin.initialize(api);
            plugin.registerEvents(events);
            System.out.println("[voicechat] loaded plugin " + plugin.getPluginId());
        }
        events.dispatch(new VoicechatServerStartedEvent());
        System.out.println("[voicechat] voice chat server started");
    }

    public static synchronized void stop() {
        if (events == null) {
            return;
        }
        events.dispatch(new VoicechatServerStoppedEvent());
        events = null;
        System.out.println("[voicechat] voice chat server stopped");
    }

    // The player speaks the WAV file: 48 kHz mono, split into 960-sample frames, each Opus-encoded and fired.
    public static void mic(net.minecraft.server.level.ServerPlayer player, Path wavFile) throws Exception {
        EventRegistration registration;
        synchronized (VoicechatServer.class) {
            registration = events;
        }
        if (registration == null) {
            System.out.println("[voicechat] voice chat server is not running");
            return;
        }
        short[] pcm = WavFiles.readMono(wavFile, OpusEncoder.SAMPLE_RATE);
        VoicechatConnection connection = new VoicechatConnection(new ServerPlayer(player));
        OpusEncoder encoder = new OpusEncoder();
        int frames = 0;
        try {
            for (int i = 0; i < pcm.length; i += OpusEncoder.FRAME_SIZE) {
                short[] frame = Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + OpusEncoder.FRAME_SIZE));
                registration.dispatch(new MicrophonePacketEvent(connection, new MicrophonePacket(encoder.encode(frame))));
                frames++;
            }
        } finally {
            encoder.close();
        }
        System.out.println(String.format(Locale.ROOT, "[voicechat] %s spoke %s: %d frames (%.2f s)",
            player.getName().getString(), wavFile.getFileName(), frames, pcm.length / (double) OpusEncoder.SAMPLE_RATE));
    }
}
