package com.arthenica.ffmpegkit;

/** Stand-in callback: called once on the session's worker thread when its run has ended. */
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
