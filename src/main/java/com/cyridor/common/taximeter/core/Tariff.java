/*
 * Data holder pairing a tariff code and description with a taximeter state.
 */
package com.cyridor.common.taximeter.core;

public class Tariff {
    public String code;
    public String description;

    public TaximeterState state;
}
