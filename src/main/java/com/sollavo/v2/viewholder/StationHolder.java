/*
 * Shows a station's name and logo in a list row; clicks on the info container send the bound
 * station to the listener. The class uses the raw GenericViewHolder type, so onBindView takes
 * Object and binds only ListStationModel items. The logo loads through Fresco with a placeholder
 * shown while loading and on failure.
 */
package com.sollavo.v2.viewholder;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.bralevio.v2.rc.R;

public class StationHolder extends GenericViewHolder {

    /**
     * Set on each bind and read by the click listener; it stays null until a ListStationModel is
     * bound.
     */
    private ListStationModel stationItem;
    private Context context;
    private SimpleDraweeView stationLogo;
    private TextView stationName;

    public StationHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
        context = itemView.getContext();

        stationLogo = (SimpleDraweeView) itemView.findViewById(R.id.browseImageView);
        stationName = (TextView) itemView.findViewById(R.id.browseTextView);

        // Attached once in the constructor; because it reads the field, it always reports the
        // currently bound station.
        itemView.findViewById(R.id.station_info_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a null view and position -1; only the station itself identifies the
                // click.
                StationHolder.this.listener.onItemClick(stationItem, null, -1);
            }
        });
    }

    @Override
    public void onBindView(Object item, boolean isLastItem) {
        super.onBindView(item, isLastItem);
        // Other item types leave the row's previous name and logo in place.
        if (item instanceof ListStationModel) {
            this.stationItem = (ListStationModel) item;
            stationName.setText(stationItem.getName());
            // Requests the logo decoded at 100 by 100 px to limit memory.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(stationItem.getStationLogo()))
                    .setResizeOptions(new ResizeOptions(100, 100))
                    .build();

            // Passing the old controller lets Fresco reuse it when the row is recycled.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(stationLogo.getController())
                    .setImageRequest(imageRequest)
                    .build();

            // The hierarchy is rebuilt on each bind, with the same placeholder used while loading
            // and on failure.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .setPlaceholderImage(R.drawable.album_cover_placeholder)
                    .build();

            stationLogo.setHierarchy(hierarchy);
            stationLogo.setController(controller);
        }
    }
}
