/*
 * The in-memory tree behind the Wilddog stand-in (see WilddogSync), one for the whole process.
 * After each write every listener's query is read again and compared with what the listener was
 * last told, so it hears exactly what the write changed in its query.
 */
package com.wilddog.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Repo {
    private static final HashMap<String, Object> root = new HashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static final List<String> disconnectRemovals = new ArrayList<>();
    private static long pushCount;

    static {
        set(".info/connected", false);
    }

    /** Push keys: the count of pushes so far, padded so that they sort as they were made. */
    static synchronized String nextPushKey() {
        return String.format("-K%017d", ++pushCount);
    }

    /** A copy of the value at path: maps as HashMaps, whole numbers as Longs; null for none. */
    static synchronized Object get(String path) {
        Object node = root;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map) node).get(key) : null;
        }
        return copy(node, 0);
    }

    static synchronized void set(String path, Object value) {
        // ServerValue.TIMESTAMP becomes this process's clock at write time; the real service fills
        // it in from its own server clock.
        Object stored = copy(value, System.currentTimeMillis());
        Map<String, Object> node = root;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                node.put(keys[i], new HashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (stored == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], stored);
        }
        prune(root);
        // Every listener hears a write synchronously, inside set and on the writer's thread,
        // whereas the Wilddog SDK reports changes later through callbacks.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registrations.contains(registration)) {
                registration.update();
            }
        }
    }

    static synchronized void armRemoval(String path) {
        disconnectRemovals.add(path);
    }

    static synchronized void disconnect() {
        for (String path : new ArrayList<>(disconnectRemovals)) {
            set(path, null);
        }
        disconnectRemovals.clear();
        set(".info/connected", false);
    }

    static synchronized void register(Query query, Object listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.update();
    }

    static synchronized void unregister(Query query, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.spec().equals(query.spec()));
    }

    /** The service's order: null, booleans, numbers, strings, then maps. */
    static int compare(Object a, Object b) {
        int byKind = Integer.compare(kind(a), kind(b));
        if (byKind != 0 || a == null || a instanceof Map) {
            return byKind;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static int kind(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : 4;
    }

    /** now replaces ServerValue.TIMESTAMP; an empty map becomes null. */
    private static Object copy(Object value, long now) {
        if (value instanceof Map) {
            if (value.equals(ServerValue.TIMESTAMP)) {
                return now;
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(e.getValue(), now);
                if (child != null) {
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static void prune(Map<String, Object> node) {
        node.values().removeIf(child -> child instanceof Map && pruneEmpty((Map<String, Object>) child));
    }

    private static boolean pruneEmpty(Map<String, Object> node) {
        prune(node);
        return node.isEmpty();
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        Object told = new Object();

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            if (listener instanceof ValueEventListener) {
                Object now = query.value();
                if (!Objects.equals(now, told)) {
                    told = now;
                    ((ValueEventListener) listener).onDataChange(new DataSnapshot(new SyncReference(query.path), now));
                }
                return;
            }
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> before = told instanceof Map ? (Map<String, Object>) told : new HashMap<>();
            LinkedHashMap<String, Object> now = query.children();
            told = now;
            SyncReference parent = new SyncReference(query.path);
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    childListener.onChildRemoved(new DataSnapshot(parent.child(e.getKey()), e.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(parent.child(e.getKey()), e.getValue());
                if (!before.containsKey(e.getKey())) {
                    childListener.onChildAdded(snapshot, previous);
                } else if (!e.getValue().equals(before.get(e.getKey()))) {
                    childListener.onChildChanged(snapshot, previous);
                }
                previous = e.getKey();
            }
        }
    }
}
