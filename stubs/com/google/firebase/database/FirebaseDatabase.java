// Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase.database), which
// no registry serves. No Firebase server is here: the database is a store in memory, kept for the
// life of the process. Writes change it at once and every listener whose value changed hears of
// it on the main thread. Offline (goOffline), writes still apply locally, as in the real client,
// but their completion listeners wait until goOnline.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Object lock = new Object();
    /**
     * Children keep the plain string order of their keys. The real client puts keys that parse as
     * 32-bit integers first, in numeric order, so "10" comes after "9" there but before it here.
     */
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Runnable> pendingCompletions = new ArrayList<>();
    private boolean online = true;
    private long lastPushMillis;
    private int pushesThisMillis;

    private FirebaseDatabase() {
    }

    /**
     * The instance here needs no FirebaseApp. The real getInstance goes through the default
     * FirebaseApp and throws when that app has not been initialised.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public void goOffline() {
        synchronized (lock) {
            online = false;
        }
    }

    public void goOnline() {
        List<Runnable> completions;
        synchronized (lock) {
            online = true;
            completions = new ArrayList<>(pendingCompletions);
            pendingCompletions.clear();
        }
        for (Runnable completion : completions) {
            post(completion);
        }
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    String nextPushKey() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (now <= lastPushMillis) {
                now = lastPushMillis;
                pushesThisMillis++;
            } else {
                lastPushMillis = now;
                pushesThisMillis = 0;
            }
            // Keys here are a dash, the millisecond count padded to 13 digits and a 5-digit
            // counter. For example, now 1000 with counter 0 gives -000000000100000000, a
            // 19-character key. The real client makes 20-character keys from a 64-character
            // alphabet with random trailing characters.
            return String.format(Locale.US, "-%013d%05d", now, pushesThisMillis);
        }
    }

    Object read(List<String> path) {
        synchronized (lock) {
            Object node = root;
            for (String segment : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            }
            return ValueMapper.copy(node);
        }
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        synchronized (lock) {
            if (path.isEmpty()) {
                root.clear();
                // A value written at the root that is not a map is dropped, and the store is left
                // empty. The real database would store the primitive at its root.
                if (value instanceof Map) {
                    root.putAll((Map<String, Object>) value);
                }
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                for (String segment : path.subList(0, path.size() - 1)) {
                    parents.add(node);
                    Object child = node.get(segment);
                    if (!(child instanceof Map)) {
                        if (value == null) {
                            node = null;
                            break;
                        }
                        child = new TreeMap<String, Object>();
                        node.put(segment, child);
                    }
                    node = (Map<String, Object>) child;
                }
                if (node != null) {
                    String key = path.get(path.size() - 1);
                    if (value == null) {
                        node.remove(key);
                    } else {
                        node.put(key, value);
                    }
                    // A place left with no children no longer exists.
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        node = parents.get(i);
                    }
                }
            }
        }
        notifyListeners();
    }

    void complete(final DatabaseReference.CompletionListener listener, final DatabaseReference ref) {
        Runnable completion = new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, ref);
            }
        };
        synchronized (lock) {
            if (!online) {
                pendingCompletions.add(completion);
                return;
            }
        }
        post(completion);
    }

    void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        synchronized (lock) {
            registrations.add(registration);
        }
        registration.deliverIfChanged();
    }

    void removeListener(ValueEventListener listener) {
        synchronized (lock) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                if (registration.listener == listener) {
                    registration.removed = true;
                    iterator.remove();
                }
            }
        }
    }

    private void notifyListeners() {
        List<Registration> current;
        synchronized (lock) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) {
            registration.deliverIfChanged();
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean scheduled;
        boolean delivered;
        boolean removed;
        Object lastValue;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        /** Reads the value when the main thread gets to it, so writes made meanwhile are seen once. */
        void deliverIfChanged() {
            synchronized (lock) {
                if (removed || scheduled) {
                    return;
                }
                scheduled = true;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    DataSnapshot snapshot = query.read();
                    synchronized (lock) {
                        scheduled = false;
                        if (removed || (delivered && ValueMapper.deepEquals(lastValue, snapshot.getRawValue()))) {
                            return;
                        }
                        delivered = true;
                        lastValue = snapshot.getRawValue();
                        if (once) {
                            removed = true;
                            registrations.remove(Registration.this);
                        }
                    }
                    listener.onDataChange(snapshot);
                }
            });
        }
    }
}
