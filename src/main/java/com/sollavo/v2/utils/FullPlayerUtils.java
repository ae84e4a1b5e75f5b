/*
 * Holds the post list and click listener for the full player's list in a process-wide singleton
 * and wires them into a RecyclerView. setPosts has to come before setupList, because the adapter
 * copies the posts when it is created. A later setPosts only replaces the held list and does not
 * reach an existing adapter. For the live player type, setupList clears the listener and posts and
 * leaves the view untouched.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.ArrayList;

public class FullPlayerUtils {

    private static FullPlayerUtils instance;
    private GenericListAdapter adapter;
    private GenericListAdapter.GenericListListener listener;
    private MiniPlayerView.PlayerType playerType;

    private ArrayList<PostModel> posts;

    private FullPlayerUtils() {
    }

    public static FullPlayerUtils getInstance() {
        if (instance == null) {
            instance = new FullPlayerUtils();
        }
        return instance;
    }


    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<PostModel> posts) {
        this.posts = posts;
    }


    public void setListener(GenericListAdapter.GenericListListener listener) {
        this.listener = listener;
    }

    private GenericListAdapter getAdapter(Context context) {

        // setupList stores the listener just before this, so this triggers only when null was
        // passed in.
        if (listener == null) {
            throw new NullPointerException("Listener cannot be null. Set OnPostsClickListener first");
        }
        // A new adapter is built on every call, replacing the one held before.
        adapter = new GenericListAdapter(context, -1, null, PageModel.Type.VIDEOS, listener);
        onUpdated(posts);
        return adapter;
    }

    /**
     * Sets a vertical Linear Layout manager and the posts adapter on the specified recycler view.
     * For the live player the listener and posts are cleared instead.
     *
     * @param adapter recyclerview of the full player
     */
    public void setupList(Context context, RecyclerView adapter, GenericListAdapter.GenericListListener listener, MiniPlayerView.PlayerType type) {
        if (type == MiniPlayerView.PlayerType.LIVEPLAYER) {
            this.listener = null;
            posts = null;
            return;
        }
        setListener(listener);
        setPlayerType(type);
        adapter.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter.setAdapter(getAdapter(context));
    }

    private void setPlayerType(MiniPlayerView.PlayerType playerType) {
        this.playerType = playerType;
    }

    private void onUpdated(ArrayList<PostModel> items) {
        if(items != null)
            adapter.setItems((ArrayList) items.clone());
    }
}
