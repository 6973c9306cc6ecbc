package com.belvivio.android.api;

/**
 * An amount reserved on a card by the mobile API.
 */
public class Preauthorization {
    public String id;
    public int amount;
    public String currency;
    /** open, or canceled once cancelled. */
    public String status;
    /** The id of the card the amount is reserved on. */
    public String card;

    /**
     * Returns the same value as the public id field, for callers that use getters.
     */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + " " + amount + " " + currency + " " + status + " card " + card;
    }
}
