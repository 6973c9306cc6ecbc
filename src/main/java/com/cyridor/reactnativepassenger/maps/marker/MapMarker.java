/*
 * Declares the calls a drawable map marker exposes for placing, styling and removing it.
 */
package com.cyridor.reactnativepassenger.maps.marker;

import android.graphics.Bitmap;

import com.cyridor.devicetracker.datatypes.GeoPoint;

public interface MapMarker {
    void setPosition(GeoPoint l);

    void setIcon(Bitmap bm);

    void setBearing(float bearing);

    void setVisible(boolean visible);

    void setTitle(String title);

    void setAnchor(float x, float y);

    String getId();

    void remove();
}
