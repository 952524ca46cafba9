/*
 * Formats calls and events into single lines and appends them to one file. write adds a timestamp
 * and the logger's name and drops the line when logging is off. It restarts the file when the line
 * would not fit.
 */
package com.norvazo.csjposlib.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each call and result as a line appended to a file; the file starts over once a line
 * would take it past its maximum size.
 */
public class Logger2 {
    public volatile boolean enabled;
    private final String name;
    private String path;
    private int maxSize;

    public Logger2(String name) {
        this.name = name;
    }

    /** Mode 0 turns logging off, any other mode on, writing to path up to maxSize bytes. */
    public synchronized void configure(int mode, String path, int maxSize) {
        this.path = path;
        this.maxSize = maxSize;
        // A null path keeps logging off, whatever the mode.
        this.enabled = mode != 0 && path != null;
    }

    public void log(String method, Object... args) {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(text(args[i]));
        }
        write(line.append(')').toString());
    }

    public void logEvent(String event, Object value) {
        write(event + ": " + text(value));
    }

    private static String text(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("[");
            for (byte b : (byte[]) value) {
                // Bytes print as two-digit upper-case hex, space-separated, so {10, -1} prints as
                // [0A FF].
                hex.append(hex.length() > 1 ? " " : "").append(String.format("%02X", b));
            }
            return hex.append(']').toString();
        }
        // Nested arrays print in full, and null prints as "null".
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }

    private synchronized void write(String text) {
        if (!enabled) {
            return;
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        byte[] line = (stamp + (name.isEmpty() ? "" : " " + name) + " " + text + "\n").getBytes(StandardCharsets.UTF_8);
        File file = new File(path);
        // Appends only while the result stays within maxSize; otherwise the file is truncated and
        // holds just this line. With maxSize 1000, a 980-byte file and a 30-byte line, 1010 >
        // 1000, so the file restarts at 30 bytes. A missing file counts as length 0.
        try (FileOutputStream out = new FileOutputStream(file, file.length() + line.length <= maxSize)) {
            out.write(line);
        } catch (IOException ignored) {
        }
    }
}
