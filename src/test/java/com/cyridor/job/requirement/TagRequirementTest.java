/*
 * Checks TagRequirement's compact JSON form: the "f" key is required and yields the flag, the tag
 * list is normalised, and toJSON output reads back into an equal requirement with equal tags.
 */
package com.cyridor.job.requirement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class TagRequirementTest {

    @Test
    public void readsAndWritesShortKeys() throws JSONException {
        // Four raw tags become two: " dog " and "dog" count once, and the empty string is dropped.
        TagRequirement r = new TagRequirement(new JSONObject("{'f':'v','n':'Pets','o':2,'p':[' dog ','','dog','cat']}"));
        assertTrue(r.flag);
        assertEquals(2, r.tags.size());
        JSONObject out = r.toJSON();
        assertEquals(1, out.getInt("o"));
        assertEquals(1, out.getInt("t"));
        TagRequirement back = new TagRequirement(out);
        assertEquals(r, back);
        assertEquals(r.tags, back.tags);
        // With no "o" in the input, none is written out.
        assertFalse(new TagRequirement(new JSONObject("{'f':'v'}")).toJSON().has("o"));
        try {
            // Missing "f" makes the constructor throw JSONException; reaching the next line fails
            // the test.
            new TagRequirement(new JSONObject("{'n':'x'}"));
            throw new AssertionError("f is required");
        } catch (JSONException expected) {
        }
    }
}
