package com.cyridor.common.evact.executor;

import java.util.Collection;

/**
 * Carries out the action configured for an event.
 */
public interface EvActExecutor {
    /** What the action yields for the event, never null. */
    Collection<String> collect(String type);

    /** Runs the action on the event's data; false when it was not carried out. */
    boolean run(String type, String data, EvActContext ctx);
}
