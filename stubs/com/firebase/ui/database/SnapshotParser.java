// Stand-in for FirebaseUI's SnapshotParser (com.firebase.ui.database), which no registry serves in
// a version that fits: turns a snapshot into the adapter's item.
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {
    T parseSnapshot(DataSnapshot snapshot);
}
