/*
 * Tests EvActDispatcher with a factory that builds executors only for type "say" and records every
 * run in runs as event:actionData:data:sameContext. The cases check three things: dispatch returns
 * what the executor collects, handle passes data and context through and returns the executor's
 * result, and some configured events get no handler at all. Those are events that are disabled,
 * whose domain list lacks the dispatcher's domain or is null, or whose type the factory rejects.
 * Each test has a new instance, so runs starts empty.
 */
package com.cyridor.common.evact;

import com.cyridor.common.data.evact.EvAct;
import com.cyridor.common.data.evact.EvActAction;
import com.cyridor.common.data.evact.EvActConfig;
import com.cyridor.common.evact.executor.EvActContext;
import com.cyridor.common.evact.executor.EvActExecutor;
import com.cyridor.common.evact.factory.EvActFactory;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class EvActDispatcherTest {
    private final List<String> runs = new ArrayList<String>();
    private final EvActContext ctx = new EvActContext() {};

    /** Builds executors for type "say" only; each collects and runs with its action data. */
    private final EvActFactory factory = new EvActFactory() {
        @Override
        public EvActExecutor createExecutor(final String type, final String actionData) {
            // Returning null for any other type is how an event such as "unknown" with type "beep"
            // ends up with no handler.
            if (!type.equals("say")) return null;
            return new EvActExecutor() {
                @Override
                public Collection<String> collect(String event) {
                    return Collections.singletonList(event + ":" + actionData);
                }

                @Override
                public boolean run(String event, String data, EvActContext c) {
                    runs.add(event + ":" + actionData + ":" + data + ":" + (c == ctx));
                    // The result depends on the data alone, e.g. "job7" gives true and "" gives
                    // false, which is how the handle test sees both outcomes.
                    return !data.isEmpty();
                }
            };
        }
    };

    private static EvAct ev(String name, boolean enabled, String type, String data, String... domains) {
        EvAct e = new EvAct();
        e.event_name = name;
        e.enabled = enabled;
        e.action = new EvActAction();
        e.action.type = type;
        e.action.data = data;
        // Passing (String[]) null gives a null domain list, a different case from an empty one.
        e.action.domains = domains == null ? null : Arrays.asList(domains);
        return e;
    }

    private static EvActConfig config(EvAct... events) {
        EvActConfig c = new EvActConfig();
        c.events = Arrays.asList(events);
        return c;
    }

    @Test
    public void dispatchesAndHandlesThroughFactoryExecutors() {
        // "driver" is the dispatcher's domain, which this event lists among its domains.
        EvActDispatcher d = new EvActDispatcher("driver", factory,
                config(ev("arrived", true, "say", "hello", "passenger", "driver")));
        assertEquals(Collections.singletonList("arrived:hello"), d.dispatch("arrived"));
        assertTrue(d.handle("arrived", "job7", ctx));
        assertFalse(d.handle("arrived", "", ctx));
        // Both runs saw the same context, shown by the trailing true, and the empty data appears
        // as the empty field between the colons.
        assertEquals(Arrays.asList("arrived:hello:job7:true", "arrived:hello::true"), runs);
    }

    @Test
    public void skipsDisabledOtherDomainNullDomainsAndUnknownTypes() {
        EvActDispatcher d = new EvActDispatcher("driver", factory, config(
                ev("off", false, "say", "x", "driver"),
                ev("other", true, "say", "x", "passenger"),
                ev("nodomains", true, "say", "x", (String[]) null),
                ev("unknown", true, "beep", "x", "driver")));
        // "never" is not configured at all, and all five names behave alike: no handler, an empty
        // dispatch, handle returning false and no executor run.
        for (String name : new String[] {"off", "other", "nodomains", "unknown", "never"}) {
            assertFalse(name, d.hasHandler(name));
            assertTrue(name, d.dispatch(name).isEmpty());
            assertFalse(name, d.handle(name, "data", ctx));
        }
        assertTrue(runs.isEmpty());
    }

    @Test
    public void reloadKeepsOldHandlersAndLaterEventReplaces() {
        EvActDispatcher d = new EvActDispatcher("driver", factory, config(
                ev("a", true, "say", "first", "driver"),
                ev("a", true, "say", "second", "driver")));
        // Loading a config without "a" keeps a's handler, and of the two events named "a" the
        // later one is used, so dispatch gives a:second.
        d.loadHandlers(config(ev("b", true, "say", "third", "driver")));
        assertEquals(Collections.singletonList("a:second"), d.dispatch("a"));
        assertEquals(Collections.singletonList("b:third"), d.dispatch("b"));
    }
}
