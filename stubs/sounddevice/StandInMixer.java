// Stand-in for a sound card (Java Sound device): plain replacement, these machines have no audio hardware.
// One device with a microphone (TargetDataLine reading the WAV file named by -Dsounddevice.mic) and a speaker
// (SourceDataLine reporting on standard output what it played); 16-bit signed little-endian mono PCM at any rate.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class StandInMixer implements Mixer, PlainLine {

    static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
        AudioSystem.NOT_SPECIFIED, false);
    private static final DataLine.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, FORMAT);
    private static final DataLine.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMAT);
    private static final Mixer.Info INFO = new DeviceInfo();

    private boolean open;

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {SPEAKER};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {MICROPHONE};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return info.matches(SPEAKER) ? new Line.Info[] {SPEAKER} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return info.matches(MICROPHONE) ? new Line.Info[] {MICROPHONE} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(MICROPHONE) || info.matches(SPEAKER);
    }

    @Override
    public Line getLine(Line.Info info) {
        if (info.matches(MICROPHONE)) {
            return new MicrophoneLine(MICROPHONE);
        }
        if (info.matches(SPEAKER)) {
            return new SpeakerLine(SPEAKER);
        }
        throw new IllegalArgumentException("Line not supported: " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty, even while lines are open, unlike Java Sound mixers, which list their open
     * source lines; getTargetLines does the same.
     */
    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    private static final class DeviceInfo extends Mixer.Info {
        private DeviceInfo() {
            super("Stand-in Sound Device", "stubs", "WAV file microphone, console speaker", "1.0");
        }
    }
}
