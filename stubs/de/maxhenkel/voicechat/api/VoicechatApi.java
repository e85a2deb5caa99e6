// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public class VoicechatApi {

    public OpusDecoder createDecoder() {
        return new OpusDecoder();
    }

    public OpusEncoder createEncoder() {
        return new OpusEncoder();
    }

    public Entity fromEntity(Object entity) {
        return new Entity(entity);
    }
}
