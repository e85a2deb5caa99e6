/*
 * Registers a voice chat plugin under a fixed id and stores the API handles in static fields for
 * other code. It also routes server start, server stop and microphone packet events to
 * BotVoiceService.
 */
package net.bravirix.tstar.voice;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

public class TStarVoicePlugin implements VoicechatPlugin {

    public static VoicechatApi API;
    /**
     * Set in initialize only when the given API is the server-side type; otherwise it keeps its
     * previous value, which starts as null.
     */
    public static VoicechatServerApi SERVER_API;

    @Override
    public String getPluginId() {
        return "tstar_voice_persona";
    }

    @Override
    public void initialize(VoicechatApi api) {
        API = api;
        if (api instanceof VoicechatServerApi serverApi) {
            SERVER_API = serverApi;
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Resetting on both start and stop keeps bot voice state from carrying over between voice
        // server runs.
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> BotVoiceService.reset());
        registration.registerEvent(VoicechatServerStoppedEvent.class, event -> BotVoiceService.reset());
        registration.registerEvent(MicrophonePacketEvent.class, BotVoiceService::onMicrophonePacket);
    }
}
