// Stand-in for a sound card (Java Sound device): plain replacement, these machines have no audio hardware.
// The speaker: takes what is written and, when closed, reports on standard output how much it played.
package sounddevice;

import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class SpeakerLine extends StandInLine implements SourceDataLine {

    private int peak;

    SpeakerLine(DataLine.Info info) {
        super(info);
    }

    @Override
    public synchronized void open(AudioFormat wanted) throws LineUnavailableException {
        openWith(wanted);
        peak = 0;
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        if (!open) {
            return 0;
        }
        int n = len - (len % 2);
        for (int i = off; i < off + n; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((b[i + 1] << 8) | (b[i] & 0xFF))));
        }
        frames += n / 2;
        return n;
    }

    @Override
    public synchronized void close() {
        if (open) {
            System.out.println(String.format(Locale.ROOT, "[sound] speaker played %d samples (%.2f s at %d Hz, peak %d)",
                frames, frames / (double) format.getSampleRate(), Math.round(format.getSampleRate()), peak));
        }
        super.close();
    }
}
