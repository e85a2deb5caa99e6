// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
// A channel whose sound comes from an entity's position.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Entity;

public class EntityAudioChannel {

    private final Entity entity;
    private float distance = 48f;
    private boolean whispering;

    public EntityAudioChannel(UUID id, Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public boolean isWhispering() {
        return whispering;
    }

    public void setWhispering(boolean whispering) {
        this.whispering = whispering;
    }
}
