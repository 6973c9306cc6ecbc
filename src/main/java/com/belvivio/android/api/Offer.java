package com.belvivio.android.api;

/**
 * An offer of the mobile API: what a subscription charges.
 */
public class Offer {
    public String id;
    public String name;
    public int amount;
    public String currency;

    @Override
    public String toString() {
        // Null fields print as null; the amount prints as a plain integer.
        return id + " " + name + " " + amount + " " + currency;
    }
}
