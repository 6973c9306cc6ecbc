package com.cyridor.reactnativepassenger.maps.marker;

/**
 * The marker a map shows: MapMarker under the name used where MapMarkerFactory's own MapMarker
 * class hides it.
 */
public interface NativeMarker extends MapMarker {
}
