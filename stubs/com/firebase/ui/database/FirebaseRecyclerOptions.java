// Stand-in for FirebaseUI's FirebaseRecyclerOptions (com.firebase.ui.database), which no registry
// serves in a version that fits: the query a FirebaseRecyclerAdapter shows and how its children
// become items.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public final class FirebaseRecyclerOptions<T> {
    final Query query;
    final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    public static final class Builder<T> {
        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            if (query == null || parser == null) {
                throw new IllegalStateException("Set a query and a parser.");
            }
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
