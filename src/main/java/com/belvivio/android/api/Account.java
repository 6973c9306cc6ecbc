package com.belvivio.android.api;

/**
 * The account a device is registered as with the mobile API.
 */
public class Account {
    /** The device id. */
    public String id;
    /** The number of cards stored for the device. */
    public int cards;
    /** The number of transactions of the device. */
    public int transactions;

    @Override
    public String toString() {
        // String concatenation prints a null id as the text null instead of failing.
        return id + " cards " + cards + " transactions " + transactions;
    }
}
