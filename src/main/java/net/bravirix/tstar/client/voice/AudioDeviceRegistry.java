/*
 * Enumerates the Java Sound mixers that can supply a capture line and wraps each one as an
 * AudioDeviceInfo. Nothing is cached: lookup by id and the default choice both re-run the full
 * enumeration, so results reflect the devices present at call time. Ids are rebuilt the same way
 * on each pass, which is what lets a stored id be matched again later.
 */
package net.bravirix.tstar.client.voice;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class AudioDeviceRegistry {
	private AudioDeviceRegistry() {
	}

	public static List<AudioDeviceInfo> listInputDevices(float sampleRate) {
		List<AudioDeviceInfo> out = new ArrayList<>();
		// With no format given, the support check only asks whether the mixer offers any
		// TargetDataLine at all.
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, null);
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			// Any failure while probing one mixer, even an Error, skips only that mixer and the
			// scan goes on.
			try {
				Mixer mixer = AudioSystem.getMixer(mixerInfo);
				if (!mixer.isLineSupported(info)) {
					continue;
				}

				Line.Info[] targets = mixer.getTargetLineInfo();
				if (targets == null || targets.length == 0) {
					continue;
				}

				// Name, vendor and version joined by '|', e.g. "Mic", "V", "1" gives "Mic|V|1";
				// mixers with identical triples share an id.
				String id = mixerInfo.getName() + "|" + mixerInfo.getVendor() + "|" + mixerInfo.getVersion();
				String display = mixerInfo.getName() + " - " + mixerInfo.getDescription();
				out.add(new AudioDeviceInfo(id, display, mixerInfo));
			} catch (Throwable ignored) {
			}
		}

		return out;
	}

	public static AudioDeviceInfo findById(String id, float sampleRate) {
		if (id == null || id.isBlank()) {
			return null;
		}

		// The list is rebuilt on each call and the first device whose id matches wins.
		for (AudioDeviceInfo info : listInputDevices(sampleRate)) {
			if (id.equals(info.id())) {
				return info;
			}
		}

		return null;
	}

	public static AudioDeviceInfo defaultDevice(float sampleRate) {
		List<AudioDeviceInfo> devices = listInputDevices(sampleRate);
		// The first enumerated device, or null when no capture mixer exists.
		return devices.isEmpty() ? null : devices.get(0);
	}
}
