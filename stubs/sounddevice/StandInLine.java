// Stand-in for a sound card (Java Sound device): plain replacement, these machines have no audio hardware.
// What the microphone and speaker lines share: open/start/stop state, format and frame position.
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;

abstract class StandInLine implements DataLine, PlainLine {

    private final DataLine.Info info;
    protected AudioFormat format = new AudioFormat(48000f, 16, 1, true, false);
    protected volatile boolean open;
    protected volatile boolean running;
    protected long frames;

    StandInLine(DataLine.Info info) {
        this.info = info;
    }

    // Checks the format and opens the line; subclasses then prepare their data.
    protected void openWith(AudioFormat wanted) throws LineUnavailableException {
        if (!wanted.matches(StandInMixer.FORMAT) || wanted.getSampleRate() <= 0) {
            throw new IllegalArgumentException("Unsupported format: " + wanted);
        }
        format = wanted;
        frames = 0;
        open = true;
    }

    /**
     * The requested buffer size is ignored, unlike Java Sound lines, which size their buffer as
     * near to it as they can; here it stays a tenth of a second, e.g. 48000 Hz gives 48000 / 10 *
     * 2 = 9600 bytes.
     */
    public void open(AudioFormat wanted, int bufferSize) throws LineUnavailableException {
        open(wanted);
    }

    public abstract void open(AudioFormat wanted) throws LineUnavailableException;

    @Override
    public void open() throws LineUnavailableException {
        open(format);
    }

    @Override
    public void close() {
        running = false;
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public javax.sound.sampled.Line.Info getLineInfo() {
        return info;
    }

    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return Math.max(2, (int) format.getSampleRate() / 10 * 2);
    }

    @Override
    public int available() {
        return getBufferSize();
    }

    @Override
    public int getFramePosition() {
        return (int) frames;
    }

    @Override
    public long getLongFramePosition() {
        return frames;
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (frames * 1_000_000L / format.getSampleRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }
}
