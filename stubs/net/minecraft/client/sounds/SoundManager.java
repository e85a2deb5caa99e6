// Stand-in for Minecraft 26.1 (net.minecraft.client): plain replacement so the mod runs without the game.
package net.minecraft.client.sounds;

// Plays client sounds; the stand-in has no audio device, so it plays nothing.
public class SoundManager {
}
