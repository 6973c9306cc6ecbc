package com.cyridor.common.evact.executor;

/**
 * What the caller of a dispatcher's handle passes on to the executor that runs the event.
 */
public interface EvActContext {
}
