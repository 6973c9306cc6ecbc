package com.cyridor.payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs TcPayment as React Native would: registers a card with each gateway type and with an id
 * that has no gateway, then encrypts a CSC with and without a key, printing how each promise
 * settled. The processors' token APIs and the payment SDK's mobile API are the stand-ins in
 * stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class TcPaymentExample {

    @Test
    public void run() throws Exception {
        TcPaymentHost host = new TcPaymentHost();
        // Each row gives the id, a label and the key. The repeated BELVIVIO row shows the gateway
        // kept under its key. Id 6 has no gateway.
        Object[][] gateways = {
                {1, "BELVIVIO", "key_belvivio"},
                {1, "BELVIVIO, a second card", "key_belvivio"},
                {2, "EWAY", host.publicKey()},
                {3, "STRIPE", "pk_test_example"},
                {5, "PAYULATAM", "{\"public_key\":\"payu_pk\",\"account_id\":\"512321\"}"},
                {7, "CONEKTA", "key_conekta"},
                {9, "PEACHPAYMENTS", "{\"entity_id\":\"8a8294174b7ecb28\",\"public_key\":\"OGE4Mjk0MTc0\"}"},
                {12, "CONEKTA2", "key_conekta2"},
                {14, "PAYMENTWALL", "{\"public_key\":\"pw_pk\",\"merchant_entity_id\":\"pw_merchant\"}"},
                {6, "unknown id", "any"}};
        // Every registration gets the same identification cards.
        String idCards = "{\"id_cards\":[{\"type\":\"CC\",\"number\":\"1020304050\"}]}";
        for (Object[] gateway : gateways) {
            String settled = host.register((Integer) gateway[0], (String) gateway[2], "4242424242424242", "07/29", idCards);
            System.out.println("registerCard " + gateway[0] + " " + gateway[1] + ": " + settled);
        }

        TcPaymentHost.Settled promise = new TcPaymentHost.Settled();
        host.module.encryptCSC("123", "csc-key-1", host.publicKey(), "serial-1", promise);
        System.out.println("encryptCSC with key: " + promise.result);
        // A fresh promise, so the second print cannot show the first result.
        promise = new TcPaymentHost.Settled();
        // With both key and public key null, the call is expected to reject.
        host.module.encryptCSC("123", null, null, "serial-1", promise);
        System.out.println("encryptCSC without key: " + promise.result);
    }
}
