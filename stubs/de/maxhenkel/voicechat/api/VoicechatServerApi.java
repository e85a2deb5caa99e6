// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public class VoicechatServerApi extends VoicechatApi {

    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        return new EntityAudioChannel(channelId, entity);
    }

    public AudioPlayer createAudioPlayer(EntityAudioChannel channel, OpusEncoder encoder, short[] audio) {
        return new AudioPlayer(channel, encoder, audio);
    }
}
