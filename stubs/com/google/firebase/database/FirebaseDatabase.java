/*
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database), which no
 * registry here serves. It is not the real client: no server, no sign-in, no persistence, no rules,
 * no queries or transactions, only the members that the app calls. One in-memory tree per process
 * (per application object, so each Robolectric test starts empty) stands behind every getInstance().
 * Values are kept as the real database keeps them: strings, booleans, Long for whole numbers, Double
 * for others, and maps of children for objects (their public fields), children in key order (whole
 * numbers first). A write replaces the tree along its path, so a snapshot never changes afterwards.
 * Listeners are called on the main looper, as the real SDK's are.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String WHOLE_NUMBER = "0|-?[1-9]\\d{0,17}";
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean na = a.matches(WHOLE_NUMBER), nb = b.matches(WHOLE_NUMBER);
        if (na && nb) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        return na != nb ? (na ? -1 : 1) : a.compareTo(b);
    };

    private static FirebaseDatabase instance;

    private final Object application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Watch> watches = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(Object application) {
        this.application = application;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Object application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseDatabase(application);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized void set(List<String> path, Object value) {
        root = put(root, path, 0, toTree(value));
        for (Watch watch : watches) {
            int common = Math.min(path.size(), watch.path.size());
            if (path.subList(0, common).equals(watch.path.subList(0, common))) watch.changed();
        }
    }

    synchronized void addValueListener(List<String> path, ValueEventListener listener, boolean once) {
        Watch watch = new Watch(path, listener, null);
        watch.changed();
        if (!once) watches.add(watch);
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Watch watch = new Watch(path, null, listener);
        watch.changed();
        watches.add(watch);
    }

    synchronized void removeListener(List<String> path, Object listener) {
        watches.removeIf(watch -> watch.path.equals(path) && (watch.valueListener == listener || watch.childListener == listener));
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        String key = path.get(depth);
        Object child = put(map.get(key), path, depth + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    Object child = toTree(entry.getValue());
                    if (child != null) map.put(String.valueOf(entry.getKey()), child);
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    Object child = Modifier.isStatic(field.getModifiers()) ? null : toTree(field.get(value));
                    if (child != null) map.put(field.getName(), child);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map.isEmpty() ? null : map;
    }

    /** One listener on one path; a child listener remembers the children that it has been told of. */
    private final class Watch {
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final Set<String> known = new HashSet<>();

        Watch(List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
            this.path = new ArrayList<>(path);
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void changed() {
            DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), at(root, path));
            if (valueListener != null) {
                mainHandler.post(() -> valueListener.onDataChange(snapshot));
                return;
            }
            Set<String> now = new HashSet<>();
            String previous = null;
            for (DataSnapshot child : snapshot.getChildren()) {
                now.add(child.getKey());
                String before = previous;
                if (!known.contains(child.getKey())) {
                    mainHandler.post(() -> childListener.onChildAdded(child, before));
                }
                previous = child.getKey();
            }
            known.clear();
            known.addAll(now);
        }
    }
}
