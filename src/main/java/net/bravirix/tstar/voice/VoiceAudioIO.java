/*
 * Loads a WAV or MP3 file into a single channel of signed 16-bit samples, averaging channels first
 * and resampling last so every clip readAudio returns is tagged 48000 Hz. It also offers editing
 * steps on such sample arrays, namely crop, peak normalisation, a six-second cap and linear
 * resampling, and writes a result as a mono 16-bit PCM WAV file.
 */
package net.bravirix.tstar.voice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

// Voice clip audio: 16-bit mono PCM, decoded from .wav/.mp3 at 48000 Hz, written back as WAV.
public final class VoiceAudioIO {

    private static final int SAMPLE_RATE = 48000;
    /**
     * limitToMaxDuration keeps at most sampleRate * 6 samples, 288000 at 48000 Hz.
     */
    private static final int MAX_SECONDS = 6;

    private VoiceAudioIO() {}

    public record PcmClip(short[] samples, int sampleRate) {
        public double durationSeconds() {
            // For example, 96000 samples at 48000 Hz last 2.0 seconds; a rate of zero or less
            // gives 0 instead of dividing by it.
            return sampleRate <= 0 ? 0.0 : samples.length / (double) sampleRate;
        }
    }

    public static PcmClip readAudio(Path file) throws IOException {
        // The extension test is case-insensitive, so CLIP.MP3 is read as MP3; other extensions are
        // rejected without opening the file.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        short[] samples;
        if (name.endsWith(".wav")) {
            samples = readWav(file);
        } else if (name.endsWith(".mp3")) {
            samples = readMp3(file);
        } else {
            throw new IOException("Unsupported audio file: " + file.getFileName());
        }
        if (samples.length == 0) {
            throw new IOException("No audio in " + file.getFileName());
        }
        return new PcmClip(samples, SAMPLE_RATE);
    }

