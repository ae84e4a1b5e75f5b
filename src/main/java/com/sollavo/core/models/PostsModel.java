package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of posts of one kind (Type) for one page source, with the filters the list offers.
 */
public class PostsModel extends Model {
    private static final String POSTS_KEY = "posts";
    private static final String FILTERS_KEY = "filters";

    private ArrayList<PostModel> posts;
    private ArrayList<FilterListModel> filters;

    public enum Type {
        NEWSFEED,
        PLAYLIST,
        PODCASTS,
        VIDEOS
    }

    public PostsModel() {
        posts = new ArrayList<>();
    }

    public PostsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    /**
     * The whole JSON text: a list read again from the same reply equals the one read before.
     */
    @Override
    protected String generateIdentifier() {
        return _json != null ? _json.toString() : null;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);

        posts = new ArrayList<>();
        JSONArray items = jsonObject.optJSONArray(POSTS_KEY);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                posts.add(new PostModel(items.getJSONObject(i)));
            }
        }

        // Without a filters key the list has no filters: null, not empty.
        JSONArray filterItems = jsonObject.optJSONArray(FILTERS_KEY);
        filters = null;
        if (filterItems != null) {
            filters = new ArrayList<>();
            for (int i = 0; i < filterItems.length(); i++) {
                filters.add(new FilterListModel(filterItems.getJSONObject(i)));
            }
        }
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public ArrayList<FilterListModel> getFilters() {
        return filters;
    }

    public void addPost(PostModel post) {
        posts.add(post);
    }

    public void clearPosts() {
        posts.clear();
    }

    private PostsModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PostsModel> CREATOR = new Parcelable.Creator<PostsModel>() {
        @Override
        public PostsModel createFromParcel(Parcel in) {
            return new PostsModel(in);
        }

        @Override
        public PostsModel[] newArray(int size) {
            return new PostsModel[size];
        }
    };
}
