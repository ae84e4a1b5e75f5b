// Stand-in for FirebaseUI's FirebaseRecyclerAdapter (com.firebase.ui.database), which no registry
// serves in a version that fits (served versions lack FirebaseRecyclerOptions or need AndroidX).
// Between startListening and stopListening it shows the children of its query, one item each,
// and tells the RecyclerView which items were inserted, removed, moved or changed.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * On each value event, diffs the query's child keys against the last snapshot: vanished keys are
 * removed from the end back, then each child is inserted, moved to its index, or reparsed when its
 * raw value differs, each with its notify call. A cancelled query is ignored here, whereas the
 * library reports it through onError.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirebaseRecyclerOptions<T> options;
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (listening) {
                update(snapshot);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.query.addValueEventListener(listener);
        }
    }

    public void stopListening() {
        if (listening) {
            listening = false;
            options.query.removeEventListener(listener);
            keys.clear();
            values.clear();
            items.clear();
            notifyDataSetChanged();
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    private void update(DataSnapshot snapshot) {
        List<String> newKeys = new ArrayList<>();
        List<DataSnapshot> children = new ArrayList<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            newKeys.add(child.getKey());
            children.add(child);
        }
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (!newKeys.contains(keys.get(i))) {
                keys.remove(i);
                values.remove(i);
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            DataSnapshot child = children.get(i);
            Object value = child.getValue(Object.class);
            int from = keys.indexOf(child.getKey());
            if (from < 0) {
                keys.add(i, child.getKey());
                values.add(i, value);
                items.add(i, options.parser.parseSnapshot(child));
                notifyItemInserted(i);
                continue;
            }
            if (from != i) {
                keys.add(i, keys.remove(from));
                values.add(i, values.remove(from));
                items.add(i, items.remove(from));
                notifyItemMoved(from, i);
            }
            if (!value.equals(values.get(i))) {
                values.set(i, value);
                items.set(i, options.parser.parseSnapshot(child));
                notifyItemChanged(i);
            }
        }
    }
}
