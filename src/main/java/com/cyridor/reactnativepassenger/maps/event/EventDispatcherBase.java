package com.cyridor.reactnativepassenger.maps.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Hands each dispatched event to the observers subscribed at that time; dispatch may be called from
 * any thread.
 */
public class EventDispatcherBase<T> {

    /**
     * There is no replay, so observers that subscribe later miss earlier events. Serializing keeps
     * concurrent dispatch calls from overlapping.
     */
    private final Subject<T> events = PublishSubject.<T>create().toSerialized();

    public void dispatch(T event) {
        events.onNext(event);
    }

    public Observable<T> observe() {
        return events.hide();
    }
}
