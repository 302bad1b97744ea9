package com.arthenica.ffmpegkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for FFmpegKit, whose Android build is not served and would not load on the JVM. Each
 * session runs the ffmpeg executable that org.bytedeco:ffmpeg ships, with exactly the caller's
 * arguments, on a worker thread of its own.
 */
public final class FFmpegKit {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, FFmpegSession> RUNNING = new ConcurrentHashMap<>();

    private FFmpegKit() {}

    public static FFmpegSession executeWithArgumentsAsync(
            final String[] arguments,
            final FFmpegSessionCompleteCallback completeCallback,
            final LogCallback logCallback,
            final StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(NEXT_ID.getAndIncrement());
        RUNNING.put(session.getSessionId(), session);
        new Thread(() -> {
            session.run(arguments, logCallback, statisticsCallback);
            RUNNING.remove(session.getSessionId());
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        }, "ffmpegkit-" + session.getSessionId()).start();
        return session;
    }

    /** Ends the session's ffmpeg process; a session that has not started yet never starts it. */
    public static void cancel(final long sessionId) {
        final FFmpegSession session = RUNNING.get(sessionId);
        if (session != null) {
            session.cancel();
        }
    }
}
