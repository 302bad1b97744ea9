package com.arthenica.ffmpegkit;

/** Stand-in for FFmpegKit's return code: the exit code of the ffmpeg process. */
public final class ReturnCode {
    private final int value;

    ReturnCode(final int value) {
        this.value = value;
    }

    public static boolean isSuccess(final ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
