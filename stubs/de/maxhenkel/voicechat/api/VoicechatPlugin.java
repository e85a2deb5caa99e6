// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {

    String getPluginId();

    /**
     * Abstract here; the voice chat API gives both methods empty defaults.
     */
    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}
