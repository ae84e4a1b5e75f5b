// Stand-in for Firebase Realtime Database's Query (com.google.firebase.database), which no
// registry serves: a place in the local store, optionally ordered by a child and cut at an end
// value. Listeners hear of the value on the main thread, once or at every change.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;
    final Double endAt;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Double endAt) {
        this.database = database;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.orderByChild = orderByChild;
        this.endAt = endAt;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, childPath, endAt);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderByChild, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    /**
     * Here the listener is dropped from every query it was added to. The real Query removes it
     * only from the registration made on this query.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }

    /** The query's snapshot of the store as it is now. */
    DataSnapshot read() {
        DatabaseReference ref = new DatabaseReference(database, path);
        Object value = database.read(path);
        if (!(value instanceof Map) || (orderByChild == null && endAt == null)) {
            return new DataSnapshot(ref, value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> child = (Map.Entry<String, Object>) entry;
            if (endAt == null || ValueMapper.compare(orderValue(child.getValue()), endAt) <= 0) {
                children.add(child);
            }
        }
        if (orderByChild != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = ValueMapper.compare(orderValue(a.getValue()), orderValue(b.getValue()));
                    return byValue != 0 ? byValue : a.getKey().compareTo(b.getKey());
                }
            });
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(ref, result.isEmpty() ? null : result);
    }

    private Object orderValue(Object child) {
        // Without orderByChild, endAt compares each child's own value here. The real Query orders
        // by priority when no order is given.
        if (orderByChild == null) {
            return child;
        }
        Object value = child;
        for (String segment : FirebaseDatabase.split(orderByChild)) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(segment) : null;
        }
        return value;
    }
}
