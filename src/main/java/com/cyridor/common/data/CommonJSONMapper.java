package com.cyridor.common.data;

import com.cyridor.common.json.JsonUtils;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The shared mapper of the common data types, the same one JsonUtils hands out.
 */
public class CommonJSONMapper {

    public static ObjectMapper get() {
        // The mapper is shared and mutable, so configuring it changes every user of JsonUtils'
        // mapper.
        return JsonUtils.getMapper();
    }
}
