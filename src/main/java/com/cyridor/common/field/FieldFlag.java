/*
 * Named bit values tested by FieldMask; extras_fare is value 2.
 */
package com.cyridor.common.field;

public enum FieldFlag {

    extras_fare(2);

    private int flag;

    private FieldFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
