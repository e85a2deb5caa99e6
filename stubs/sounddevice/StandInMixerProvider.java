// Stand-in for a sound card (Java Sound device): plain replacement, these machines have no audio hardware.
// Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider: offers the one stand-in mixer.
package sounddevice;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
