package com.belvivio.android.api;

/**
 * A transaction of the mobile API, charged on a card.
 */
public class Transaction {
    public String id;
    public int amount;
    public String currency;
    public String description;
    /** closed, or consumed once consumed. */
    public String status;
    /** The id of the card charged. */
    public String card;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Leaves out the description, so only the amount, currency, status and card show in logs.
        return id + " " + amount + " " + currency + " " + status + " card " + card;
    }
}
