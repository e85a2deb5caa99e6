/*
 * Thin client-side wrappers that delegate window cropping and the duration cap to VoiceAudioIO,
 * adding no logic of their own.
 */
package net.bravirix.tstar.client.voice;

import net.bravirix.tstar.voice.VoiceAudioIO;

public final class ClipCropper {
	private ClipCropper() {
	}

	public static short[] cropToWindow(short[] input, int sampleRate, double startSeconds, double endSeconds) {
		return VoiceAudioIO.crop(input, sampleRate, startSeconds, endSeconds);
	}

	public static short[] cropToMaxSixSeconds(short[] input, int sampleRate) {
		return VoiceAudioIO.limitToMaxDuration(input, sampleRate);
	}
}
