/*
 * Runs at rate NONE and, on each published update, sets every track's state to its newest sample,
 * so markers jump to the latest stored position on the next once-a-second timer tick.
 */
package com.cyridor.reactnativepassenger.maps.marker;

import android.os.Handler;

import java.util.Collection;
import java.util.List;

public class SimpleMarkerManager extends BaseMarkerManager {
    public SimpleMarkerManager(MarkerFactory markerFactory, Handler handler) {
        super(markerFactory, NONE, handler);
    }

    @Override
    public void onUpdate(Collection<MarkerTrack> tracks) {
        for (MarkerTrack track : tracks) {
            List<Sample> samples = track.samples;
            if (samples.size() > 0) {
                Sample last = samples.get(samples.size() - 1);
                track.state = last.state;
            }
        }
    }
}
