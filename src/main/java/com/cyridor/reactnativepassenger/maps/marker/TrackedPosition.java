/*
 * Input for one marker: an id, coordinates and a bearing.
 */
package com.cyridor.reactnativepassenger.maps.marker;

public interface TrackedPosition {
    double getLongitude();

    double getLatitude();

    int getBearing();

    String getId();
}
