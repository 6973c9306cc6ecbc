/*
 * Receives metering updates from MeterDriver and supplies the state it advances.
 */
package com.cyridor.common.taximeter.core;

public interface MeterListener {
    public void update(long dd, long dt, long ts);

    public TaximeterState getState();
}
