package com.cyridor.reactnativepassenger.maps.marker;

/**
 * Makes the marker that shows one tracked position.
 */
public interface MarkerFactory {
    /**
     * The returned handle is how the caller reaches this one marker later.
     */
    MarkerHandle createMarker(TrackedPosition tracked);
}
