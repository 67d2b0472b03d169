/*
 * A thin wrapper over android.util.Log with a fixed tag; subLog with name n turns tag BrasarioPX
 * into BrasarioPX-n.
 */
package com.brasario.px.mobile;

import android.util.Log;

/**
 * Writes the SDK's messages through android.util.Log under its tag. A message with no args is
 * written as it is.
 */
class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    Logger subLog(String name) {
        return new Logger(tag + "-" + name);
    }

    void verbose(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    void error(Throwable e, String format, Object... args) {
        Log.e(tag, format(format, args), e);
    }

    private static String format(String format, Object[] args) {
        // Skipping String.format when there are no args keeps a literal % in a plain message from
        // being read as a format specifier.
        return args.length == 0 ? format : String.format(format, args);
    }
}
