/*
 * Immutable record pairing an input device's lookup id and display label with its Java Sound mixer
 * descriptor.
 */
package net.bravirix.tstar.client.voice;

import javax.sound.sampled.Mixer;

public record AudioDeviceInfo(String id, String displayName, Mixer.Info mixerInfo) {
}
