/*
 * Stand-in for the Google Maps API's SupportMapFragment: a small working replacement with only the
 * members this app calls. Its view is the stand-in GoogleMap's plain map view; getMapAsync hands
 * the map over on the main looper once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mMap.newView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    /**
     * The public fragment throws IllegalStateException off the main thread; there is no such check
     * here.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (getView() != null) deliver();
    }

    private void deliver() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(mPending);
        mPending.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) callback.onMapReady(mMap);
            }
        });
    }
}