    private static short[] readWav(Path file) throws IOException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            AudioFormat src = in.getFormat();
            // The channel count can be AudioSystem.NOT_SPECIFIED (-1); treating that as one
            // channel keeps the frame-size arithmetic positive.
            int channels = Math.max(1, src.getChannels());
            float rate = src.getSampleRate();
            // Asks Java Sound for signed 16-bit little-endian samples at the source rate and
            // channel count, so the bytes can be read as shorts below. An unsupported conversion
            // throws IllegalArgumentException, which is rethrown as IOException.
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels * 2, rate, false);
            byte[] bytes;
            try (AudioInputStream converted = AudioSystem.getAudioInputStream(pcm, in)) {
                bytes = converted.readAllBytes();
            }

            int frames = bytes.length / (2 * channels);
            short[] interleaved = new short[frames * channels];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(interleaved);
            return resampleLinear(downmix(interleaved, interleaved.length, channels), Math.round(rate), SAMPLE_RATE);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("Cannot decode WAV " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static short[] readMp3(Path file) throws IOException {
        ShortStream mono = new ShortStream();
        int rate = 0;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            try {
                Header header;
                // Each frame is decoded, averaged to mono and appended, and closeFrame must come
                // before the next readFrame. The rate kept is that of the last frame decoded, and
                // it stays 0 if none was.
                while ((header = bitstream.readFrame()) != null) {
                    SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    int channels = Math.max(1, out.getChannelCount());
                    rate = out.getSampleFrequency();
                    mono.append(downmix(out.getBuffer(), out.getBufferLength(), channels));
                    bitstream.closeFrame();
                }
            } finally {
                bitstream.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot decode MP3 " + file.getFileName() + ": " + e.getMessage(), e);
        }
        if (rate <= 0) {
            throw new IOException("No MP3 frames in " + file.getFileName());
        }
        return resampleLinear(mono.toArray(), rate, SAMPLE_RATE);
    }

    /**
     * Sums each frame's channels in an int so the total cannot overflow a short, and the division
     * truncates toward zero, so stereo 100 and -51 give 24. Only the first length values are read.
     */
    private static short[] downmix(short[] interleaved, int length, int channels) {
        int frames = length / channels;
        short[] out = new short[frames];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += interleaved[f * channels + c];
            }
            out[f] = (short) (sum / channels);
        }
        return out;
    }

    /**
     * Seconds become sample indices by rounding; negative times clamp to 0, and the end is kept
     * between start and the array length. At 48000 Hz, 0.5 to 1.25 s copies samples 24000 to
     * 60000, and an end before the start gives an empty array.
     */
    public static short[] crop(short[] samples, int sampleRate, double startSeconds, double endSeconds) {
        int start = (int) Math.round(Math.max(0.0, startSeconds) * sampleRate);
        int end = (int) Math.round(Math.max(0.0, endSeconds) * sampleRate);
        start = Math.min(start, samples.length);
        end = Math.max(start, Math.min(end, samples.length));
        return Arrays.copyOfRange(samples, start, end);
    }

    public static short[] normalizePeak(short[] samples, int targetPeak) {
        int peak = 0;
        for (short s : samples) {
            peak = Math.max(peak, Math.abs(s));
        }
        if (peak == 0) {
            return Arrays.copyOf(samples, samples.length);
        }

        // A peak of 8000 with targetPeak 16000 gives a gain of 2.0, and results beyond the 16-bit
        // range are clamped; silent input is returned as a plain copy.
        double gain = targetPeak / (double) peak;
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            out[i] = clamp(Math.round(samples[i] * gain));
        }
        return out;
    }

    public static short[] limitToMaxDuration(short[] samples, int sampleRate) {
        int max = sampleRate * MAX_SECONDS;
        return samples.length > max ? Arrays.copyOf(samples, max) : samples;
    }

    public static short[] resampleLinear(short[] samples, int fromRate, int toRate) {
        // Equal or non-positive rates and empty input return the input array itself, not a copy.
        if (fromRate <= 0 || toRate <= 0 || fromRate == toRate || samples.length == 0) {
            return samples;
        }

        // Output length scales with the rate ratio, so 44100 samples at 44100 Hz become 48000 at
        // 48000 Hz. Each output sample reads input position i * step (0.91875 here) and blends the
        // two neighbouring samples, and i1 is clamped at the end, so the last sample repeats.
        int outLength = (int) Math.max(1, Math.round(samples.length * (double) toRate / fromRate));
        short[] out = new short[outLength];
        double step = fromRate / (double) toRate;
        for (int i = 0; i < outLength; i++) {
            double pos = i * step;
            int i0 = Math.min(samples.length - 1, (int) pos);
            int i1 = Math.min(samples.length - 1, i0 + 1);
            double t = pos - i0;
            out[i] = clamp(Math.round(samples[i0] * (1.0 - t) + samples[i1] * t));
        }
        return out;
    }

    public static void writeWav(Path file, short[] samples, int sampleRate) throws IOException {
        int dataBytes = samples.length * 2;
        // Fixed 44-byte RIFF header; the RIFF size field is 36 plus the data bytes, which is the
        // file length minus the eight bytes of the RIFF tag and size.
        ByteBuffer buf = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(36 + dataBytes).put(new byte[] {'W', 'A', 'V', 'E'});
        buf.put(new byte[] {'f', 'm', 't', ' '}).putInt(16)
            .putShort((short) 1)              // PCM
            .putShort((short) 1)              // mono
            .putInt(sampleRate)
            .putInt(sampleRate * 2)           // byte rate
            .putShort((short) 2)              // block align
            .putShort((short) 16);            // bits per sample
        buf.put(new byte[] {'d', 'a', 't', 'a'}).putInt(dataBytes);
        for (short s : samples) {
            buf.putShort(s);
        }
        // The whole file is built in memory and written in one call; Files.newOutputStream with no
        // options creates or truncates the file.
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(buf.array());
        }
    }

    private static short clamp(long v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /**
     * Growable short buffer for the MP3 path: capacity doubles, or jumps to exactly what is needed
     * when doubling is not enough.
     */
    private static final class ShortStream {
        private short[] data = new short[48000];
        private int size;

        private void append(short[] in) {
            if (size + in.length > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + in.length));
            }
            System.arraycopy(in, 0, data, size, in.length);
            size += in.length;
        }

        private short[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }
}
