package com.belvivio.android.api;

/**
 * A subscription of the mobile API: a card charged for an offer, optionally for a client.
 */
public class Subscription {
    public String id;
    public Offer offer;
    /** The id of the client, null when none was created. */
    public String client;
    public String card;

    @Override
    public String toString() {
        // Uses the offer's own toString, so a null offer prints as null.
        return id + " offer " + offer + " client " + client + " card " + card;
    }
}
