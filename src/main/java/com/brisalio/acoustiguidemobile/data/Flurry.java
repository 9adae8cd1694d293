/*
 * Constants only. Each parameter key's name starts with the event it belongs to, so stop-viewed
 * events carry ID, name and language, and audio-played events carry autoplay.
 */
package com.brisalio.acoustiguidemobile.data;

/**
 * Names of the app's analytics events and their parameters.
 */
public final class Flurry {
    public static final String FLURRY_EVENT_STOP_VIEWED = "Stop Viewed";
    public static final String FLURRY_EVENT_STOP_VIEWED_PARAM_ID = "Stop ID";
    public static final String FLURRY_EVENT_STOP_VIEWED_PARAM_NAME = "Stop Name";
    public static final String FLURRY_EVENT_STOP_VIEWED_PARAM_LANGUAGE = "Language";
    public static final String FLURRY_EVENT_STOP_AUDIO_PLAYED = "Stop Audio Played";
    public static final String FLURRY_EVENT_STOP_AUDIO_PLAYED_PARAM_AUTOPLAY = "Autoplay";

    private Flurry() {
    }
}
