package com.cyridor.common.data.vehicle;

/**
 * How a vehicle is drawn, as the brand API describes it: for the top view its size and the ids of
 * its three image layers.
 */
public class VehicleDisplayInfo {

    /**
     * The constant names are the size values as written, so renaming a constant changes which
     * value it matches.
     */
    public enum Size {
        small,
        standard,
        large
    }

    public static class Images {
        public String shadow;
        public String base;
        public String detail;
    }

    public static class View {
        public Size size;
        public Images images;
    }

    public static class Views {
        public View top;
    }

    public String id;
    public Views views;
}
