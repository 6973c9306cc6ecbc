package markermap;

import com.cyridor.reactnativepassenger.maps.marker.NativeMarker;

/**
 * The map that shows markers; addMarker places a new one at the position and returns it.
 */
public interface MarkerMap {
    /**
     * Latitude comes first here, unlike the protocol's [lon, lat] arrays.
     */
    NativeMarker addMarker(double lat, double lon);
}
