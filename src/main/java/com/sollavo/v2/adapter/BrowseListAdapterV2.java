/*
 * Feeds a browse screen's RecyclerView from a list of Model objects, and gives stations, page
 * models and every other model each their own row type and holder. Station rows show a name, a
 * Fresco-loaded logo and a marker. Page rows and list rows show a caption, an icon and a child
 * count. When the expanded-browse preference and canBeUsedExpanded are both on and the row holds
 * stations, they show a nested horizontal list with a see-all link instead. Holders look up their
 * views and set currentModel at the start of each bind, so subclasses call super.onBind first.
 * Clicks go to the OnClickListener passed to the constructor, which may be null.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseListAdapterV2 extends RecyclerViewAdapterBase implements GenericListAdapter.GenericListListener {

    /**
     * View type codes returned by getItemViewType and switched on by both onCreateViewHolder and
     * onCreateItemView, so the three values must stay distinct.
     */
    private static final int LIST_STATION_MODEL_TYPE = 0;

    private static final int PAGE_MODEL_TYPE = 1;
    private static final int OTHER_MODEL_TYPE = 2;
    /**
     * The caller's list is kept by reference, not copied, so changes to it show up here once the
     * adapter is notified.
     */
    private List<Model> browsedModels;
    private Context context;
    OnClickListener browseListener;
    /**
     * False until setCanBeUsedExpanded(true); while false, no row shows the nested station list.
     */
    private boolean canBeUsedExpanded;

    /**
     * Read only when a row view is inflated, so it affects only views created after it is set.
     */
    private boolean isCardItem;

    private LayoutInflater inflater;

    public BrowseListAdapterV2(Context context, List<Model> models) {
        this(context, models, null);
    }

    public BrowseListAdapterV2(Context context, List<Model> models, OnClickListener params) {
        this.browsedModels = models;
        this.context = context;
        this.browseListener = params;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setIsCardItem(boolean isCardItem) {
        this.isCardItem = isCardItem;
    }

    public void setCanBeUsedExpanded(boolean canBeUsedExpanded) {
        this.canBeUsedExpanded = canBeUsedExpanded;
    }

    @Override
    public Model getItem(int position) {
        // Gives null only for an empty list; any other out-of-range position still throws from
        // List.get.
        return !browsedModels.isEmpty() ? browsedModels.get(position) : null;
    }

    @Override
    public void onBindView(@NonNull GenericViewHolder holder, int position) {
        BrowseViewHolder viewHolder = (BrowseViewHolder) holder;
        viewHolder.onBind(position);
    }

    @NonNull
    @Override
    public final GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = onCreateItemView(parent, viewType);
        BrowseViewHolder holder;
        // getItemViewType only yields the three codes, so the default branch is a fallback that
        // treats unknown codes as other models.
        switch (viewType) {
            case LIST_STATION_MODEL_TYPE:
                holder = new StationModelViewHolder(view);
                break;
            case PAGE_MODEL_TYPE:
                holder = new PageModelViewHolder(view);
                break;
            case OTHER_MODEL_TYPE:
                holder = new OtherModelViewHolder(view);
                break;
            default:
                holder = new OtherModelViewHolder(view);
        }
        return holder;
    }

    @Override
    @NonNull
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        View view;
        // Station rows always use their own layout, whatever isCardItem says; page and other rows
        // pick the card or plain layout.
        int itemLayout = isCardItem ? R.layout.browse_list_item_card : R.layout.browse_list_item;
        switch (viewType) {
            case LIST_STATION_MODEL_TYPE:
                view = inflater.inflate(R.layout.browse_stations_item, parent, false);
                break;
            case PAGE_MODEL_TYPE:
            case OTHER_MODEL_TYPE:
                view = inflater.inflate(itemLayout, parent, false);
                break;
            default:
                view = inflater.inflate(itemLayout, parent, false);
                break;
        }
        // Applies the expanded-browse preference as it stands when the view is created; a recycled
        // view keeps that styling unless setupExpandedBrowse flattens it later.
        setupCardView(view, PreferenceSettings.getInstance().isExpandedBrowse());
        return view;
    }

    @Override
    public int getItemCount() {
        return browsedModels.size();
    }

    /**
     * Resolves a drawable by its resource name in this app's package; Resources.getIdentifier
     * gives 0 when no drawable has that name.
     */
    private int getDrawableResource(String imageUrl) {
        return context.getResources().getIdentifier(imageUrl, "drawable",
                context.getPackageName());
    }

    @Override
    public int getItemViewType(int position) {
        // ListStationModel is checked before PageModel, so a model that is both gets the station
        // row.
        Model model = browsedModels.get(position);
        if (model instanceof ListStationModel) {
            return LIST_STATION_MODEL_TYPE;
        } else if (model instanceof PageModel) {
            return PAGE_MODEL_TYPE;
        } else {
            return OTHER_MODEL_TYPE;
        }
    }

    private void setupCardView(View view, boolean isExpandedBrowse) {
        // Only a CardView root is styled, and that root must contain a card_divider view.
        if (view instanceof CardView) {
            CardView cardView = (CardView) view;
            // With expanded browse on, both radius and elevation take the very_small_padding
            // dimension; with it off, the card is flat with square corners and no compat padding.
            float radius = isExpandedBrowse ? context.getResources().getDimension(R.dimen.very_small_padding) : 0;
            float elevation = isExpandedBrowse ? context.getResources().getDimension(R.dimen.very_small_padding) : 0;
            cardView.findViewById(R.id.card_divider).setVisibility(View.VISIBLE);
            cardView.setRadius(radius);
            cardView.setCardElevation(elevation);
            cardView.setUseCompatPadding(isExpandedBrowse);
            cardView.invalidate();
        }
    }

    @Override
    public void onItemClick(Model model, View view, int position) {
        if (browseListener != null) {
            browseListener.onStationClickListener(model);
        }
    }

    @Override
    public void onItemClick(Model model, int position) {

    }

    @Override
    public void showToast(String s) {
    }

    @Override
    public void setPodcastsResult(String s) {
    }

    private class OtherModelViewHolder extends BrowseViewHolder {

        OtherModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            // findViewById gives null when the inflated layout has no such view, so the marker is
            // hidden only if the layout contains one.
            if (ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }

            // getItemViewType sends every model that is neither a station nor a page here, so each
            // such model must be a ListModel or this cast throws ClassCastException.
            ListModel listItem = (ListModel) currentModel;

            if (listItem != null) {
                caption.setText(listItem.getText());
                // Resets to normal weight because a recycled holder may still carry the bold
                // caption set by setupExpandedBrowse.
                caption.setTypeface(Typeface.create(caption.getTypeface(), Typeface.NORMAL));
                caption.setTextColor(ContextCompat
                        .getColorStateList(context, R.color.browse_selector));
                // The image source is treated as a drawable name, not a URL; an unknown name
                // resolves to resource 0.
                if (!TextUtils.isEmpty(listItem.getImageSource())) {
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageResource(getDrawableResource(listItem.getImageSource()));
                } else {
                    logo.setVisibility(View.GONE);
                }

                this.childrenCount = view.findViewById(R.id.children_count);
                // The model's own count is shown first; the cached or fetched list below may
                // replace it or hide it.
                if (listItem.getChildrenCount() != null) {
                    childrenCount.setText(listItem.getChildrenCount());
                    childrenCount.setVisibility(View.VISIBLE);
                } else {
                    childrenCount.setVisibility(View.GONE);
                }

                // The per-list cache is keyed by list ID; an empty or missing entry triggers a
                // network request.
                String itemCount = PreferenceSettings.getInstance().restoreItemsCount(listItem.getListID());
                if (TextUtils.isEmpty(itemCount)) {
                    GenericListRequest request = new GenericListRequest(listItem.getListID());
                    request.setHandler(new ModelRequest.ResponseHandler() {
                        @Override
                        public void onSuccess(ModelRequest request, Model model) {
                            // The holder may have been rebound to another row while the request
                            // was in flight, so a result for a model it no longer shows is
                            // dropped.
                            if (currentModel == listItem && request instanceof GenericListRequest && model instanceof GenericListModel) {
                                GenericListModel listModel = (GenericListModel) model;
                                setupExpandedBrowse(view, listModel, listItem);
                            }
                        }

                        @Override
                        public void onFailure(ModelRequest request, Throwable e, String errorMessage) {
                            // Same guard as onSuccess: on failure only a holder still showing this
                            // item hides its count and spinner.
                            if (currentModel == listItem) {
                                childrenCount.setVisibility(View.GONE);
                                loadingIndicator.setVisibility(View.GONE);
                            }
                        }
                    });
                    request.send();
                } else {
                    try {
                        // The cached string is parsed back as a JSON object; if it does not parse,
                        // the count is hidden rather than the bind failing.
                        JSONObject jsonObject = new JSONObject(itemCount);
                        GenericListModel listModel = new GenericListModel(jsonObject);
                        setupExpandedBrowse(view, listModel, listItem);
                    } catch (JSONException ex) {
                        childrenCount.setVisibility(View.GONE);
                    }
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });
            }
        }

        /**
         * Picks between the nested station list and a plain count for a list row. Example: with
         * the preference on, canBeUsedExpanded true and items [station, …] the row expands; with
         * the first item not a station it shows the item count, e.g. "3" for three items.
         */
        private void setupExpandedBrowse(View view, GenericListModel listModel, ListModel listItem) {
            ArrayList<Model> modelsList = listModel.getListItems();
            // Only the first element decides whether the list counts as stations; an empty or null
            // list never expands.
            boolean isStationsItem = modelsList != null && !modelsList.isEmpty() && modelsList.get(0) instanceof ListStationModel;
            if (PreferenceSettings.getInstance().isExpandedBrowse() && canBeUsedExpanded && isStationsItem) {
                stationsAdapter = new ExpandedStationAdapter(context, listModel.getListItems(), BrowseListAdapterV2.this);
                stationsList.setAdapter(stationsAdapter);

                container.setVisibility(View.VISIBLE);
                childrenCount.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);

                // Bold marks an expanded row; the next bind of this holder resets it.
                caption.setTypeface(caption.getTypeface(), Typeface.BOLD);

                seeAll.setText(LocaleUtils.getInstance().getString(R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);

                // Tagged so that onAllClickListener can recover the row's model from the clicked
                // view.
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });
            } else {
                // Only this collapsed branch writes the cache, so while the expanded branch is
                // taken and nothing is cached, each bind sends a new request.
                PreferenceSettings.getInstance().storeItemsCount(listItem.getListID(), listModel.toString());
                childrenCount.setText(String.valueOf(listModel.getListItems().size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);
                // Flattens the card because a collapsed row should not keep expanded card styling
                // chosen at creation time.
                setupCardView(view, false);
            }
        }

    }

    private class PageModelViewHolder extends BrowseViewHolder {

        PageModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            if (ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }
            PageModel pageModel = (PageModel) currentModel;
            caption.setText(pageModel.getTitle(context));
            caption.setTextColor(ContextCompat
                    .getColorStateList(context, R.color.browse_selector));

            // Stays 0 and items stays null for any page type other than RECENT or MY_STATIONS, so
            // such a row shows a count of 0 and never expands.
            int imageResidId = 0;
            List<Model> items = null;
            this.childrenCount = view.findViewById(R.id.children_count);
            switch (pageModel.getType()) {
                case RECENT:
                    imageResidId = R.drawable.ic_browse_recent;
                    items = PreferenceSettings.getInstance().readRecentList();
                    break;
                case MY_STATIONS:
                    imageResidId = R.drawable.ic_browse_favorites;
                    items = PreferenceSettings.getInstance().getStationsFromFavorites();
                    break;
            }

            // Expands only when the page has at least one station; an empty recent or favourites
            // list falls through to the count.
            if (PreferenceSettings.getInstance().isExpandedBrowse() && items != null && items.size() != 0 && canBeUsedExpanded) {
                stationsAdapter = new ExpandedStationAdapter(context, items, BrowseListAdapterV2.this);
                stationsList.setAdapter(stationsAdapter);

                container.setVisibility(View.VISIBLE);
                childrenCount.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                seeAll.setText(LocaleUtils.getInstance().getString(R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });

            } else {
                childrenCount.setText(String.valueOf(items == null ? 0 : items.size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);
            }
            // Set after the branch so that both the expanded and collapsed layouts get the page
            // icon.
            logo.setImageResource(imageResidId);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browseListener != null) {
                        browseListener.onAllClickListener(v);
                    }
                }
            });
        }
    }

    private class StationModelViewHolder extends BrowseViewHolder {

        public StationModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            ListStationModel stationModel = (ListStationModel) currentModel;
            // The marker is selected only when getStationWLS is non-null and non-empty.
            if (stationModel.getStationWLS() == null || stationModel.getStationWLS().equals("")) {
                ourAppImage.setSelected(false);
            } else {
                ourAppImage.setSelected(true);
            }
            caption.setText(stationModel.getName());
            // Asks Fresco to decode the logo resized to 100 by 100, which keeps large images from
            // being decoded at full size for a small row; a null logo URL would fail in Uri.parse.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(stationModel.getStationLogo()))
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();
            // Passing the old controller lets Fresco reuse it when the holder is rebound.
            PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(logo.getController());
            controller.setImageRequest(request);
            AbstractDraweeController draweeController = controller.build();
            // Both placeholder and failure use the same cover image, so a row looks the same while
            // loading as when loading fails.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .setPlaceholderImage(R.drawable.album_cover_placeholder)
                    .build();
            logo.setHierarchy(hierarchy);
            logo.setController(draweeController);
            // Reads currentModel when tapped, which is the model from this holder's latest bind.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browseListener != null) {
                        browseListener.onStationClickListener(currentModel);
                    }
                }
            });
            view.findViewById(R.id.card_divider).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Base holder whose onBind fills the shared view fields and currentModel; none of them is set
     * before the first bind.
     */
    public class BrowseViewHolder extends GenericViewHolder {

        protected TextView caption;
        SimpleDraweeView logo;
        ImageView ourAppImage;

        TextView childrenCount;

        ProgressBar loadingIndicator;

        protected View view;

        /**
         * The model this holder last bound; async callbacks compare against it to detect
         * recycling.
         */
        Model currentModel;

        RecyclerView stationsList;
        ViewGroup container;
        ExpandedStationAdapter stationsAdapter;
        TextView seeAll;

        BrowseViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public void onBind(int position) {
            currentModel = browsedModels.get(position);
            caption = (TextView) view.findViewById(R.id.browseTextView);
            // Aligns the caption right for right-to-left locales and left otherwise, vertically
            // centred in both cases.
            caption.setGravity((LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT)
                    | Gravity.CENTER_VERTICAL);
            logo = (SimpleDraweeView) view.findViewById(R.id.browseImageView);
            ourAppImage = (ImageView) view.findViewById(R.id.our_app_checker);

            // Looked up on every bind and assumed present in each row layout, including the
            // station layout.
            stationsList = itemView.findViewById(R.id.horizontalStationsList);
            seeAll = itemView.findViewById(R.id.view_all_stations);

            // A new horizontal layout manager is installed on every bind, replacing any previous
            // one.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            stationsList.setLayoutManager(layoutManager);

            container = itemView.findViewById(R.id.expanded_browse_container);
            loadingIndicator = itemView.findViewById(R.id.children_count_loader_indicator);

            // Tags the row so that onAllClickListener can read the model from the clicked view.
            view.setTag(currentModel);
        }
    }

    /**
     * Receives station taps with their model, and taps on list rows, page rows and see-all links
     * with the clicked view, whose tag holds the row's model.
     */
    public interface OnClickListener {
        void onStationClickListener(Model model);

        void onAllClickListener(View v);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items are inserted or removed ahead of
        // it.
        return position;
    }
}
