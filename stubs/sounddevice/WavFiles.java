// Stand-in for a sound card (Java Sound device): plain replacement, these machines have no audio hardware.
// Reads a WAV file as 16-bit mono PCM at a wanted sample rate (channels averaged, linear resampling).
package sounddevice;

import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class WavFiles {

    public static short[] readMono(Path file, int sampleRate) throws IOException {
        byte[] bytes;
        int channels;
        float fileRate;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat src = in.getFormat();
            channels = Math.max(1, src.getChannels());
            fileRate = src.getSampleRate();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, fileRate, 16, channels, channels * 2, fileRate, false);
            try (AudioInputStream converted = AudioSystem.getAudioInputStream(pcm, in)) {
                bytes = converted.readAllBytes();
            }
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        int frames = bytes.length / (2 * channels);
        short[] mono = new short[frames];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                int i = (f * channels + c) * 2;
                sum += (short) ((bytes[i + 1] << 8) | (bytes[i] & 0xFF));
            }
            mono[f] = (short) (sum / channels);
        }
        return resample(mono, Math.round(fileRate), sampleRate);
    }

    private static short[] resample(short[] in, int fromRate, int toRate) {
        if (fromRate == toRate || in.length == 0 || fromRate <= 0) {
            return in;
        }
        int outLen = (int) Math.max(1, Math.round(in.length * (double) toRate / fromRate));
        short[] out = new short[outLen];
        double step = fromRate / (double) toRate;
        for (int i = 0; i < outLen; i++) {
            double pos = i * step;
            int i0 = Math.min(in.length - 1, (int) pos);
            int i1 = Math.min(in.length - 1, i0 + 1);
            double t = pos - i0;
            out[i] = (short) Math.round(in[i0] * (1.0 - t) + in[i1] * t);
        }
        return out;
    }
}
