/*
 * Serves many list screens with one adapter, where pageType chooses both the row view and the
 * holder that binds it. onCreateItemView builds the view and onCreateViewHolder wraps it in a
 * matching holder. For favorites, favoritesType chooses between song rows and show rows. Items are
 * kept in one list that the adapter can replace, clear, or shrink by one while remembering the
 * removed item for undo. While the list is null, the count is zero.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.view.FeedCardView;
import com.sollavo.v2.view.ShowCellView;
import com.sollavo.v2.view.ShowReminderCellView;
import com.sollavo.v2.view.SongCellView;
import com.sollavo.v2.view.VideoCellView;
import com.sollavo.v2.viewholder.FeedViewHolder;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.sollavo.v2.viewholder.ReminderViewHolder;
import com.sollavo.v2.viewholder.ShowsViewHolder;
import com.sollavo.v2.viewholder.SongsViewHolder;
import com.sollavo.v2.viewholder.VideosHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class GenericListAdapter extends RecyclerViewAdapterBase {
    /**
     * Matches a leading run of characters that are neither Latin letters nor Hebrew letters (alef
     * to tav).
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
    protected GenericListListener listener;
    private PageModel.Type pageType;
    private Context context;
    private ArrayList<Model> items;
    private int resourceId;
    private LayoutInflater inflater;
    /**
     * SECTION_TYPE matters only on schedule pages, where it selects the section-header view.
     */
    private static int REGULAR_TYPE = 1, SECTION_TYPE = 0;
    private PostsModel _videos;
    private Model undoModel;
    private int undoPosition;
    private int favoritesType;
    /**
     * Compared with favoritesType; any other value, including the default 0, gives show rows.
     */
    public static int FAVORITE_TYPE_SONG = 2;
    public static int FAVORITE_TYPE_SHOW = 3;

    public GenericListAdapter(Context context, PageModel.Type type, GenericListListener listener) {
        this(context, -1, null, type, listener);
    }

    public GenericListAdapter(Context context, ArrayList<Model> items, PageModel.Type type, GenericListListener listener) {
        this(context, -1, items, type, listener);
    }

    public GenericListAdapter(Context context, int resource, ArrayList<Model> items, PageModel.Type pageType, GenericListListener listener) {
        this.context = context;
        // A null or empty list leaves items null, so getItemCount reports 0 until setItems is
        // called.
        if (items != null && !items.isEmpty()) this.items = new ArrayList<>(items);
        this.resourceId = resource;
        this.pageType = pageType;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setFavoritesAdapterType(int favoritesType) {
        this.favoritesType = favoritesType;
    }

    public int getFavoritesAdapterType() {
        return favoritesType;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows before it are removed or inserted.
        return position;
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        View rowView;
        // pageType must be set before rows are created; a null value makes this switch throw.
        switch (pageType) {
            case VIDEOS:
            case PODCAST:
            case RECENTSHOWS:
                rowView = new VideoCellView(context);
                break;
            case ACTIVITY:
            case PLAYLIST:
                FeedCardView view = new FeedCardView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                rowView = view;
                break;
            case SCHEDULE:
                if (viewType != SECTION_TYPE) {
                    rowView = new ShowCellView(parent.getContext());
                } else {
                    // Section headers are inflated as TextViews; all other schedule rows are
                    // ShowCellViews.
                    rowView = (TextView) LayoutInflater.from(context).inflate(R.layout.show_section_view, parent, false);
                }
                break;
            case REMINDERS:
                rowView = new ShowReminderCellView(context);
                break;
            case FAVORITES:
                if (favoritesType == FAVORITE_TYPE_SONG) {
                    rowView = new SongCellView(parent.getContext());
                } else {
                    rowView = new ShowCellView(parent.getContext());
                }
                break;
            default:
                // Other page types inflate resourceId, so the constructors that pass -1 need
                // setItemResource first for these types.
                rowView = inflater.inflate(resourceId, parent, false);
                break;
        }
        return rowView;
    }

    @NonNull
    @Override
    public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        GenericViewHolder viewHolder;
        // There is no SCHEDULE case, so schedule rows fall to the default and get a VideosHolder.
        switch (pageType) {
            case VIDEOS:
            case PODCAST:
            case RECENTSHOWS:
                viewHolder = new VideosHolder(onCreateItemView(parent, viewType), listener);
                break;
            case ACTIVITY:
            case PLAYLIST:
                viewHolder = new FeedViewHolder(onCreateItemView(parent, viewType), listener);
                break;
            case REMINDERS:
                viewHolder = new ReminderViewHolder(onCreateItemView(parent, viewType), listener);
                break;
            case FAVORITES:
                // Must match the check in onCreateItemView, so that each holder wraps the view
                // type it expects.
                if (favoritesType == FAVORITE_TYPE_SONG) {
                    viewHolder = new SongsViewHolder(onCreateItemView(parent, viewType), listener);
                } else {
                    viewHolder = new ShowsViewHolder(onCreateItemView(parent, viewType), listener);
                }
                break;
            default:
                viewHolder = new VideosHolder(onCreateItemView(parent, viewType), listener);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public Object getItem(int position) {
        return items != null && !items.isEmpty() ? items.get(position) : null;
    }

    @Override
    protected void onBindView(@NonNull GenericViewHolder holder, int position) {
        // The second argument tells the holder whether this is the last row.
        holder.onBindView(getItem(position), position == getItemCount() - 1);
    }

    public void setPageType(PageModel.Type pageType) {
        this.pageType = pageType;
    }

    public void setItemResource(int resTypedArray) {
        this.resourceId = resTypedArray;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setItems(ArrayList<Model> items) {
        // Stores the caller's list itself, so later outside changes show up after the next notify.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Only one removal is remembered; a second removal replaces the earlier undo entry.
     */
    public Model removeItemAtPosition(int position) {
        undoModel = items.remove(position);
        undoPosition = position;
        notifyDataSetChanged();
        return undoModel;
    }

    public Model undoRemove() {
        if (undoModel != null) {
            // Reinserts at the recorded index; if the list has since shrunk below it, add throws.
            items.add(undoPosition, undoModel);
            notifyDataSetChanged();
        }
        return undoModel;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public interface GenericListListener {
        void onItemClick(Model model, int position);

        void onItemClick(Model model, View view, int position);

        void setPodcastsResult(String url);

        void showToast(String text);
    }

}
