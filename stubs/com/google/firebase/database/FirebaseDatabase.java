/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which is not
 * served here: a small working replacement, one in-memory tree for this JVM. Writes change the tree at
 * once; value and child listeners are called on the main looper, as the real client calls them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Object lock = new Object();
    final TreeMap<String, Object> root = new TreeMap<>();
    final List<Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The run's part: a new world, with an empty tree and nobody listening (the processes that listened have ended). */
    public static void reset() {
        synchronized (instance.lock) {
            instance.registrations.clear();
            instance.root.clear();
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** A listener with the value it last saw at its path. */
    static final class Registration {
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object seen;

        Registration(List<String> path, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.path = path;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return Values.copy(node);
    }

    /** Several writes as one change: listeners hear of them together. */
    void write(List<List<String>> paths, List<Object> values) {
        synchronized (lock) {
            for (int i = 0; i < paths.size(); i++) put(paths.get(i), values.get(i));
            notifyChanged();
        }
    }

    void write(List<String> path, Object value) {
        synchronized (lock) {
            put(path, value);
            notifyChanged();
        }
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            // A value that is not a map leaves the root empty here, whereas the real database can
            // hold a plain value at its root.
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            Object next = node.get(key);
            if (!(next instanceof TreeMap)) {
                if (value == null) return;
                next = new TreeMap<String, Object>();
                node.put(key, next);
            }
            node = (TreeMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) node.remove(last); else node.put(last, value);
        pruneEmpty(root, path, 0);
    }

    /** A parent left with no children no longer exists, as in the real database. */
    @SuppressWarnings("unchecked")
    private static boolean pruneEmpty(TreeMap<String, Object> node, List<String> path, int depth) {
        if (depth < path.size()) {
            Object child = node.get(path.get(depth));
            if (child instanceof TreeMap && pruneEmpty((TreeMap<String, Object>) child, path, depth + 1))
                node.remove(path.get(depth));
        }
        return node.isEmpty();
    }

    void register(Registration registration) {
        synchronized (lock) {
            registrations.add(registration);
            deliver(registration, true);
        }
    }

    void unregister(Object listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.valueListener == listener || r.childListener == listener) registrations.remove(i);
            }
        }
    }

    private void notifyChanged() {
        for (Registration r : new ArrayList<>(registrations)) deliver(r, false);
    }

    private void deliver(final Registration r, boolean first) {
        final Object now = read(r.path);
        if (!first && Values.same(now, r.seen)) return;
        final Object before = r.seen;
        r.seen = now;
        if (r.once) registrations.remove(r);
        final DatabaseReference ref = new DatabaseReference(this, r.path);
        // onCancelled is never called in this stub; the real client calls it when the server
        // refuses a listener, for example under its security rules.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.once && !registrations.contains(r)) return;
                if (r.valueListener != null) {
                    r.valueListener.onDataChange(new DataSnapshot(ref, now));
                    return;
                }
                Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new TreeMap<>();
                Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : new TreeMap<>();
                String previous = null;
                for (Map.Entry<?, ?> e : cur.entrySet()) {
                    String key = (String) e.getKey();
                    DataSnapshot child = new DataSnapshot(ref.child(key), e.getValue());
                    if (!old.containsKey(key)) r.childListener.onChildAdded(child, previous);
                    else if (!Values.same(old.get(key), e.getValue())) r.childListener.onChildChanged(child, previous);
                    previous = key;
                }
                for (Map.Entry<?, ?> e : old.entrySet()) {
                    if (!cur.containsKey(e.getKey()))
                        r.childListener.onChildRemoved(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
                }
            }
        });
    }
}
