package com.cyridor.devicetracker.protocol.json;

import com.cyridor.common.json.JsonUtils;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Settings of the JSON protocol shared by every module that speaks it.
 */
public class ProtocolConfig {

    public static class Setup {
        private static boolean done;

        /**
         * Sets the shared mapper up for protocol messages, which leave out absent (null) values.
         * Later calls change nothing.
         */
        public static synchronized void init() {
            // The flag is checked and set under the class lock, so concurrent first calls
            // configure the mapper once. Empty strings are still written.
            if (!done) {
                JsonUtils.getMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
                done = true;
            }
        }
    }
}
