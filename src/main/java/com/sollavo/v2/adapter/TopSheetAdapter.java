/*
 * Lists stations, each a map holding a name and a logo address, as rows with a text label and a
 * logo loaded through Fresco. Rows are inflated from the layout passed to setContentView, which
 * has to be called before the list is shown because resourceId starts at zero. Each row stores its
 * index as a tag, and a click hands that index to the StationSelectedListener. Text alignment
 * follows the locale, and a divider appears only on one row under one applet configuration.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Map;

public class TopSheetAdapter extends BaseAdapter implements View.OnClickListener {

    Context context;
    ArrayList<Map<String, Object>> stations;
    LayoutInflater inflater;
    int resourceId;
    StationSelectedListener listener;

    public interface StationSelectedListener {
        /**
         * Receives the zero-based index of the clicked row in the stations list.
         */
        void onStationSelected(int favNum);
    }

    public TopSheetAdapter(Context context, ArrayList<Map<String, Object>> stations, StationSelectedListener listener) {
        this.stations = stations;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.context = context;
    }

    public void setContentView(int resId) {
        this.resourceId = resId;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Map<String, Object> getItem(int index) {
        return stations.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        View row = view;

        // A recycled row is reused as is, and a new one is inflated from resourceId without being
        // attached to the parent.
        if (row == null) {
            row = this.inflater.inflate(this.resourceId, viewGroup, false);
        }

        TextView textView = (TextView) row.findViewById(R.id.station_menu_item);
        // Both branches set the gravity, so a recycled row never keeps an alignment from an
        // earlier bind.
        if (LocaleUtils.getInstance().isRtlLocale()) {
            textView.setGravity(Gravity.END);
        } else {
            textView.setGravity(Gravity.START);
        }
        SimpleDraweeView imageView = (SimpleDraweeView) row.findViewById(R.id.station_image_item);
        View divider = row.findViewById(R.id.stationChooserDivider);
        // The divider shows only on the row at index 1 and only when the applet ID equals the
        // fixed value; every other row hides it.
        boolean isGalatz = AppConfigDataStore.getInstance().getAppletID().equals("GALATZ");
        boolean showDivider = index == 1 && isGalatz;
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

        // The values under "StationName" and "StationLogo" are cast to String.
        textView.setText((String) stations.get(index).get("StationName"));
        Uri uri = Uri.parse((String) stations.get(index).get("StationLogo"));
        // Fresco decodes the logo at 39 by 39 pixels before display.
        ResizeOptions resizeOptions = new ResizeOptions(39, 39);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(resizeOptions)
                .build();
        // Passing the old controller lets Fresco reuse it when a recycled row gets a new image.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.getController())
                .setImageRequest(imageRequest)
                .build();
        imageView.setController(controller);

        // The index is set as the tag on every bind, so a recycled row reports its current index
        // when clicked.
        row.setTag(index);
        row.setOnClickListener(this);

        return row;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when no listener was given.
        if (listener != null) {
            listener.onStationSelected((Integer) v.getTag());
        }
    }
}
