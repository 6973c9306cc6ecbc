package com.cyridor.common.data.evact;

/**
 * One configured event: its name, whether it is enabled and the action it triggers.
 */
public class EvAct {
    public String event_name;
    /**
     * This defaults to false when it is never set.
     */
    public boolean enabled;
    public EvActAction action;
}
