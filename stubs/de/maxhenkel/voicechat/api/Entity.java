// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
// Wraps a game entity (net.minecraft.world.entity.Entity) for the voice chat.
package de.maxhenkel.voicechat.api;

public class Entity {

    private final Object entity;

    public Entity(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
