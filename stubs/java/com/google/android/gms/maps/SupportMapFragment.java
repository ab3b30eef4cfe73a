// Stand-in for Google Play services' SupportMapFragment (host: Play services on a device): a plain
// Fragment whose view is an empty coloured area; it hands its map stand-in to the callback.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private OnMapReadyCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (callback != null)
            deliver();
    }

    /** The map reaches the callback on the main thread once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        this.callback = callback;
        if (getView() != null)
            deliver();
    }

    private void deliver() {
        final OnMapReadyCallback target = callback;
        callback = null;
        new Handler(Looper.getMainLooper()).post(() -> target.onMapReady(map));
    }
}
