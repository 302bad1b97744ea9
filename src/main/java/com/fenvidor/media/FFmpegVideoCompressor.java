/*
 * Runs FFmpegKit audio and video transcodes off the calling thread and exposes each one as an
 * integer handle that callers poll. start and startAudio check the paths, take an id from a
 * counter, register a Job in a concurrent map and start a thread that first probes metadata
 * (duration and HDR) and then launches an asynchronous FFmpeg session. Video first uses the
 * hardware h264_mediacodec encoder and retries once with libopenh264 if that attempt fails to
 * start or returns a failure code. The worker thread and the FFmpeg callbacks write volatile Job
 * fields that the getters read. Starting, retrying, completing and cancelling all synchronize on
 * the Job.
 */
package com.fenvidor.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android 平台的视频及音频转码后端。
 *
 * <p>视频优先使用硬件 H.264 编码器，并在硬件导出失败时以 OpenH264 重试。</p>
 */
public final class FFmpegVideoCompressor {
    /**
     * Starts at 1, so the 0 that start and startAudio return for rejected paths is never handed
     * out as a job id.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Entries stay in the map until release removes them, so finished jobs stay readable by the
     * getters.
     */
    private static final Map<Integer, Job> JOBS = new ConcurrentHashMap<>();

    private FFmpegVideoCompressor() {}

    /** 在工作线程运行媒体探测及转码，可立即返回合法句柄。 */
    public static int start(final String input, final String output, final String settings) {
        // A null or empty path returns 0 without creating a job or a thread.
        if (input == null || input.length() == 0 ||
                output == null || output.length() == 0) {
            return 0;
        }

        final int id = NEXT_ID.getAndIncrement();
        final Job job = new Job(output);
        JOBS.put(id, job);
        // Each job gets its own thread, which only probes metadata and launches the session;
        // FFmpegKit runs the encode itself asynchronously.
        new Thread(
                () -> run(id, job, input, output, settings),
                "ffmpeg-compress-" + id).start();
        return id;
    }

    /**
     * 在工作线程读取元数据，并将音频转码为 MP4/AAC。
     */
    public static int startAudio(final String input, final String output) {
        if (input == null || input.length() == 0 ||
                output == null || output.length() == 0) {
            return 0;
        }

        final int id = NEXT_ID.getAndIncrement();
        final Job job = new Job(output);
        JOBS.put(id, job);
        new Thread(() -> {
            // readMetadata has already marked the job failed when it returns false, so the thread
            // just ends; it rejects a source with an HDR video track here too.
            if (!readMetadata(input, job)) {
                return;
            }
            startAudioAttempt(job, input, output);
        }, "ffmpeg-audio-" + id).start();
        return id;
    }

