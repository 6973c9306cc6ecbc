/*
 * Routes named events to executors for one domain. The constructor runs loadHandlers, which keeps
 * one factory-built executor per event name, but only for events that are enabled and whose action
 * lists this domain. dispatch and handle look the name up and delegate to the executor's collect
 * or run. With no executor registered they return an empty list or false.
 */
package com.cyridor.common.evact;

import com.cyridor.common.data.evact.EvAct;
import com.cyridor.common.data.evact.EvActAction;
import com.cyridor.common.data.evact.EvActConfig;
import com.cyridor.common.evact.executor.EvActContext;
import com.cyridor.common.evact.executor.EvActExecutor;
import com.cyridor.common.evact.factory.EvActFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EvActDispatcher {
    /**
     * Keyed by event name, so a later event with the same name replaces the earlier executor.
     */
    final Map<String, EvActExecutor> handlers = new HashMap<String, EvActExecutor>();
    private final String domain;
    final EvActFactory factory;

    public EvActDispatcher(String domain, EvActFactory factory, EvActConfig config) {
        this.domain = domain;
        this.factory = factory;
        loadHandlers(config);
    }

    /**
     * Adds to the existing map without clearing it, so a second call merges another config on top.
     * Actions with null domains, and events whose factory returns null, get no handler.
     */
    public void loadHandlers(EvActConfig config) {
        for (EvAct evAct : config.events) {
            if (!evAct.enabled) continue;
            EvActAction action = evAct.action;
            if (action.domains != null) {
                if (action.domains.contains(domain)) {
                    EvActExecutor handler = factory.createExecutor(action.type, action.data);
                    if (handler != null) {
                        handlers.put(evAct.event_name, handler);
                    }
                }
            }
        }
    }

    public Collection<String> dispatch(String type) {
        EvActExecutor handler = handlers.get(type);
        if (handler != null) {
            return handler.collect(type);
        } else {
            return new ArrayList<String>();
        }
    }

    public boolean hasHandler(String type) {
        return handlers.containsKey(type);
    }

    public boolean handle(String type, String data, EvActContext ctx) {
        EvActExecutor handler = handlers.get(type);
        if (handler != null) {
            return handler.run(type, data, ctx);
        }
        return false;
    }
}
