/*
 * Keeps one MarkerTrack per reported id and feeds it from update(), which records each position
 * that moved at least 10 m into a history of at most three samples and drops tracks whose id is
 * missing from the batch. start() opens two loops. A producer thread, or update() itself when the
 * rate is NONE, publishes snapshots of all tracks into a serialized subject, and onUpdate in a
 * subclass sets each track's state from them on RxJava computation threads. A Timer posts to the
 * Handler so that applyState pushes each state to its marker on that handler's thread. The markers
 * map is guarded by its own lock and each samples list by its own, and stop() assumes start() ran
 * first.
 */
package com.cyridor.reactnativepassenger.maps.marker;

import android.location.Location;
import android.os.Handler;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.MicroLatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseMarkerManager implements MarkerSink {
    /**
     * A marker state stamped with the time the Sample object was built, which for toSample is the
     * moment the position was reported.
     */
    public static class Sample {
        public MarkerHandle.MarkerState state;
        public long time = System.currentTimeMillis();

        public Sample(MarkerHandle.MarkerState state) {
            this.state = state;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal when the states match, whatever the times; anything else falls back to
            // identity.
            return ((obj instanceof Sample) && ((Sample) obj).state.equals(state)) || super.equals(obj);
        }
    }

    /**
     * Per-id record: first and second are the start and target samples a subclass moves between,
     * lastChange is when that pair was taken up, and state is what applyState draws next.
     */
    public class MarkerTrack {
        public long lastChange;
        public MarkerHandle.MarkerState state;
        public List<Sample> samples = new ArrayList<Sample>();
        public TrackedPosition latest;
        public Sample first;
        public Sample second;
        public MarkerHandle marker;

        public MarkerTrack() {

        }

        public boolean hasMarker() {
            return marker != null;
        }

        /**
         * Returns true when the sample lies within 10 m of the newest stored sample, so update()
         * leaves it out; with an empty history it is always false.
         */
        public boolean isNearLastSample(Sample sample) {
            synchronized (samples) {
                if (samples.size() > 0) {
                    Sample last = samples.get(samples.size() - 1);
                    // a sample closer than 10 m to the last one counts as no movement
                    if (distanceMeters(sample.state.position.toGeoPoint(), last.state.position.toGeoPoint()) < 10.0f) {
                        // While only a start sample exists and it is over 15 s old, moving its
                        // time up to now keeps a stationary but still reporting marker from
                        // counting as stale in the 15 s check of the interpolating subclass.
                        if (second == null && first != null && sample.time - first.time > 15000) {
                            // refresh the start time of a marker that has stood still for a while
                            first.time = sample.time;
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        public void applyState() {
            if (state != null) {
                marker.setState(state);
            }
        }
    }

    /**
     * MicroLatLng takes longitude first here, the same order used by getOrCreateTrack and the
     * MarkerState copy constructor.
     */
    private static Sample toSample(TrackedPosition marker) {
        int bearing = marker.getBearing();
        MicroLatLng location = new MicroLatLng(marker.getLongitude(), marker.getLatitude());
        return new Sample(new MarkerHandle.MarkerState(bearing, location));
    }

    /**
     * Rate meaning no producer thread: update() publishes directly and the timer runs once a
     * second.
     */
    public static final int NONE = 0;
    /**
     * Updates per second; the period is the integer 1000 / updateRate, so 3 gives 333 ms and 20
     * gives 50 ms.
     */
    private final int updateRate;
    private final Handler handler;
    private final Map<String, MarkerTrack> markers = new HashMap<>();
    protected final MarkerFactory markerFactory;
    private Thread updateThread;
    private Timer timer;
    /**
     * toSerialized lets the producer thread and callers of update() on other threads call onNext
     * without overlapping.
     */
    private io.reactivex.subjects.Subject<Collection<MarkerTrack>> positionSubject = io.reactivex.subjects.PublishSubject.<Collection<MarkerTrack>>create().toSerialized();
    private io.reactivex.observers.DisposableObserver<Collection<MarkerTrack>> subscription;
    private boolean running;

    public BaseMarkerManager(MarkerFactory markerFactory, int updateRate, Handler handler) {
        this.markerFactory = markerFactory;
        this.updateRate = updateRate;
        this.handler = handler;
    }

    protected abstract void onUpdate(Collection<MarkerTrack> tracks);

    /**
     * Called from update() while the markers lock is already held; the lock is reentrant. The
     * marker is created only the first time an id is seen, while latest is refreshed on every
     * call.
     */
    private MarkerTrack getOrCreateTrack(TrackedPosition marker) {
        String id = marker.getId();
        synchronized (markers) {
            MarkerTrack track = markers.get(id);
            if (track == null) {
                track = new MarkerTrack();
                track.marker = markerFactory.createMarker(marker);
                track.state = new MarkerHandle.MarkerState(
                        marker.getBearing(),
                        new MicroLatLng(marker.getLongitude(), marker.getLatitude())
                );
                markers.put(id, track);
            }
            track.latest = marker;
            return track;
        }
    }

    /**
     * Interrupting the producer ends its loop through the InterruptedException raised in sleep.
     */
    @Override
    public void stop() {
        if (running) {
            running = false;
            if (updateThread != null) {
                updateThread.interrupt();
                updateThread = null;
            }
            // Only reached when running, which is set just before the subscription is made in
            // start.
            subscription.dispose();
            timer.cancel();
        }
    }

    @Override
    public String getTitle(String id) {
        synchronized (markers) {
            MarkerTrack track = markers.get(id);
            // Unknown ids give null.
            return track == null ? null : track.marker.getTitle();
        }
    }

    /**
     * Linear scan in HashMap order, so with duplicate titles the match is whichever comes first;
     * title must not be null, since equals is called on it.
     */
    @Override
    public String findIdByTitle(String title) {
        synchronized (markers) {
            for (MarkerTrack track : markers.values()) {
                if (title.equals(track.marker.getTitle())) {
                    return track.marker.getId();
                }
            }
        }
        return null;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            // The producer thread is started only for a positive rate and only if none exists.
            if (updateThread == null && updateRate > 0) {
                updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                ArrayList<MarkerTrack> list;
                                synchronized (markers) {
                                    // Copying under the lock lets subscribers iterate without
                                    // holding it, although the tracks in the copy are still
                                    // shared.
                                    list = new ArrayList<>(markers.values());
                                }
                                positionSubject.onNext(list);
                                Thread.sleep(1000 / updateRate);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                updateThread.start();
            }

            // onUpdate runs on computation threads, not on the handler, and errors from the
            // subject are ignored.
            positionSubject.observeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe(subscription = new io.reactivex.observers.DisposableObserver<Collection<MarkerTrack>>() {
                @Override
                public void onNext(@io.reactivex.annotations.NonNull Collection<MarkerTrack> markers) {
                    onUpdate(markers);
                }

                @Override
                public void onError(@io.reactivex.annotations.NonNull Throwable throwable) {

                }

                @Override
                public void onComplete() {

                }
            });

            // With NONE the state is applied once a second.
            timer = new Timer();
            // The first run comes after 500 ms; posting to the handler keeps every marker call on
            // that handler's thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<MarkerTrack> list;
                            synchronized (markers) {
                                list = new ArrayList<>(markers.values());
                            }
                            for (MarkerTrack track : list) {
                                track.applyState();
                            }
                        }
                    });
                }
            }, 500, updateRate > 0 ? 1000 / updateRate : 1000);
        }

    }

    // computes a distance between two locations in meters
    public float distanceMeters(GeoPoint l1, GeoPoint l2) {
        float[] results = {0.0f};
        // Location.distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(l1.lat, l1.lon, l2.lat, l2.lon, results);
        return results[0];
    }

    @Override
    public void update(Collection<? extends TrackedPosition> it) {
        synchronized (markers) {
            List<String> ids = new ArrayList<>();
            for (TrackedPosition position : it) {
                MarkerTrack track = getOrCreateTrack(position);
                Sample tmp = toSample(position);
                if (!track.isNearLastSample(tmp)) {
                    synchronized (track.samples) {
                        track.samples.add(tmp);
                        // Keeps only the newest three samples, so a fourth add drops the oldest.
                        if (track.samples.size() > 3) {
                            track.samples.remove(0);
                        }
                    }

                }
                ids.add(track.latest.getId());
            }
            // clean away dangling markers
            Iterator<MarkerTrack> iter = markers.values().iterator();
            while (iter.hasNext()) {
                MarkerTrack track = iter.next();
                if (!ids.contains(track.latest.getId())) {
                    // this marker has no more data
                    track.marker.remove();
                    iter.remove();
                }
            }
            // With no producer thread, each update publishes one snapshot itself.
            if (updateRate <= 0) {
                positionSubject.onNext(new ArrayList<>(markers.values()));
            }
        }
    }
}
