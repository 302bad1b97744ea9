package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit's statistics: the media time ffmpeg has reached, in milliseconds. */
public final class Statistics {
    private final double time;

    Statistics(final double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }
}
