// Stand-in for Google Maps: Google Play services is not available here. Only the members the app calls.
// The view is a vertical list of the markers' titles (see GoogleMap), built in code.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final ArrayList<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mMap.setListView(list);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    @Override
    public void onDestroyView() {
        mMap.setListView(null);
        super.onDestroyView();
    }

    /** Like the real map, the callback comes later on the main thread, once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        if (getView() != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // a map whose view is gone calls nobody
                    if (getView() == null) {
                        return;
                    }
                    ArrayList<OnMapReadyCallback> callbacks = new ArrayList<>(mPending);
                    mPending.clear();
                    for (OnMapReadyCallback callback : callbacks) {
                        callback.onMapReady(mMap);
                    }
                }
            });
        }
    }
}
