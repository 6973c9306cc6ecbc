/*
 * Wraps one shared Jackson ObjectMapper to convert between objects, JSON strings and Jettison
 * JSONObject values. The read and write helpers log any Jackson or I/O failure at SEVERE and
 * return null instead of throwing. toJsonObject is the only method that turns such a failure into
 * an exception.
 */
package com.cyridor.common.json;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonUtils {
    /**
     * Static and handed out by getMapper, so any configuration change affects every conversion in
     * the program.
     */
    final static ObjectMapper mapper = new ObjectMapper();

    static {
        // Unknown JSON properties are ignored instead of failing, so input with extra fields still
        // maps onto the target class.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static <T> T fromJson(JSONObject obj, Class<T> clazz) {
        try {
            // Goes through the object's text form, since the mapper reads strings rather than
            // Jettison objects.
            return mapper.readValue(obj.toString(), clazz);
        } catch (JsonParseException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JsonMappingException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Reached only after a logged failure, so callers must check for null.
        return null;
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static <T> T fromString(String str, Class<T> clazz) {
        try {
            return mapper.readValue(str, clazz);
        } catch (JsonParseException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JsonMappingException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * When serialization fails, toJsonString returns null and JSONException is thrown.
     */
    public static JSONObject toJsonObject(Object obj) throws JSONException {
        String json = JsonUtils.toJsonString(obj);
        if (json == null) {
            throw new JSONException("Unable to serialize " + obj);
        }
        return new JSONObject(json);
    }

    /**
     * Returns null after logging when Jackson cannot write the value.
     */
    public static String toJsonString(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonGenerationException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JsonMappingException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JsonUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }
}
