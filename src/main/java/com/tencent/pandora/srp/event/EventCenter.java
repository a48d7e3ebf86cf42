/*
 * Static observer registry keyed by source name and event code. Observers are added with a source
 * name string and removed or notified through an EventSource whose name must match. notify copies
 * the list under the lock and calls the observers later through SRCommon.runOnMain, so changes
 * made after notify don't affect that delivery.
 */
package com.tencent.pandora.srp.event;

import com.tencent.pandora.srp.util.SRCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Observers register per source name and event code; UI observers are called on the main
 * thread.
 */
public class EventCenter {
    private static final Map<String, List<Observer>> sObservers = new HashMap<>();

    private static String key(String source, int what) {
        // For example, source rec and code 3 give the key rec#3.
        return source + "#" + what;
    }

    public static void addUIObserver(Observer observer, String source, int... whats) {
        synchronized (sObservers) {
            for (int what : whats) {
                List<Observer> list = sObservers.get(key(source, what));
                if (list == null) {
                    list = new ArrayList<>();
                    sObservers.put(key(source, what), list);
                }
                // An observer is stored once per key even if added repeatedly, so it gets one call
                // per notify.
                if (!list.contains(observer)) {
                    list.add(observer);
                }
            }
        }
    }

    public static void removeObserver(Observer observer, EventSource source, int... whats) {
        synchronized (sObservers) {
            for (int what : whats) {
                List<Observer> list = sObservers.get(key(source.name, what));
                if (list != null) {
                    list.remove(observer);
                }
            }
        }
    }

    public static void notify(EventSource source, int what, Event.EventRank rank,
            Object... params) {
        final Event event = new Event();
        event.what = what;
        event.params = params;
        final List<Observer> list;
        synchronized (sObservers) {
            List<Observer> l = sObservers.get(key(source.name, what));
            // With no observer for the key, the event is dropped, not queued.
            if (l == null) {
                return;
            }
            // The copy lets the lock be released before calling out and lets observers remove
            // themselves during onNotify.
            list = new ArrayList<>(l);
        }
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Observers run in the order they were added.
                for (Observer o : list) {
                    o.onNotify(event);
                }
            }
        });
    }
}
