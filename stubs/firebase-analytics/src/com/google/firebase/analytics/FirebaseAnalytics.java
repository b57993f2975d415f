package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Firebase Analytics, a remote service that cannot be reached from here. logEvent
 * keeps each event it is given, in order, and writes it to the log instead of sending it.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<Bundle> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        // The context is ignored.
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle event = new Bundle(params == null ? Bundle.EMPTY : params);
        // Real Firebase adds no "event_name" parameter; this stub does.
        event.putString("event_name", name);
        synchronized (events) { events.add(event); }
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + event);
    }

    /** The events logged so far, each with its name under "event_name". */
    public List<Bundle> getLoggedEvents() {
        synchronized (events) { return new ArrayList<>(events); }
    }
}
