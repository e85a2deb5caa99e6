// Stand-in for a sound card (Java Sound device): plain replacement, these machines have no audio hardware.
// The microphone: on open, reads the WAV file named by the system property sounddevice.mic (converted to the
// opened rate); read() hands it out, then nothing more (the speaker fell silent): returns 0 after a short wait.
package sounddevice;

import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

class MicrophoneLine extends StandInLine implements TargetDataLine {

    static final String PROPERTY = "sounddevice.mic";

    private byte[] data = new byte[0];
    private int position;

    MicrophoneLine(DataLine.Info info) {
        super(info);
    }

    @Override
    public synchronized void open(AudioFormat wanted) throws LineUnavailableException {
        String file = System.getProperty(PROPERTY);
        if (file == null || file.isBlank()) {
            throw new LineUnavailableException("No microphone: set -D" + PROPERTY + "=FILE.wav");
        }
        openWith(wanted);
        short[] samples;
        try {
            samples = WavFiles.readMono(Path.of(file), Math.round(wanted.getSampleRate()));
        } catch (IOException e) {
            open = false;
            throw new LineUnavailableException("Microphone: " + e.getMessage());
        }
        data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            data[i * 2] = (byte) samples[i];
            data[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        position = 0;
        System.out.println("[sound] microphone opened at " + Math.round(wanted.getSampleRate()) + " Hz: " + file
            + " (" + samples.length + " samples)");
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int n;
        synchronized (this) {
            n = Math.min(len - (len % 2), data.length - position);
            if (open && n > 0) {
                System.arraycopy(data, position, b, off, n);
                position += n;
                frames += n / 2;
                return n;
            }
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    @Override
    public synchronized int available() {
        return data.length - position;
    }

    @Override
    public synchronized void close() {
        if (open) {
            System.out.println("[sound] microphone closed after " + frames + " samples");
        }
        super.close();
    }
}
