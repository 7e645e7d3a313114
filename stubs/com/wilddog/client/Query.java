/* Stand-in for the Wilddog SDK's query (see WilddogSync): a path with its order, filter and limit. */
package com.wilddog.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final String path;
    private final String orderBy;
    private final boolean filtered;
    private final Object equalTo;
    private final int limit;

    Query(String path, String orderBy, boolean filtered, Object equalTo, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, filtered, equalTo, limit);
    }

    public Query equalTo(Object value) {
        return new Query(path, orderBy, true, value, limit);
    }

    public Query limitToLast(int count) {
        return new Query(path, orderBy, filtered, equalTo, count);
    }

    public void addChildEventListener(ChildEventListener listener) {
        Repo.register(this, listener);
    }

    public void addValueEventListener(ValueEventListener listener) {
        Repo.register(this, listener);
    }

    /**
     * Calls the listener at once, on the calling thread, and registers nothing; the Wilddog SDK
     * hands the snapshot to a later callback instead, so code that reads the result right after
     * this call works only with this stub.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(new SyncReference(path), value()));
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.unregister(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.unregister(this, listener);
    }

    /** Equal for queries with the same path, order, filter and limit. */
    String spec() {
        return path + "|" + orderBy + "|" + (filtered ? "=" + equalTo : "") + "|" + limit;
    }

    /** A leaf as it is, else the map of the children that the query holds (null for none). */
    Object value() {
        Object node = Repo.get(path);
        if (!(node instanceof Map)) {
            return node;
        }
        LinkedHashMap<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    LinkedHashMap<String, Object> children() {
        return children(Repo.get(path));
    }

    /** The children in the query's order, those equal to equalTo's value, then the last limit. */
    private LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            entries.addAll(((Map<String, Object>) node).entrySet());
        }
        entries.sort((a, b) -> {
            int byOrder = Repo.compare(orderValue(a), orderValue(b));
            return byOrder != 0 ? byOrder : a.getKey().compareTo(b.getKey());
        });
        if (filtered) {
            entries.removeIf(e -> Repo.compare(orderValue(e), equalTo) != 0);
        }
        if (limit > 0 && entries.size() > limit) {
            entries = entries.subList(entries.size() - limit, entries.size());
        }
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            children.put(e.getKey(), e.getValue());
        }
        return children;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderBy == null) {
            return child.getKey();
        }
        return child.getValue() instanceof Map ? ((Map) child.getValue()).get(orderBy) : null;
    }
}
