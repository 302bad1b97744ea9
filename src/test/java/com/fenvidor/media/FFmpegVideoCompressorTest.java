/*
 * Runs FFmpegVideoCompressor on a real sample and checks what it writes with the ffprobe binary
 * that JavaCPP loads. For cases that need particular track data, HDR input and audio compliance,
 * ShadowMediaExtractor and ShadowMediaMetadataRetriever supply fake tracks and metadata for empty
 * temporary files. Each job is started, polled until finished with waitFor, then queried for
 * success, progress, error and canUseOriginal. One test checks that cancel and release make these
 * queries give default values.
 */
package com.fenvidor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bytedeco.ffmpeg.ffprobe;
import org.bytedeco.javacpp.Loader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FFmpegVideoCompressorTest {
    /** 1280x720 H.264 with AAC, 2 s. */
    private static final String SAMPLE = new File("example/sample.mp4").getAbsolutePath();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void waitFor(int job) throws InterruptedException {
        // Polls for at most 1200 × 50 ms, one minute, then fails if the job is still running.
        for (int i = 0; i < 1200 && !FFmpegVideoCompressor.isFinished(job); i++) Thread.sleep(50);
        assertTrue(FFmpegVideoCompressor.isFinished(job));
    }

    /** Each stream's codec_name,width,height as ffprobe reads them. */
    private static String streams(File file) throws Exception {
        // Prints one CSV line per stream (codec name, width, height) followed by the container's
        // format name, with no section prefixes.
        Process probe = new ProcessBuilder(Loader.load(ffprobe.class), "-v", "error",
            "-show_entries", "stream=codec_name,width,height:format=format_name",
            "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        probe.waitFor();
        // Joins the lines with ";", so a video with audio in MP4 reads like
        // h264,852,480;aac;"mov,mp4,m4a,3gp,3g2,mj2".
        return out.trim().replace("\n", ";");
    }

    private static void addTrack(String path, String mime, Integer bitRate) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        if (bitRate != null) format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // The track has no sample data; only its format is read by the code under test.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
    }

    @Test
    public void compressesThroughTheOpenH264RetryWithinThePresetCap() throws Exception {
        File output = folder.newFile("out.mp4");
        // The "small" preset is expected to scale the 1280x720 sample to 852x480.
        int job = FFmpegVideoCompressor.start(SAMPLE, output.getPath(), "small");
        assertTrue(job > 0);
        waitFor(job);

        assertEquals("", FFmpegVideoCompressor.getError(job));
        assertTrue(FFmpegVideoCompressor.isSuccess(job));
        assertEquals(1f, FFmpegVideoCompressor.getProgress(job), 0f);
        assertTrue(FFmpegVideoCompressor.canUseOriginal(job));
        assertEquals("h264,852,480;aac;\"mov,mp4,m4a,3gp,3g2,mj2\"", streams(output));
        assertTrue(output.length() < new File(SAMPLE).length());
        // The first log line under this tag is expected to report the hardware encoder failing and
        // the retry with OpenH264.
        assertTrue(ShadowLog.getLogsForTag("VideoCompression").get(0).msg
            .startsWith("Hardware H.264 export failed; retrying OpenH264."));
    }

    @Test
    public void normalisesAudioToAacInMp4() throws Exception {
        File output = folder.newFile("audio.m4a");
        int job = FFmpegVideoCompressor.startAudio(SAMPLE, output.getPath());
        waitFor(job);
        assertTrue(FFmpegVideoCompressor.isSuccess(job));
        assertEquals("aac;\"mov,mp4,m4a,3gp,3g2,mj2\"", streams(output));
    }

    @Test
    public void emptyPathsGiveNoJobAndHdrIsRefused() throws Exception {
        // An empty input path, or a null output path, gives job id 0 instead of starting a job.
        assertEquals(0, FFmpegVideoCompressor.start("", "out.mp4", "high"));
        assertEquals(0, FFmpegVideoCompressor.start(SAMPLE, null, "high"));
        assertEquals(0, FFmpegVideoCompressor.startAudio(null, "out.m4a"));

        String hdr = folder.newFile("hdr.mp4").getPath();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
        // An HEVC track with the ST2084 transfer is marked as HDR, which the compressor refuses
        // with the message below.
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_ST2084);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(hdr), format, new byte[0]);
        int job = FFmpegVideoCompressor.start(hdr, folder.getRoot() + "/out.mp4", "high");
        waitFor(job);
        assertFalse(FFmpegVideoCompressor.isSuccess(job));
        assertFalse(FFmpegVideoCompressor.canUseOriginal(job));
        assertEquals("HDR video requires tone mapping; export an SDR video before uploading.",
            FFmpegVideoCompressor.getError(job));
    }

    @Test
    public void cancelEndsUnsuccessfulAndReleaseGivesTheDefaults() throws Exception {
        int job = FFmpegVideoCompressor.start(SAMPLE, folder.getRoot() + "/out.mp4", null);
        // Cancelling straight after start should finish the job unsuccessfully, with progress
        // still 0.
        FFmpegVideoCompressor.cancel(job);
        waitFor(job);
        assertFalse(FFmpegVideoCompressor.isSuccess(job));
        assertEquals(0f, FFmpegVideoCompressor.getProgress(job), 0f);

        FFmpegVideoCompressor.release(job);
        // After release the id no longer names a job, so each query falls back to false, 0 or an
        // empty string.
        assertFalse(FFmpegVideoCompressor.isFinished(job));
        assertFalse(FFmpegVideoCompressor.canUseOriginal(job));
        assertEquals(0f, FFmpegVideoCompressor.getProgress(job), 0f);
        assertEquals("", FFmpegVideoCompressor.getError(job));
    }

    @Test
    public void compliantAudioNeedsAPairedTypeAndABitRateWithinTheCap() throws Exception {
        String mp3 = folder.newFile("a.mp3").getPath();
        addTrack(mp3, "audio/mpeg", 128000);
        // The cap is inclusive: 128000 passes at a cap of 128000 but fails at 127999.
        assertTrue(FFmpegVideoCompressor.isCompliantAudio(mp3, 128000));
        assertFalse(FFmpegVideoCompressor.isCompliantAudio(mp3, 127999));

        String mislabelled = folder.newFile("b.m4a").getPath();
        addTrack(mislabelled, "audio/mpeg", 64000);
        // An .m4a file whose track is MPEG audio fails even though its bit rate is within the cap.
        assertFalse(FFmpegVideoCompressor.isCompliantAudio(mislabelled, 128000));

        String silent = folder.newFile("c.m4a").getPath();
        addTrack(silent, "video/avc", null);
        // A file whose only track is video has no audio to check, so it is not compliant.
        assertFalse(FFmpegVideoCompressor.isCompliantAudio(silent, 128000));

        String tagged = folder.newFile("d.m4a").getPath();
        addTrack(tagged, "audio/mp4a-latm", null);
        // With no bit rate in the track format, the bit rate from metadata is used instead.
        ShadowMediaMetadataRetriever.addMetadata(tagged,
            MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        assertTrue(FFmpegVideoCompressor.isCompliantAudio(tagged, 96000));

        // 3000 bytes over 120 ms is 200,000 bits per second.
        File estimated = folder.newFile("e.mp3");
        Files.write(estimated.toPath(), new byte[3000]);
        addTrack(estimated.getPath(), "audio/mpeg", null);
        // With neither a bit rate nor a duration, the bit rate cannot be worked out, so the file
        // fails.
        assertFalse(FFmpegVideoCompressor.isCompliantAudio(estimated.getPath(), 200000));
        ShadowMediaMetadataRetriever.addMetadata(estimated.getPath(),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "120");
        // Once a 120 ms duration is known, the estimate is exactly 200000, so it passes at that
        // cap and fails one below it.
        assertTrue(FFmpegVideoCompressor.isCompliantAudio(estimated.getPath(), 200000));
        assertFalse(FFmpegVideoCompressor.isCompliantAudio(estimated.getPath(), 199999));
    }
}
