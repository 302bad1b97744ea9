package com.arthenica.ffmpegkit;

/** Stand-in callback: called with each progress report that ffmpeg prints. */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
