/*
 * Builds the inner contents of Google Maps marker info windows, filling one popup layout with the
 * marker's title and snippet while the map keeps drawing its default window frame.
 */
package com.jaldalio.cartabossy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class PopupAdapter implements GoogleMap.InfoWindowAdapter {
    private View popup=null;
    private LayoutInflater layoutInflater=null;
    private String[] lines;

    public PopupAdapter(LayoutInflater inflater) {
        layoutInflater=inflater;
    }



    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map use its default frame and call getInfoContents for the
        // inside.
        return(null);
    }


    @Override
    public View getInfoContents(Marker marker) {
        // Inflated once and reused for every marker, so each call overwrites the previous marker's
        // text.
        if (popup==null) {
            popup=layoutInflater.inflate(R.layout.popup, null);
        }

        TextView tvTitle=popup.findViewById(R.id.tvTitle);
        TextView tvSnippet=popup.findViewById(R.id.tvSnippet);

        tvTitle.setText(marker.getTitle());
        tvSnippet.setText(marker.getSnippet());

        return(popup);
    }
}
