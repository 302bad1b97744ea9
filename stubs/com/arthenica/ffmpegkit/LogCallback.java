package com.arthenica.ffmpegkit;

/** Stand-in callback: called with each line that ffmpeg prints. */
public interface LogCallback {
    void apply(String line);
}
