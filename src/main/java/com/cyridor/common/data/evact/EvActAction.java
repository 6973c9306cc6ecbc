package com.cyridor.common.data.evact;

import java.util.List;

/**
 * The action of an event: the executor type with its data, and the domains that load it.
 */
public class EvActAction {
    public String type;
    public String data;
    /**
     * This is null unless set, unlike EvActConfig.events, which starts empty.
     */
    public List<String> domains;
}
