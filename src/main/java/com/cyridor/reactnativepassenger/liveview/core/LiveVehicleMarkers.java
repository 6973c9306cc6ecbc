/*
 * Keeps map markers in step with a live vehicle source. It subscribes to the source's events, and
 * on each location update it refreshes a vehicle item map from the source and pushes the resulting
 * items to a wrapped marker sink. Every MarkerSink call is passed straight to that sink, so this
 * class can stand in wherever a sink is expected. Only the most recently set source feeds it.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import com.cyridor.reactnativepassenger.maps.marker.MarkerSink;
import com.cyridor.reactnativepassenger.maps.marker.TrackedPosition;

import io.reactivex.annotations.NonNull;

import java.util.Collection;

import mapcontrol.MapController;

public class LiveVehicleMarkers implements MarkerSink  {

    private LiveViewSource source;
    private MapController mapController;
    private MarkerSink markerSink;
    private VehicleItemMap itemMap;
    private io.reactivex.observers.DisposableObserver<LiveViewSource.EventType> subscription;

    public LiveVehicleMarkers(final VehicleItemMap store, final MapController mapController, LiveViewSource source, MarkerSink markerSink) {
        this.itemMap = store;
        this.mapController = mapController;
        this.markerSink = markerSink;
        // The subscription starts here, so updates can arrive as soon as the constructor returns.
        this.setSource(source);
    }

    private void refreshFromSource() {
        // The item map is updated first, and then its full item collection goes to the sink.
        this.itemMap.updateItems(this.source.getVehicles());
        this.setItems(this.itemMap.getItems());
    }

    @Override
    public void show() {
        this.markerSink.show();
    }

    @Override
    public String getTitle(String id) {
        return this.markerSink.getTitle(id);
    }

    @Override
    public String findIdByTitle(String title) {
        return this.markerSink.findIdByTitle(title);
    }

    @Override
    public void hide() {
        this.markerSink.hide();
    }

    @Override
    public void setItems(Collection<? extends TrackedPosition> items) {
        this.markerSink.setItems(items);
    }

    public void setSource(LiveViewSource source) {
        // The old subscription is disposed first, so the previous source stops driving the markers
        // after a switch.
        if (this.subscription != null) {
            this.subscription.dispose();
            this.subscription = null;
        }
        this.source = source;
        // Events are delivered on RxJava's computation scheduler, so refreshFromSource and the
        // sink's setItems run on a background thread rather than the caller's. The observer is
        // stored in the field before subscribe, so a later setSource can dispose it.
        this.source.getEvents().observe().observeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe(this.subscription = new io.reactivex.observers.DisposableObserver<LiveViewSource.EventType>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(@NonNull Throwable e) {
            }

            @Override
            public void onNext(@NonNull LiveViewSource.EventType t) {
                // Any other event type is ignored.
                if(t == LiveViewSource.EventType.VEHICLES_LOCATIONS_UPDATE) {
                    refreshFromSource();
                }
            }
        });
    }

}