    /**
     * 如果可用的解码器元数据证明原始音频源符合任务的严格容量上限，则返回 {@code true}。
     *
     * <p>该判定刻意采用保守策略：未知的编解码器、未知的码率元数据以及空文件都返回 {@code false}，
     * 并交由 FFmpeg 转码。</p>
     */
    public static boolean isCompliantAudio(
            final String input, final int maximumBitRateBitsPerSecond) {
        // Both readers are released in the finally block, whether the inspection returns early or
        // throws.
        final MediaExtractor extractor = new MediaExtractor();
        final MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            extractor.setDataSource(input);
            metadata.setDataSource(input);
            // The extension is the text after the last dot, lower-cased; a path with no dot yields
            // the whole path, which matches neither accepted extension.
            final String extension = input.substring(input.lastIndexOf('.') + 1)
                    .toLowerCase(Locale.ROOT);
            boolean hasAudio = false;
            int bitrate = 0;

            for (int index = 0; index < extractor.getTrackCount(); ++index) {
                final MediaFormat format = extractor.getTrackFormat(index);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) {
                    continue;
                }

                // Each audio track must pair .mp3 with audio/mpeg or .m4a with audio/mp4a-latm,
                // and any other audio track rejects the file at once; with several audio tracks,
                // the bitrate of the last one that declares one wins.
                final boolean acceptedMime =
                        "mp3".equals(extension) && "audio/mpeg".equals(mime) ||
                        "m4a".equals(extension) && "audio/mp4a-latm".equals(mime);
                if (!acceptedMime) {
                    return false;
                }
                hasAudio = true;
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                }
            }
            if (!hasAudio) {
                return false;
            }

            // When the track gives no bitrate, the container bitrate from MediaMetadataRetriever
            // is tried next.
            if (bitrate <= 0) {
                final String value = metadata
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (value != null) {
                    bitrate = Integer.parseInt(value);
                }
            }
            // Last resort estimate from file size and duration: 4,000,000 bytes over 200,000 ms
            // gives ceil(4,000,000 × 8000 / 200,000) = 160,000 bits per second.
            if (bitrate <= 0) {
                final String value = metadata
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                final long durationMilliseconds = value == null ? 0L : Long.parseLong(value);
                if (durationMilliseconds <= 0L) {
                    return false;
                }
                final long fileSize = new File(input).length();
                bitrate = (int) Math.ceil(fileSize * 8000.0 / durationMilliseconds);
            }
            return bitrate > 0 && bitrate <= maximumBitRateBitsPerSecond;
        } catch (final Throwable ex) {
            Log.w("AudioCompression", "Unable to inspect MP3 source.", ex);
            return false;
        } finally {
            try {
                extractor.release();
            } catch (final Throwable ignored) {
                // 忽略释放期间的异常
            }
            try {
                metadata.release();
            } catch (final Throwable ignored) {
                // 忽略释放期间的异常
            }
        }
    }

    public static boolean isFinished(final int id) {
        final Job job = JOBS.get(id);
        return job != null && job.finished;
    }

    public static boolean isSuccess(final int id) {
        final Job job = JOBS.get(id);
        return job != null && job.success;
    }

    /**
     * Unknown or released ids read as 0; a live job starts at 0.05 before any statistics arrive.
     */
    public static float getProgress(final int id) {
        final Job job = JOBS.get(id);
        return job != null ? job.progress : 0f;
    }

    public static String getError(final int id) {
        final Job job = JOBS.get(id);
        return job != null && job.error != null ? job.error : "";
    }

    /**
     * 元数据探测是否已通过（可读取且不是 HDR 视频）。
     */
    public static boolean canUseOriginal(final int id) {
        final Job job = JOBS.get(id);
        return job != null && job.metadataAccepted;
    }

    /**
     * If no session exists yet, only the flag is set, and startAttempt or startAudioAttempt then
     * fails the job before launching FFmpeg.
     */
    public static void cancel(final int id) {
        final Job job = JOBS.get(id);
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * After removal every getter returns its default for this id; a job that is still running is
     * cancelled so its session does not outlive the handle.
     */
    public static void release(final int id) {
        final Job job = JOBS.remove(id);
        if (job != null && !job.finished) {
            job.cancel();
        }
    }

    private static void run(
            final int id,
            final Job job,
            final String input,
            final String output,
            final String settings) {
        if (!readMetadata(input, job)) {
            return;
        }

        startAttempt(job, input, output, settings, false);
    }

    private static void startAttempt(
            final Job job,
            final String input,
            final String output,
            final String settings,
            final boolean useSoftwareEncoder) {
        // cancel() also locks the job, so it either sets the flag before this check or sees the
        // session stored below and cancels it; it cannot slip between the two.
        synchronized (job) {
            if (job.cancelled) {
                job.fail("Video compression cancelled.");
                return;
            }

            try {
                final String[] command = buildArguments(
                        input,
                        output,
                        settings,
                        useSoftwareEncoder);
                job.session = FFmpegKit.executeWithArgumentsAsync(
                    command,
                    session -> {
                        synchronized (job) {
                            // Only a hardware attempt that was not cancelled and returned failure
                            // is retried, once, with libopenh264; a software result or a cancelled
                            // run is recorded as the final outcome. The retry runs while this lock
                            // is held, which Java monitors allow because they are reentrant.
                            if (!useSoftwareEncoder && !job.cancelled &&
                                    !ReturnCode.isSuccess(session.getReturnCode())) {
                                Log.w("VideoCompression",
                                        "Hardware H.264 export failed; retrying OpenH264. " +
                                        session.getOutput());
                                startAttempt(job, input, output, settings, true);
                            } else {
                                job.complete(session);
                            }
                        }
                    },
                    null,
                    statistics -> job.update(statistics));
            } catch (final Throwable ex) {
                // An exception while building or launching the command also falls back to
                // software, except on the software attempt itself or after cancellation.
                if (useSoftwareEncoder || job.cancelled) {
                    job.fail(ex.toString());
                } else {
                    Log.w("VideoCompression",
                            "Hardware H.264 export could not start; retrying OpenH264.", ex);
                    startAttempt(job, input, output, settings, true);
                }
            }
        }
    }

    private static void startAudioAttempt(
            final Job job,
            final String input,
            final String output) {
        synchronized (job) {
            if (job.cancelled) {
                job.fail("Audio normalization cancelled.");
                return;
            }

            try {
                // Keeps only the first audio stream, drops video, subtitle and data streams,
                // encodes stereo AAC at 160 kbit/s and 44.1 kHz, strips metadata and writes MP4
                // with the index moved to the front, whatever the output extension is.
                final String[] command = new String[]{
                    "-y",
                    "-i", input,
                    "-map", "0:a:0",
                    "-vn", "-sn", "-dn",
                    "-c:a", "aac",
                    "-b:a", "160k",
                    "-ar", "44100",
                    "-ac", "2",
                    "-map_metadata", "-1",
                    "-movflags", "+faststart",
                    "-f", "mp4",
                    output
                };
                job.session = FFmpegKit.executeWithArgumentsAsync(
                        command,
                        session -> {
                            synchronized (job) {
                                job.complete(session);
                            }
                        },
                        null,
                        statistics -> job.update(statistics));
            } catch (final Throwable ex) {
                job.fail(ex.toString());
            }
        }
    }

    private static boolean readMetadata(final String input, final Job job) {
        final MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(input);
            final String duration = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration leaves durationMs at 0, which makes update ignore statistics, so
            // progress stays at 0.05 until the job completes.
            job.durationMs = duration == null ? 0L : Long.parseLong(duration);

            if (isHdr(input)) {
                job.fail("HDR video requires tone mapping; export an SDR video before uploading.");
                return false;
            }
            job.metadataAccepted = true;
            return true;
        } catch (final Throwable ex) {
            job.fail("Unable to inspect video metadata: " + ex.getMessage());
            return false;
        } finally {
            try {
                metadata.release();
            } catch (final Throwable ignored) {
                // 忽略释放期间的异常
            }
        }
    }

    /**
     * Reports HDR when any video track is Dolby Vision or declares a PQ (ST 2084) or HLG transfer;
     * a source without video tracks returns false.
     */
    private static boolean isHdr(final String input) throws IOException {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);
            for (int index = 0; index < extractor.getTrackCount(); ++index) {
                final MediaFormat format = extractor.getTrackFormat(index);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) {
                    continue;
                }

                if (MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION.equals(mime)) {
                    return true;
                }

                if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                    final int transfer = format.getInteger(MediaFormat.KEY_COLOR_TRANSFER);
                    if (transfer == MediaFormat.COLOR_TRANSFER_ST2084 ||
                            transfer == MediaFormat.COLOR_TRANSFER_HLG) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            extractor.release();
        }
    }

    private static String[] buildArguments(
            final String input,
            final String output,
            final String settings,
            final boolean softwareEncoder) {
        final int fixedHeight;
        final String targetBitrate;
        // Null or unrecognised settings fall through to the 720-line preset at 1800k.
        if ("high".equalsIgnoreCase(settings)) {
            fixedHeight = 1080;
            targetBitrate = "4000k";
        } else if ("small".equalsIgnoreCase(settings)) {
            fixedHeight = 480;
            targetBitrate = "800k";
        } else {
            fixedHeight = 720;
            targetBitrate = "1800k";
        }

        // The width cap is 16:9 of the preset height, rounded down to an even number: 720 gives
        // 1280, 1080 gives 1920, and 480 gives 853, which becomes 852. min(...) with the source
        // size means the filter only ever scales down, keeping aspect ratio and even dimensions.
        final int maximumWidth = fixedHeight * 16 / 9;
        final String videoFilter =
                "scale=w='min(" + (maximumWidth & ~1) + ",iw)':" +
                "h='min(" + fixedHeight + ",ih)':" +
                "force_original_aspect_ratio=decrease:force_divisible_by=2," +
                "format=yuv420p";
        final String videoCodec = softwareEncoder ? "libopenh264" : "h264_mediacodec";
        // Bitrate, maxrate and bufsize share one value to cap the video rate; -r 30 with -g 60
        // puts a keyframe every two seconds.
        return new String[]{
            "-y",
            "-i", input,
            // 只映射第一个视频流，以及可能存在的第一个音频流。
            "-map", "0:v:0",
            "-map", "0:a:0?",
            "-sn", "-dn",
            "-vf", videoFilter,
            "-c:v", videoCodec,
            "-b:v", targetBitrate,
            "-r", "30",
            "-g", "60",
            "-pix_fmt", "yuv420p",
            "-maxrate", targetBitrate,
            "-bufsize", targetBitrate,
            "-c:a", "aac",
            "-b:a", "128k",
            "-ac", "2",
            "-ar", "48000",
            "-map_metadata", "-1",
            "-movflags", "+faststart",
            "-f", "mp4",
            output
        };
    }

    /**
     * Shared between the worker thread, FFmpeg callbacks and polling callers; the fields are
     * volatile so each reader sees the latest write.
     */
    private static final class Job {
        final String outputPath;
        volatile FFmpegSession session;
        volatile float progress = 0.05f;
        volatile boolean finished;
        volatile boolean success;
        volatile boolean cancelled;
        volatile long durationMs;
        volatile String error;
        volatile boolean metadataAccepted;

        Job(final String outputPath) {
            this.outputPath = outputPath;
        }

        synchronized void cancel() {
            cancelled = true;
            final FFmpegSession current = session;
            // Once FFmpegKit cancels the session, its completion callback still runs complete,
            // where the cancelled flag forces success to false.
            if (current != null && !finished) {
                FFmpegKit.cancel(current.getSessionId());
            }
        }

        void complete(final FFmpegSession completedSession) {
            session = completedSession;
            // Success needs an uncancelled run, a success return code and a non-empty output file;
            // a zero-byte output counts as failure.
            success = !cancelled &&
                    ReturnCode.isSuccess(completedSession.getReturnCode()) &&
                    new File(outputPath).isFile() &&
                    new File(outputPath).length() > 0L;
            if (!success) {
                // The fail stack trace is preferred, and the session output is used when it is
                // null or empty.
                error = completedSession.getFailStackTrace();
                if (error == null || error.length() == 0) {
                    error = completedSession.getOutput();
                }
            }
            progress = success ? 1f : 0f;
            finished = true;
        }

        void update(final Statistics statistics) {
            if (statistics == null || durationMs <= 0L) {
                return;
            }
            // Progress is elapsed encode time over source duration, clamped to 0.05 to 0.98 so the
            // value never drops below the starting 0.05 and only complete sets it to 1.
            progress = (float) Math.max(0.05, Math.min(0.98,
                    statistics.getTime() / durationMs));
        }

        void fail(final String message) {
            // A null message is replaced by a default start-failure text; success is left false,
            // so the job reads as finished and failed.
            error = message == null ? "FFmpeg 启动失败" : message;
            progress = 0f;
            finished = true;
        }
    }
}
