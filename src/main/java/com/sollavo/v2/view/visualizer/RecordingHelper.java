/*
 * Captures microphone audio on a background thread and converts the saved samples for playback,
 * display and upload. Calls go in order: setPath, then initFile to open the .pcm stream, then
 * startRecording, which starts a thread that reads the recorder, appends to the file and sends
 * column peaks to the visualizer. stopRecording ends that thread and closes the file. Afterwards
 * generateWaveFromRecorded, getCutWavAudio and wavToMp3 read the finished files. The base path,
 * the open stream, the visualizer and the recording flag are state shared between these calls and
 * the thread.
 */
package com.sollavo.v2.view.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the voice message and turns it into the files the recorder screen uses. All files share
 * the base path given to setPath and differ by extension:
 * <ul>
 * <li>.pcm: the raw recording, 16-bit little-endian mono samples at 44.1 kHz, written while
 * recording (a resumed take is appended);</li>
 * <li>.wav: the same samples behind a WAV header, for playback with MediaPlayer;</li>
 * <li>.mp3: the recording encoded for upload (LAME, by the pure-Java jump3r port).</li>
 * </ul>
 * While recording, the loudest sample of every sampling interval goes to the attached visualizer;
 * generateWaveFromRecorded draws a whole recorded file on it instead.
 */
public class RecordingHelper {
    private static final String TAG = "RecordingHelper";

    /**
     * One second of recording is 44100 samples of 2 bytes, 88200 bytes in the .pcm file.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int WAV_HEADER_SIZE = 44;
    private static final int MP3_BITRATE_KBPS = 64;
    private static final int MP3_QUALITY = 5;
    private static final int MP3_CHUNK_SAMPLES = 8192;

    /**
     * Null when no buffer size was reported or construction threw; isInitialized then returns
     * false and startRecording does nothing.
     */
    private AudioRecord audioRecord;
    private int bufferSize;
    private VisualizerView visualizer;
    private int samplingInterval = 100;
    private String path;
    private OutputStream pcmOut;
    private Thread recordingThread;
    /**
     * Volatile because the recording thread polls it in its loop while stopRecording clears it
     * from the caller's thread; without it the loop might never see the change.
     */
    private volatile boolean isRecording;

