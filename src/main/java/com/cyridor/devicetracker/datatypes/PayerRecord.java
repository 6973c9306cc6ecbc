package com.cyridor.devicetracker.datatypes;

/**
 * The passenger a card is registered for: the user's id, the payer record id, email and country.
 */
public class PayerRecord {
    public int userId;
    /**
     * The payer record's own id, separate from userId and held as long.
     */
    public long id;
    public String email;
    public String country;
}
