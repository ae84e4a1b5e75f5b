// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database), which
// no registry serves: a place in the local store to read, write, push to or remove.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key; keys made later sort after it. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(path, ValueMapper.toTree(value));
        if (listener != null) {
            database.complete(listener, this);
        }
    }

    public void removeValue() {
        database.write(path, null);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