    public RecordingHelper() {
        // getMinBufferSize reports errors as negative values, so only a positive size goes on to
        // build the recorder, which gets twice that size while each read asks for one.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING);
        if (bufferSize > 0) {
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_IN,
                        ENCODING, bufferSize * 2);
            } catch (IllegalArgumentException | SecurityException e) {
                Log.e(TAG, "Audio recorder cannot be created", e);
                audioRecord = null;
            }
        }
    }

    public boolean isInitialized() {
        // A recorder can be constructed yet left uninitialized, for instance without microphone
        // permission, so its state is checked as well.
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    /**
     * Milliseconds of audio per column sent to the visualizer while recording.
     */
    public void setSamplingInterval(int samplingInterval) {
        // Read once when a recording thread starts, so a change takes effect at the next
        // startRecording; the floor of 1 keeps the column size above zero.
        this.samplingInterval = Math.max(1, samplingInterval);
    }

    public void attachVisualizer(VisualizerView visualizer) {
        this.visualizer = visualizer;
    }

    public void detachVisualizer() {
        visualizer = null;
    }

    /**
     * Base path of the recording's files, without extension.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public int getSamplerate() {
        return SAMPLE_RATE;
    }

    public int getAudioEncoder() {
        return ENCODING;
    }

    /**
     * Opens the .pcm file for the next recording: append continues the current take, otherwise
     * the file starts empty.
     */
    public void initFile(boolean append) throws FileNotFoundException {
        // The previous stream is closed first so its handle is not left open when pcmOut is
        // replaced.
        closePcmFile();
        pcmOut = new BufferedOutputStream(new FileOutputStream(path + ".pcm", append));
    }

    public void startRecording() {
        // A second start while recording would spawn a second thread on the same recorder, so it
        // is ignored.
        if (!isInitialized() || isRecording) {
            return;
        }
        if (pcmOut == null) {
            Log.e(TAG, "startRecording: no file to record into; initFile first");
            return;
        }
        audioRecord.startRecording();
        isRecording = true;
        if (visualizer != null) {
            visualizer.setIsRecording(true);
        }
        // The thread keeps its own reference to the stream it writes, independent of later changes
        // to the field.
        final OutputStream out = pcmOut;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(out);
            }
        }, "VoiceRecorder");
        recordingThread.start();
    }

    public void stopRecording() {
        if (!isRecording) {
            return;
        }
        // Cleared before stopping the recorder so the thread's loop ends after its current read
        // instead of starting another.
        isRecording = false;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stopRecording: recorder was not recording", e);
        }
        if (recordingThread != null) {
            try {
                // Waiting for the thread means its last write has finished before the file is
                // closed below; closing first would make that write fail.
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordingThread = null;
        }
        if (visualizer != null) {
            visualizer.setIsRecording(false);
        }
        closePcmFile();
    }

    public void release() {
        stopRecording();
        closePcmFile();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        visualizer = null;
    }

    /**
     * Draws the recording in the file base path + extension on the visualizer, the whole take
     * spread over the visualizer's width. A .pcm source is also written out as the .wav that the
     * player plays; a .wav source (a trimmed take) is read past its header.
     */
    public void generateWaveFromRecorded(String extension) throws IOException {
        File source = new File(path + extension);
        // Only an extension ending in .wav is read past a header; anything else is read as raw
        // samples from offset 0.
        boolean isWav = extension.endsWith(".wav");
        if (!isWav) {
            // For a .pcm source the .wav is written first, and the wave is then drawn from the
            // .pcm itself.
            writeWav(source, new File(path + ".wav"));
        }
        drawWave(source, isWav ? WAV_HEADER_SIZE : 0);
    }

    /**
     * Writes the trimmed samples in the given .pcm file as the recording's .wav.
     */
    public void getCutWavAudio(String pcmPath) throws IOException {
        writeWav(new File(pcmPath), new File(path + ".wav"));
    }

    /**
     * Encodes the samples of the given file (.pcm, or .wav read past its header) as the
     * recording's .mp3, mono at 64 kbit/s.
     */
    public void wavToMp3(String sourcePath) throws IOException {
        // The 44-byte header is skipped only for a .wav; the rest of the file is read as raw
        // samples.
        long skip = sourcePath.endsWith(".wav") ? WAV_HEADER_SIZE : 0;
        Lame lame = newLame();
        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.out_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        flags.brate = MP3_BITRATE_KBPS;
        flags.quality = MP3_QUALITY;
        flags.write_id3tag_automatic = false;
        flags.findReplayGain = false;
        if (lame.lame_init_params(flags) < 0) {
            throw new IOException("MP3 encoder rejected its settings");
        }

        byte[] pcm = new byte[MP3_CHUNK_SAMPLES * BYTES_PER_SAMPLE];
        int[] samples = new int[MP3_CHUNK_SAMPLES];
        // Output room per chunk is 1.25 times the chunk's samples plus 7200 bytes, 17440 in all,
        // and its length is passed with each call as the limit.
        byte[] mp3 = new byte[(int) (1.25 * MP3_CHUNK_SAMPLES) + 7200];
        try (InputStream in = new BufferedInputStream(new FileInputStream(sourcePath));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(path + ".mp3"))) {
            skipFully(in, skip);
            int count;
            // readFully fills the whole 16384-byte buffer except at the end of the file, so every
            // chunk but the last holds 8192 samples; a trailing odd byte is dropped by the halving
            // below.
            while ((count = readFully(in, pcm)) > 0) {
                int sampleCount = count / BYTES_PER_SAMPLE;
                for (int i = 0; i < sampleCount; i++) {
                    // The encoder takes full-range 32-bit samples: the 16-bit value in the high half.
                    samples[i] = readSample(pcm, i) << 16;
                }
                // The sample array is passed for both channel arguments; a negative return is an
                // encoder error and stops the conversion.
                int written = lame.lame_encode_buffer_int(flags, samples, samples, sampleCount, mp3, 0, mp3.length);
                if (written < 0) {
                    throw new IOException("MP3 encoding failed: " + written);
                }
                out.write(mp3, 0, written);
            }
            // Flush emits what the encoder still holds after the last chunk; without it the end of
            // the recording would be missing from the .mp3.
            int written = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
            if (written > 0) {
                out.write(mp3, 0, written);
            }
        } finally {
            // Runs on success and on any read, write or encoding failure inside the try.
            lame.lame_close(flags);
        }
    }

    private void record(OutputStream out) {
        byte[] buffer = new byte[bufferSize];
        // Samples per visualizer column: with the default 100 ms, 44100 × 100 / 1000 = 4410
        // samples, one column each tenth of a second.
        int samplesPerColumn = Math.max(1, SAMPLE_RATE * samplingInterval / 1000);
        int columnSamples = 0;
        int columnMax = 0;
        // columnSamples and columnMax carry across reads, so a column can span two buffers; a
        // partial column left when recording stops is not sent.
        while (isRecording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // Negative values are AudioRecord error codes; the loop stops and the samples written
            // so far stay in the file.
            if (read < 0) {
                Log.e(TAG, "Recorder read failed: " + read);
                break;
            }
            if (read == 0) {
                // Nothing captured yet; wait a little rather than spin.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            try {
                // Raw bytes are written before the peaks are taken, so the file gets every
                // captured sample whether or not a visualizer is attached.
                out.write(buffer, 0, read);
            } catch (IOException e) {
                Log.e(TAG, "Recording cannot be written", e);
                break;
            }
            for (int i = 0; i < read / BYTES_PER_SAMPLE; i++) {
                columnMax = Math.max(columnMax, Math.abs(readSample(buffer, i)));
                if (++columnSamples >= samplesPerColumn) {
                    sendAmplitude(columnMax);
                    columnSamples = 0;
                    columnMax = 0;
                }
            }
        }
    }

    private void drawWave(File source, int headerSize) throws IOException {
        VisualizerView view = visualizer;
        if (view == null) {
            return;
        }
        // Sample count from the file length minus the header, floored at zero for a file shorter
        // than the header.
        long sampleCount = Math.max(0, source.length() - headerSize) / BYTES_PER_SAMPLE;
        int columns = view.getAmplitydeListSize();
        // Whole samples per column: 441000 samples over 200 columns gives 2205 each; with fewer
        // samples than columns it falls to 1, one column per sample, and the wave is narrower than
        // the view.
        long samplesPerColumn = Math.max(1, sampleCount / columns);
        byte[] buffer = new byte[8192];
        long columnSamples = 0;
        int columnMax = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
            skipFully(in, headerSize);
            int count;
            while ((count = readFully(in, buffer)) > 0) {
                for (int i = 0; i < count / BYTES_PER_SAMPLE; i++) {
                    columnMax = Math.max(columnMax, Math.abs(readSample(buffer, i)));
                    if (++columnSamples >= samplesPerColumn) {
                        view.receive(columnMax);
                        columnSamples = 0;
                        columnMax = 0;
                    }
                }
            }
        }
        // Sends the leftover samples as one last column; with 441001 samples over 200 columns that
        // is a 201st column of one sample.
        if (columnSamples > 0) {
            view.receive(columnMax);
        }
    }

    private void sendAmplitude(int amplitude) {
        // The field is read once so the null check and the call use the same view even if
        // detachVisualizer runs on another thread in between.
        VisualizerView view = visualizer;
        if (view != null) {
            view.receive(amplitude);
        }
    }

    private void closePcmFile() {
        if (pcmOut != null) {
            try {
                pcmOut.close();
            } catch (IOException e) {
                Log.e(TAG, "Recording file cannot be closed", e);
            }
            // Cleared even when close fails, so a later startRecording reports no open file
            // instead of writing to a broken stream.
            pcmOut = null;
        }
    }

    /**
     * Copies the samples of a .pcm file behind a 44-byte WAV header (PCM, mono, 16 bit, 44.1 kHz).
     */
    static void writeWav(File pcm, File wav) throws IOException {
        // The length is taken before copying and goes into the header, and every byte of the .pcm
        // is copied after it, so the header's sizes match the data.
        long dataLength = pcm.length();
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcm));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(wav))) {
            out.write(wavHeader(dataLength));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    static byte[] wavHeader(long dataLength) {
        int channels = 1;
        // 44100 samples × 1 channel × 2 bytes = 88200 bytes per second.
        int byteRate = SAMPLE_RATE * channels * BYTES_PER_SAMPLE;
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF chunk size is the whole file minus its first 8 bytes, 36 header bytes plus the
        // data, so one second of audio (88200 bytes) gives 88236.
        putInt(header, 4, (int) (dataLength + 36));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);                                // size of the fmt chunk
        putShort(header, 20, 1);                               // PCM
        putShort(header, 22, channels);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, channels * BYTES_PER_SAMPLE);     // block align
        putShort(header, 34, 8 * BYTES_PER_SAMPLE);            // bits per sample
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataLength);
        return header;
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int offset, int value) {
        // Little-endian, low byte first: 88236 is written as 0xAC, 0x58, 0x01, 0x00.
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }

    /**
     * The i-th 16-bit little-endian sample of the buffer.
     */
    private static int readSample(byte[] buffer, int index) {
        // The low byte is masked to 0..255, the high byte keeps its sign, and the short cast keeps
        // the sign of the result: bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1.
        return (short) ((buffer[2 * index] & 0xff) | (buffer[2 * index + 1] << 8));
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        // Keeps reading until the buffer is full or the stream ends, since a single read may
        // return fewer bytes; 0 means the stream was already at its end.
        while (total < buffer.length) {
            int count = in.read(buffer, total, buffer.length - total);
            if (count == -1) {
                break;
            }
            total += count;
        }
        return total;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // A skip of 0 stops the loop, so a file shorter than the count leaves the stream at
            // its end and the following reads return nothing, with no error raised.
            if (skipped <= 0) {
                return;
            }
            count -= skipped;
        }
    }

    /**
     * The encoder's parts, wired together the way the library's own front end wires them; only
     * the pieces that encoding uses are built.
     */
    private static Lame newLame() {
        // Every call builds a new Lame and new parts, so each encoding starts from fresh state;
        // quantizePVT takes lame.enc.psy from the Lame built here, so that wiring has to follow
        // its construction.
        Lame lame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();

        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);
        return lame;
    }
}
