/*
 * Turns a closed sequence of captured frames into the recording that EventReporter uploads. track
 * writes session_record.mp4 into the sequence's folder, a Motion-JPEG video of the frame files in
 * which each frame lasts as long as config_raw.txt says, and config_duration.txt with its length
 * in ms. Then it hands the sequence on: a sequence of the live session goes to
 * VideoRecorder.finalizeSequence, one of a stored session (ended) lets its SessionStore go on
 * uploading. A sequence that cannot be made into a video has its frames deleted.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.tracking;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.settings.EventFormatter;
import com.cyvazo.sdk.smartlook.settings.FileUtils;
import com.cyvazo.sdk.smartlook.settings.SdkSettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordingTracker {

    /**
     * Units per second for both the movie and media headers, so the total duration and each stts
     * delta are in milliseconds.
     */
    private static final int TIMESCALE = 1000;
    /**
     * The identity transformation matrix of the ISO base media format: 0x10000 is 1.0 in 16.16
     * fixed point and 0x40000000 is 1.0 in 2.30.
     */
    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    public void track(String sessionId, boolean ended, int sequenceNumber) {
        String folder = FileUtils.getSessionPath("/video_images/" + sequenceNumber + "/", sessionId);
        boolean composed = false;
        try {
            long duration = writeVideo(folder);
            FileUtils.writeFile(String.valueOf(duration), folder + "config_duration.txt");
            // Set only after both the video and its duration file are written. Any exception on
            // the way, such as a missing frame, is only logged.
            composed = true;
        } catch (Exception e) {
            EventFormatter.logException(e, RecordingTracker.class);
        }

        // For a stored session, frames that could not be composed are deleted here, and
        // resumeSession(false) runs in both cases.
        if (ended) {
            if (!composed) {
                VideoRecorder.deleteSequenceImages(sessionId, sequenceNumber);
            }
            SessionManager.resumeSession(false);
        } else {
            // The recorder is told the sequence is usable only when the video exists and the video
            // endpoint is enabled.
            VideoRecorder.finalizeSequence(sessionId, composed && SdkSettings.isVideoEndpointEnabled(), sequenceNumber);
        }
    }

    /**
     * Writes ftyp, then mdat with every frame file in order as one chunk, then moov with a single
     * video track whose sample table points into that chunk. Returns the video's length in ms.
     */
    private static long writeVideo(String folder) throws IOException {
        VideoRecorder.FrameInfo[] frames = new Gson().fromJson(FileUtils.readFile(folder + "config_raw.txt"), VideoRecorder.FrameInfo[].class);
        // Gson gives null for an empty config, so both null and an empty array abort before
        // anything is written.
        if (frames == null || frames.length == 0) {
            throw new IOException("no frames in " + folder);
        }
        // Sizes are measured first because the mdat header holding their sum precedes the frame
        // bytes; a missing frame throws before the output file is opened.
        long[] sizes = new long[frames.length];
        long dataSize = 0;
        for (int i = 0; i < frames.length; i++) {
            File frame = new File(folder + frames[i].a);
            if (!frame.isFile()) {
                throw new IOException("missing frame " + frame);
            }
            sizes[i] = frame.length();
            dataSize += sizes[i];
        }

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(folder + "session_record.mp4")));
        try {
            byte[] ftyp = box("ftyp", payload("isom", 0x200, "isom", "mp41"));
            out.write(ftyp);
            // The mdat size counts its own 8-byte header: frames of 1000 and 1500 bytes give 2508.
            out.writeInt((int) (8 + dataSize));
            out.writeBytes("mdat");
            byte[] buffer = new byte[8192];
            for (VideoRecorder.FrameInfo frame : frames) {
                InputStream in = new FileInputStream(folder + frame.a);
                try {
                    for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
            long duration = 0;
            ByteArrayOutputStream stts = new ByteArrayOutputStream();
            ByteArrayOutputStream stsz = new ByteArrayOutputStream();
            for (int i = 0; i < frames.length; i++) {
                // Durations below 1 ms count as 1, so every sample advances time; durations of 40,
                // 0 and 60 give a total of 101.
                long frameDuration = Math.max(1, frames[i].b);
                duration += frameDuration;
                // One stts entry per frame, each holding a sample count of 1 and its delta, so the
                // entry count equals the frame count.
                stts.write(payload(1, (int) frameDuration));
                stsz.write(payload((int) sizes[i]));
            }
            // The single chunk starts after ftyp and the 8-byte mdat header; ftyp is 24 bytes
            // here, so the offset is 32.
            out.write(moov(frames.length, (int) duration, ftyp.length + 8, stts.toByteArray(), stsz.toByteArray()));
            return duration;
        } finally {
            out.close();
        }
    }

    private static byte[] moov(int count, int duration, int dataOffset, byte[] stts, byte[] stsz) throws IOException {
        int width = Math.max(0, SdkSettings.getSurfaceWidth());
        int height = Math.max(0, SdkSettings.getSurfaceHeight());
        // A visual sample entry: six reserved bytes, data reference index 1, zeroed fields, size,
        // 72 dpi in 16.16, one frame per sample, compressor name, depth 24.
        byte[] sampleEntry = box("jpeg", new byte[6], payload((short) 1, (short) 0, (short) 0, 0, 0, 0,
                (short) width, (short) height, 0x480000, 0x480000, 0, (short) 1), compressorName("Motion JPEG"),
                payload((short) 0x18, (short) -1));
        // All frames sit in one chunk: stsc maps chunk 1 to count samples, stsz uses sample size 0
        // so per-frame sizes follow, and stco holds one offset.
        byte[] stbl = box("stbl",
                box("stsd", payload(0, 1), sampleEntry),
                box("stts", payload(0, count), stts),
                box("stsc", payload(0, 1, 1, count, 1)),
                box("stsz", payload(0, 0, count), stsz),
                box("stco", payload(0, 1, dataOffset)));
        // The single url entry carries flag 1, which marks the media data as inside this same
        // file.
        byte[] minf = box("minf",
                box("vmhd", payload(1, (short) 0, (short) 0, (short) 0, (short) 0)),
                box("dinf", box("dref", payload(0, 1), box("url ", payload(1)))),
                stbl);
        byte[] mdia = box("mdia",
                box("mdhd", payload(0, 0, 0, TIMESCALE, duration, (short) 0x55c4, (short) 0)),
                box("hdlr", payload(0, 0, "vide", 0, 0, 0, "VideoHandler"), new byte[1]),
                minf);
        // Track flags 3 mark the track as enabled and in the movie, with track ID 1; width and
        // height are 16.16 fixed point.
        byte[] tkhd = box("tkhd", payload(3, 0, 0, 1, 0, duration, 0, 0, (short) 0, (short) 0, (short) 0, (short) 0),
                payload((Object[]) matrix()), payload(width << 16, height << 16));
        // Rate 0x10000 and volume 0x100 are 1.0 in their fixed-point forms, and the last field
        // gives 2 as the next free track ID.
        byte[] mvhd = box("mvhd", payload(0, 0, 0, TIMESCALE, duration, 0x10000, (short) 0x100, (short) 0, 0, 0),
                payload((Object[]) matrix()), payload(0, 0, 0, 0, 0, 0, 2));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    /**
     * Boxed to Integer because payload picks each field's width by class; an int array passed as
     * one object would fail the String cast.
     */
    private static Integer[] matrix() {
        Integer[] values = new Integer[MATRIX.length];
        for (int i = 0; i < MATRIX.length; i++) {
            values[i] = MATRIX[i];
        }
        return values;
    }

    /**
     * A 32-byte Pascal string, as sample entries name their compressor.
     */
    private static byte[] compressorName(String name) {
        byte[] bytes = new byte[32];
        bytes[0] = (byte) name.length();
        // Byte 0 holds the length, 11 for Motion JPEG, and the unused tail stays zero, so the name
        // must fit in 31 bytes.
        System.arraycopy(name.getBytes(), 0, bytes, 1, name.length());
        return bytes;
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        // The size counts the 8-byte header plus all parts, so stco with a 12-byte payload is 20
        // bytes.
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(size);
        out.writeBytes(type);
        for (byte[] part : parts) {
            out.write(part);
        }
        return bytes.toByteArray();
    }

    /**
     * Big-endian fields: Integer as 4 bytes, Short as 2, String as its ASCII bytes.
     */
    private static byte[] payload(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            // A cast short literal autoboxes to Short and is written as 2 bytes. Any other
            // non-Integer value must be a String.
            if (value instanceof Short) {
                out.writeShort((Short) value);
            } else if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else {
                out.writeBytes((String) value);
            }
        }
        return bytes.toByteArray();
    }
}
