/*
 * Sends every log call to a list of sinks, after writing messages, warnings and errors to logcat.
 * Events and key-value settings go only to the sinks. The list is empty until enableLoggerTargets
 * fills it, so before that only logcat receives anything. Activity start and stop calls notify the
 * sinks and log screen events that carry a ScreenAction for a ScreenStack.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * The app's logger: every call goes to logcat and to each registered {@link Sink}.
 */
public final class TristanLogger {

    private static final String TAG = "Tristan";

    /**
     * Copy-on-write, so each loop over the sinks sees a fixed snapshot while other threads
     * register sinks or log.
     */
    private static final List<Sink> sinks = new CopyOnWriteArrayList<>();

    private TristanLogger() {
    }

    /**
     * A target of the logger. Each method returns or does what its call on TristanLogger asks.
     */
    public interface Sink {
        void set(String key, boolean value);
        void set(String key, int value);
        void set(String key, String value);
        boolean log(Event event);
        boolean log(String message);
        /** @param record true for an error to report, false for a warning that is only logged */
        boolean log(Throwable t, @Nullable String msg, boolean record);
        void onStartActivity(Activity activity);
        void onEndActivity(Activity activity);
        void endSession();
        void flush();
        void startSession();
    }

    /** When an event happens: at once, or as the start or end of a timed event. */
    public enum Timing {
        INSTANT(""), START(" (start)"), END(" (end)");

        private final String suffix;

        Timing(String suffix) {
            this.suffix = suffix;
        }

        public String eventSuffix() {
            return suffix;
        }
    }

    /** A named analytics event with its parameters. */
    public interface Event {
        String getName();
        Map<String, String> getParameters();
        Timing getTiming();
    }

    /** The stack of screens that {@link ScreenEventFeature} events push and pop. */
    public static class ScreenStack {
        private final Deque<String> screens = new ArrayDeque<>();

        public synchronized void perform(ScreenEventFeature.ScreenAction action) {
            if (action.push) {
                // The newest screen goes to the front, where peek reads it.
                screens.push(action.screen);
            } else {
                // Removes the newest entry with that name, even if other screens were pushed after
                // it. Popping a name that is not on the stack changes nothing.
                screens.removeFirstOccurrence(action.screen);
            }
        }

        @Nullable
        public synchronized String peek() {
            // Null when the stack is empty.
            return screens.peek();
        }
    }

    /** An activity shown or left: a screen event named after the activity. */
    private static class ScreenEvent extends BasicEvent implements ScreenEventFeature {
        private final ScreenAction action;

        ScreenEvent(Activity activity, boolean push) {
            super(push ? "Screen Start" : "Screen Stop", Timing.INSTANT);
            // Named by the activity class's simple name, so two activities with the same simple
            // name in different packages share one entry.
            action = new ScreenAction(push, activity.getClass().getSimpleName());
        }

        @Override
        public ScreenAction getScreenAction() {
            return action;
        }
    }

    /** Registers the app's sinks, replacing any registered before. */
    public static void enableLoggerTargets(Context context) {
        // Clearing first keeps a second call from leaving two sinks registered.
        sinks.clear();
        sinks.add(new CrashlyticsSink(context, null));
        for (Sink sink : sinks) {
            sink.startSession();
        }
    }

    public static void log(String message) {
        Log.i(TAG, message);
        for (Sink sink : sinks) {
            // The sinks' boolean results are ignored here and in the other methods that call each
            // sink.
            sink.log(message);
        }
    }

    public static void warn(Throwable t) {
        Log.w(TAG, String.valueOf(t), t);
        for (Sink sink : sinks) {
            // record is false here and true in error, which tells each sink to log a warning
            // rather than report an error.
            sink.log(t, null, false);
        }
    }

    public static void error(Throwable t) {
        error(t, null);
    }

    public static void error(Throwable t, @Nullable String msg) {
        // Without msg, logcat shows the throwable's toString, or "null" when t is null.
        Log.e(TAG, msg == null ? String.valueOf(t) : msg, t);
        for (Sink sink : sinks) {
            sink.log(t, msg, true);
        }
    }

    public static void set(String key, String value) {
        for (Sink sink : sinks) {
            sink.set(key, value);
        }
    }

    public static void set(String key, int value) {
        for (Sink sink : sinks) {
            sink.set(key, value);
        }
    }

    public static void set(String key, boolean value) {
        for (Sink sink : sinks) {
            sink.set(key, value);
        }
    }

    public static void logEvent(Event event) {
        for (Sink sink : sinks) {
            sink.log(event);
        }
    }

    /** A timed event is logged as its start; {@link #endTimedEvent(String)} logs its end. */
    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        // For example, logEvent("Tour", params, true) sends a START event. endTimedEvent("Tour")
        // later sends an END event with no parameters, and the two share only the name.
        logEvent(new BasicEvent(name, timed ? Timing.START : Timing.INSTANT, params));
    }

    public static void endTimedEvent(String name) {
        logEvent(new BasicEvent(name, Timing.END));
    }

    public static void onStartActivity(Activity activity) {
        for (Sink sink : sinks) {
            sink.onStartActivity(activity);
        }
        // Sinks hear about the activity before its Screen Start event is logged.
        logEvent(new ScreenEvent(activity, true));
    }

    public static void onStopActivity(Activity activity) {
        // The order is the reverse of onStartActivity: Screen Stop is logged before the sinks hear
        // the activity ended. Each sink is flushed right after its end call.
        logEvent(new ScreenEvent(activity, false));
        for (Sink sink : sinks) {
            sink.onEndActivity(activity);
            sink.flush();
        }
    }
}
