package com.sollavo.v2.view.visualizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recorder's conversions, as the voice-message screen runs them on a take: the trimmed PCM
 * becomes the .wav the player plays, and the .pcm becomes the .mp3 that is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void takeBecomesWavAndMp3() throws Exception {
        String base = new File(folder.getRoot(), "take").getPath();
        // Half a second of a 440 Hz tone, 16-bit little-endian mono at 44.1 kHz.
        ByteBuffer pcm = ByteBuffer.allocate(44100).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 22050; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0)));
        }
        try (FileOutputStream out = new FileOutputStream(base + "_temp.pcm")) {
            out.write(pcm.array());
        }

        RecordingHelper helper = new RecordingHelper();
        helper.setPath(base);
        helper.getCutWavAudio(base + "_temp.pcm");

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(base + ".wav").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 44100, wav.capacity());
        assertEquals("RIFF", ascii(wav, 0));
        assertEquals(36 + 44100, wav.getInt(4));
        assertEquals("WAVE", ascii(wav, 8));
        assertEquals(1, wav.getShort(20));          // PCM
        assertEquals(1, wav.getShort(22));          // mono
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", ascii(wav, 36));
        assertEquals(44100, wav.getInt(40));
        assertArrayEquals(pcm.array(), Arrays.copyOfRange(wav.array(), 44, wav.capacity()));

        helper.wavToMp3(base + "_temp.pcm");
        byte[] mp3 = Files.readAllBytes(new File(base + ".mp3").toPath());
        // MPEG-1 layer III frames at 64 kbit/s: about 4 kB for half a second.
        assertEquals(0xff, mp3[0] & 0xff);
        assertEquals(0xfa, mp3[1] & 0xfe);
        assertTrue("mp3 size " + mp3.length, mp3.length > 3000 && mp3.length < 6000);
    }

    private static String ascii(ByteBuffer buffer, int offset) {
        return new String(buffer.array(), offset, 4, StandardCharsets.US_ASCII);
    }
}
