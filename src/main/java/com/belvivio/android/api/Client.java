package com.belvivio.android.api;

/**
 * A client of the mobile API, created with a subscription.
 */
public class Client {
    public String id;
    public String subscription;

    @Override
    public String toString() {
        // A null id or subscription prints as null and does not throw.
        return id + " subscription " + subscription;
    }
}
