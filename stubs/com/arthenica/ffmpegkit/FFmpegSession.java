/*
 * Runs ffmpeg as a separate process with stdout and stderr merged and reads its output as text
 * lines, whereas FFmpegKit runs ffmpeg in-process through its native library.
 */
package com.arthenica.ffmpegkit;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an FFmpegKit session: one run of the ffmpeg executable, its output, its exit code
 * as the return code, and the stack trace of an exception that kept it from running.
 */
public final class FFmpegSession {
    /** The time field of ffmpeg's progress lines, e.g. "time=00:01:02.50". */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final long sessionId;
    private final StringBuilder output = new StringBuilder();
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private Process process;
    private boolean cancelled;

    FFmpegSession(final long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    void run(final String[] arguments, final LogCallback logCallback,
             final StatisticsCallback statisticsCallback) {
        try {
            final List<String> command = new ArrayList<>();
            command.add(Loader.load(ffmpeg.class));
            command.addAll(Arrays.asList(arguments));
            synchronized (this) {
                if (cancelled) {
                    returnCode = new ReturnCode(255);
                    return;
                }
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            process.getOutputStream().close();
            // ffmpeg ends its progress lines with a carriage return, so both CR and LF end a line.
            final Reader reader = new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8);
            final StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() > 0) {
                    onLine(line.toString(), logCallback, statisticsCallback);
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                onLine(line.toString(), logCallback, statisticsCallback);
            }
            returnCode = new ReturnCode(process.waitFor());
        } catch (final Exception ex) {
            final StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            returnCode = new ReturnCode(1);
        }
    }

    private void onLine(final String line, final LogCallback logCallback,
                        final StatisticsCallback statisticsCallback) {
        synchronized (output) {
            output.append(line).append('\n');
        }
        if (logCallback != null) {
            logCallback.apply(line);
        }
        final Matcher time = TIME.matcher(line);
        if (statisticsCallback != null && time.find()) {
            // Progress here comes only from the time= field of printed lines and carries just the
            // time; FFmpegKit's statistics come from its native callback and also carry frame,
            // size, bitrate and speed figures.
            final double milliseconds = (Long.parseLong(time.group(1)) * 3600
                + Long.parseLong(time.group(2)) * 60
                + Double.parseDouble(time.group(3))) * 1000.0;
            statisticsCallback.apply(new Statistics(milliseconds));
        }
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }
}
