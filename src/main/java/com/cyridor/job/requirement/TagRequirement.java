/*
 * Holds one requirement made of a required value, an optional label, an on/off flag and a set of
 * tags, read from and written to JSON under the short keys below. readJson fills the fields, and
 * toJSON writes them back while leaving out keys whose value is the default, so reading that
 * output gives the same label, flag and tags. Equality and hashing use only type, id, value and
 * label.
 */
package com.cyridor.job.requirement;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagRequirement extends Requirement {
    public static String valueKey = "f";
    public static String labelKey = "n";
    public static String flagKey ="o";
    public static String tagsKey = "p";

    public HashSet<String> tags = new HashSet<String>();
    public boolean flag;
    public String value;
    public String label;


    TagRequirement(JSONObject src) throws JSONException {
        super(1);
        readJson(src);
    }

    @Override
    public void readJson(JSONObject obj) throws JSONException {
        // The value is mandatory: getString throws JSONException when the key is missing, and that
        // exception propagates out of the constructor.
        this.value = obj.getString(valueKey);
        this.label = obj.optString(labelKey, null);
        // Any nonzero number counts as true, and a missing key defaults to 0, which means false.
        this.flag = obj.optInt(flagKey, 0) != 0;

        JSONArray tags = obj.optJSONArray(tagsKey);
        if(tags != null) {
            for(int i=0; i < tags.length(); ++i) {
                // Missing entries read as "" and are skipped, as are entries that are blank after
                // trimming. The set drops duplicates, and the tags are added to any already held
                // rather than replacing them.
                String tag = tags.optString(i,"").trim();
                if(!tag.isEmpty()) {
                    this.tags.add(tag);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only type, id, label and value are compared, so tags and flag do not affect equality.
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        TagRequirement other = (TagRequirement)o;
        if(this.type != other.type || this.id != other.id) 
            return false;

        if(this.label == null ? other.label != null : !this.label.equals(other.label)) {
            return false;
        }

        if(this.value == null ? other.value != null : !this.value.equals(other.value)) {
            return false;
        }


        return true;
    }

    @Override
    public int hashCode() {
        // The hash is built only from id, type, value and label, the same fields equals compares,
        // so equal objects hash alike.
        int hash = this.id<<(24+this.type);
        hash<<=((this.value != null ? this.value.hashCode() : 0)+16)+((this.label != null ? this.label.hashCode() : 0));
        return hash;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = super.toJSON();

        obj.put(TagRequirement.valueKey, value);
        obj.putOpt(TagRequirement.labelKey, label);

        // The flag is written only when it is set, and tags only when there are some, matching the
        // defaults readJson falls back to.
        if(this.flag) {
            obj.put(TagRequirement.flagKey, 1);
        }

        if(!tags.isEmpty()) {
            JSONArray tags = new JSONArray();
            for(String s: this.tags) {
                tags.put(s);
            }
            obj.put(TagRequirement.tagsKey, tags);
        }
        return obj;
    }
}
