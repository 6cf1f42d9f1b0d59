// Stand-in for Google Maps: Google Play services is not available here. Only the members the app calls.
// The map is a plain list: each marker with a title is one row; tapping a row acts as a tap on its
// info window.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private LinearLayout mList;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private CameraUpdate mCamera;
    private int mNextId = 0;

    GoogleMap() {
    }

    /** The fragment's list view; markers added before it exists are shown once it is set. */
    void setListView(LinearLayout list) {
        mList = list;
        if (mList != null) {
            mList.removeAllViews();
            for (Marker marker : mMarkers) {
                addRow(marker);
            }
        }
    }

    public void clear() {
        mMarkers.clear();
        if (mList != null) {
            mList.removeAllViews();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextId++, options.getTitle(), options.getSnippet());
        mMarkers.add(marker);
        addRow(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    private void addRow(final Marker marker) {
        String title = marker.getTitle();
        // Like a real map, a marker without a title has no info window to tap.
        if (mList == null || title == null) {
            return;
        }
        String snippet = marker.getSnippet();
        TextView row = new TextView(mList.getContext());
        row.setText(snippet == null ? title : title + "\n" + snippet);
        row.setPadding(24, 16, 24, 16);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mList.addView(row);
    }
}
