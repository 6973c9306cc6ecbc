package com.cyridor.reactnativepassenger.maps.marker;

import java.util.Collection;

/**
 * Receives the tracked positions to show as markers. show/start, hide/stop and setItems/update
 * are one call under two names each; an implementation writes one of each pair.
 */
public interface MarkerSink {

    /**
     * Override at least one name of each pair; otherwise the two defaults call each other until
     * StackOverflowError.
     */
    default void show() {
        start();
    }

    default void start() {
        show();
    }

    default void hide() {
        stop();
    }

    default void stop() {
        hide();
    }

    default void setItems(Collection<? extends TrackedPosition> items) {
        update(items);
    }

    default void update(Collection<? extends TrackedPosition> items) {
        setItems(items);
    }

    /**
     * The title (native marker id) of the marker with this id, null when there is none.
     */
    String getTitle(String id);

    /**
     * The id of the marker with this title, null when there is none.
     */
    String findIdByTitle(String title);
}
