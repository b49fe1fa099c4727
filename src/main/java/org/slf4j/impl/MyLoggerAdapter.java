/*
 * Adapts the SLF4J Logger interface to Android's Log class, using each instance's name as the log
 * tag. A single static level, shared by every instance, gates all output. Each is*Enabled method
 * compares that level's ordinal with its own constant, and each logging method checks the matching
 * is*Enabled before it builds any string. Every overload that takes a Marker ignores the marker
 * and acts like its plain form. Arguments are appended to the message with spaces instead of
 * filling placeholders.
 */
package org.slf4j.impl;

import android.util.Log;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class MyLoggerAdapter implements Logger {
    /**
     * The threshold shared by every instance of this class; messages below it are dropped. It
     * starts at Info, so debug and trace output stays off until setLogLevel lowers it.
     */
    private static LogLevel logLevel = LogLevel.Info;

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Takes effect for all existing and future loggers at once, because each check reads this
     * static field on every call rather than caching it per instance. Passing Disabled silences
     * every level. Passing null makes every later is*Enabled call, and so every logging call,
     * throw NullPointerException.
     */
    public static void setLogLevel(LogLevel logLevel) {
        MyLoggerAdapter.logLevel = logLevel;
    }

    /**
     * Used unchanged as the Android log tag for every message this instance writes.
     */
    private String name;

    public MyLoggerAdapter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDebugEnabled() {
        // A level is enabled when the current level's ordinal is at or below it. With the default
        // Info (ordinal 2), Debug (1) fails since 2 > 1, while Warn (3) and Error (4) pass.
        return MyLoggerAdapter.getLogLevel().ordinal() <= LogLevel.Debug.ordinal();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        // Markers are ignored throughout: every Marker overload here, checks and logging alike,
        // behaves exactly like its marker-free form.
        return isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        // Error is the highest real level (ordinal 4), so this passes for every level except
        // Disabled (5).
        return MyLoggerAdapter.getLogLevel().ordinal() <= LogLevel.Error.ordinal();
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return isErrorEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        // Passes for Trace, Debug and Info (ordinals 0 to 2); Warn, Error or Disabled turn it off.
        return MyLoggerAdapter.getLogLevel().ordinal() <= LogLevel.Info.ordinal();
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        // Trace has ordinal 0, so only a level of Trace itself satisfies this check.
        return MyLoggerAdapter.getLogLevel().ordinal() <= LogLevel.Trace.ordinal();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return isTraceEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        // Passes for levels up to Warn (ordinal 3); with Error set, only error output remains.
        return MyLoggerAdapter.getLogLevel().ordinal() <= LogLevel.Warn.ordinal();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return isWarnEnabled();
    }

    @Override
    public void debug(String msg) {
        // The enabled check comes first, so a dropped message costs only the ordinal comparison,
        // with no string building and no Log call.
        if (isDebugEnabled())
            Log.d(name, msg);
    }

    @Override
    public void debug(String msg, Object arg) {
        // The argument is appended after a space rather than substituted into any placeholder, so
        // debug("x={}", 5) logs "x={} 5". A null argument shows as "null" through string
        // concatenation.
        if (isDebugEnabled())
            Log.d(name, msg + " " + arg);
    }

    @Override
    public void debug(String msg, Object[] objects) {
        // Arrays.toString renders the arguments as a bracketed, comma-separated list: message
        // "vals" with {1, 2} logs "vals [1, 2]", and a null array prints "null".
        if (isDebugEnabled())
            Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void debug(String msg, Throwable throwable) {
        // The three-argument Log.d appends the throwable's stack trace to the message.
        if (isDebugEnabled())
            Log.d(name, msg, throwable);
    }

    @Override
    public void debug(Marker marker, String msg) {
        if (isDebugEnabled())
            Log.d(name, msg);
    }

    @Override
    public void debug(String msg, Object arg1, Object arg2) {
        // Two arguments become "msg a b", each preceded by a single space.
        if (isDebugEnabled())
            Log.d(name, msg + " " + arg1 + " " + arg2);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg) {
        if (isDebugEnabled())
            Log.d(name, msg + " " + arg);
    }

    @Override
    public void debug(Marker marker, String msg, Object[] objects) {
        if (isDebugEnabled())
            Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void debug(Marker marker, String msg, Throwable throwable) {
        if (isDebugEnabled())
            Log.d(name, msg, throwable);
    }

    @Override
    public void debug(Marker marker, String msg, Object arg1, Object arg2) {
        if (isDebugEnabled())
            Log.d(name, msg + " " + arg1 + " " + arg2);
    }



    @Override
    public void error(String msg) {
        // Each error overload mirrors the matching debug overload, built the same way and written
        // through Log.d. Only the gate differs, and it stays open at every level but Disabled.
        if (isErrorEnabled())
            Log.d(name, msg);
    }

    @Override
    public void error(String msg, Object arg) {
        if (isErrorEnabled())
            Log.d(name, msg + " " + arg);
    }

    @Override
    public void error(String msg, Object[] objects) {
        if (isErrorEnabled())
            Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void error(String msg, Throwable throwable) {
        if (isErrorEnabled())
            Log.d(name, msg, throwable);
    }

    @Override
    public void error(Marker marker, String msg) {
        if (isErrorEnabled())
            Log.d(name, msg);
    }

    @Override
    public void error(String msg, Object arg1, Object arg2) {
        if (isErrorEnabled())
            Log.d(name, msg + " " + arg1 + " " + arg2);
    }

    @Override
    public void error(Marker marker, String msg, Object arg) {
        if (isErrorEnabled())
            Log.d(name, msg + " " + arg);
    }

    @Override
    public void error(Marker marker, String msg, Object[] objects) {
        if (isErrorEnabled())
            Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void error(Marker marker, String msg, Throwable throwable) {
        if (isErrorEnabled())
            Log.d(name, msg, throwable);
    }

    @Override
    public void error(Marker marker, String msg, Object arg1, Object arg2) {
        if (isErrorEnabled())
            Log.d(name, msg + " " + arg1 + " " + arg2);
    }


    @Override
    public void info(String msg) {
        // Info overloads follow the same pattern, gated by isInfoEnabled, which is open under the
        // default level.
        if (isInfoEnabled())
            Log.d(name, msg);
    }


    @Override
    public void info(String msg, Object arg) {
        if (isInfoEnabled())
            Log.d(name, msg + " " + arg);
    }

    @Override
    public void info(String msg, Object[] objects) {
        if (isInfoEnabled())
            Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void info(String msg, Throwable throwable) {
        if (isInfoEnabled())
            Log.d(name, msg, throwable);
    }

    @Override
    public void info(Marker marker, String msg) {
        if (isInfoEnabled())
            Log.d(name, msg);
    }

    @Override
    public void info(String msg, Object arg1, Object arg2) {
        if (isInfoEnabled())
            Log.d(name, msg + " " + arg1 + " " + arg2);
    }

    @Override
    public void info(Marker marker, String msg, Object arg) {
        if (isInfoEnabled())
            Log.d(name, msg + " " + arg);
    }

    @Override
    public void info(Marker marker, String msg, Object[] objects) {
        if (isInfoEnabled())
            Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void info(Marker marker, String msg, Throwable throwable) {
        if (isInfoEnabled())
            Log.d(name, msg, throwable);
    }

    @Override
    public void info(Marker marker, String msg, Object arg1, Object arg2) {

        if (isInfoEnabled())
            Log.d(name, msg + " " + arg1 + " " + arg2);
    }

    @Override
    public void trace(String msg) {
        // Trace messages reach the log only when the shared level is set to Trace.
        if (isTraceEnabled())
        Log.d(name, msg);
    }

    @Override
    public void trace(String msg, Object arg) {
        if (isTraceEnabled())
        Log.d(name, msg + " " + arg);
    }

    @Override
    public void trace(String msg, Object[] objects) {
        if (isTraceEnabled())
        Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void trace(String msg, Throwable throwable) {
        if (isTraceEnabled())
        Log.d(name, msg, throwable);
    }

    @Override
    public void trace(Marker marker, String msg) {
        if (isTraceEnabled())
        Log.d(name, msg);
    }

    @Override
    public void trace(String msg, Object arg1, Object arg2) {
        if (isTraceEnabled())
        Log.d(name, msg + " " + arg1 + " " + arg2);

    }

    @Override
    public void trace(Marker marker, String msg, Object arg) {
        if (isTraceEnabled())
        Log.d(name, msg + " " + arg);
    }

    @Override
    public void trace(Marker marker, String msg, Object[] objects) {
        if (isTraceEnabled())
        Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void trace(Marker marker, String msg, Throwable throwable) {
if (isTraceEnabled())
        Log.d(name, msg, throwable);
    }

    @Override
    public void trace(Marker marker, String msg, Object arg1, Object arg2) {
    if (isTraceEnabled())

        Log.d(name, msg + " " + arg1 + " " + arg2);
    }


    @Override
    public void warn(String msg) {
        // Warn overloads are gated by isWarnEnabled and format messages the same way as the other
        // levels.
        if (isWarnEnabled())

        Log.d(name, msg);
    }

    @Override
    public void warn(String msg, Object arg) {
        if (isWarnEnabled())

        Log.d(name, msg + " " + arg);
    }

    @Override
    public void warn(String msg, Object[] objects) {
        if (isWarnEnabled())

        Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        if (isWarnEnabled())

        Log.d(name, msg, throwable);
    }

    @Override
    public void warn(Marker marker, String msg) {
        if (isWarnEnabled())

        Log.d(name, msg);
    }

    @Override
    public void warn(String msg, Object arg1, Object arg2) {
        if (isWarnEnabled())

        Log.d(name, msg + " " + arg1 + " " + arg2);
    }

    @Override
    public void warn(Marker marker, String msg, Object arg) {

        if (isWarnEnabled())

        Log.d(name, msg + " " + arg);
    }

    @Override
    public void warn(Marker marker, String msg, Object[] objects) {
        if (isWarnEnabled())

        Log.d(name, msg + " " + Arrays.toString(objects));
    }

    @Override
    public void warn(Marker marker, String msg, Throwable throwable) {
        if (isWarnEnabled())

        Log.d(name, msg, throwable);
    }

    @Override
    public void warn(Marker marker, String msg, Object arg1, Object arg2) {
        // As in every two-argument form, the marker is dropped and both arguments are appended
        // after the message.
        if (isWarnEnabled())

        Log.d(name, msg + " " + arg1 + " " + arg2);
    }

    /**
     * The order of these constants is the severity scale; the is*Enabled checks compare ordinals,
     * so inserting or reordering a constant changes which levels pass. Disabled, last, lets none pass.
     */
    enum LogLevel {
        /**
         * No logging method checks against Disabled; it serves only as a threshold that switches
         * everything off.
         */
        Trace, Debug, Info, Warn, Error, Disabled;
    }
}
