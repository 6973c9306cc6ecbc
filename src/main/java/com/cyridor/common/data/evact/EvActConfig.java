package com.cyridor.common.data.evact;

import java.util.ArrayList;
import java.util.List;

/**
 * The configured event actions, in the order a dispatcher loads them.
 */
public class EvActConfig {
    /**
     * The list starts empty, so a config that sets no events gives an empty list rather than null.
     */
    public List<EvAct> events = new ArrayList<EvAct>();
}
