// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/**
 * This stub keeps only the id; the game's record also carries a name.
 */
public record NameAndId(UUID id) {
    public NameAndId(GameProfile profile) {
        this(profile.id());
    }
}
