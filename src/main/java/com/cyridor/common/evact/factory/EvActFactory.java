package com.cyridor.common.evact.factory;

import com.cyridor.common.evact.executor.EvActExecutor;

/**
 * Builds the executor for an action type and its data; null for a type it does not know.
 */
public interface EvActFactory {
    /**
     * A null result means the type is unknown, so check it before running.
     */
    EvActExecutor createExecutor(String type, String data);
}
