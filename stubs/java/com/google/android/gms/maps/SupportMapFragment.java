// Stand-in for Google Maps' SupportMapFragment: a fragment whose view is a plain coloured area
// that passes taps to its GoogleMap; no map is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private static final int MAP_BACKGROUND = 0xFFE5E3DF;

    private GoogleMap map;

    /**
     * This stub's getMap makes a map on first call even before the view exists, unlike Google
     * Maps, which gives null until the map is ready.
     */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new MapView(inflater.getContext(), this);
        view.setBackgroundColor(MAP_BACKGROUND);
        return view;
    }

    private static final class MapView extends View {
        private final SupportMapFragment fragment;

        MapView(Context context, SupportMapFragment fragment) {
            super(context);
            this.fragment = fragment;
            setClickable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                fragment.getMap().onTap(event.getX(), event.getY());
                performClick();
            }
            return true;
        }
    }
}
