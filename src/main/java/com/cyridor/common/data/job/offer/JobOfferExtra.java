package com.cyridor.common.data.job.offer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * Free-form extra values of a job offer, kept by name and written back as they came.
 */
public class JobOfferExtra {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public void setValue(String name, Object value) {
        // LinkedHashMap keeps the arrival order for writing back. A repeated name replaces the
        // value but keeps its first position.
        values.put(name, value);
    }
}
