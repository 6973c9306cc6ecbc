/*
 * Flag bit set; flags 3 matches extras_fare (2), flags 1 does not.
 */
package com.cyridor.common.field;

import org.codehaus.jackson.annotate.JsonIgnore;

public class FieldMask {

    public int flags;

    @JsonIgnore
    public boolean matches(FieldFlag field) {
        return (field.getFlag() & flags) != 0;
    }

}
