/*
 * Lists the supported gateways with the numeric id callers use and two flags: whether a card
 * security code and whether identification are needed.
 */
package com.cyridor.app.payment.gateway;

public enum PaymentGatewayType {
    /**
     * Ids are not contiguous, so no id may be derived from an ordinal. Only PAYULATAM needs
     * identification.
     */
    BELVIVIO(1, false, false), EWAY(2, false, false), STRIPE(3, false, false), PAYULATAM(5, true, true), CONEKTA(7, true, false), PEACHPAYMENTS(9, false, false), CONEKTA2(12, true, false), DATACOM(13, false, false), PAYMENTWALL(14, false, false);

    private final int id;
    private boolean requiresCSC;
    private boolean requiresIdentification;

    PaymentGatewayType(int id, boolean requiresCSC, boolean requiresIdentification) {
        this.id = id;
        this.requiresCSC = requiresCSC;
        this.requiresIdentification = requiresIdentification;
    }

    /**
     * Scans values() in a linear search and returns null when nothing matches. For example, 5
     * gives PAYULATAM, and 4 or 6 gives null.
     */
    public static PaymentGatewayType fromId(int id) {
        for (PaymentGatewayType type : PaymentGatewayType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public boolean getRequiresCSC() {
        return requiresCSC;
    }

    public boolean getRequiresIdentification() {
        return requiresIdentification;
    }
}
