/*
 * Exercises PaymentModule's card registration and CSC encryption through TcPaymentHost, which
 * supplies the React context, the JS maps, promises that record how they settled, and local
 * processor and SDK stubs. Most tests call host.register for user 7 and account 42, getting back
 * "resolved …" or "rejected code message". token() strips the prefix and parses the gateway's JSON
 * reply. An id with no registration, a card type the gateway refuses, a bad expiry and a number
 * failing the Luhn check all end in the same generic rejection. request() bypasses the module and
 * drives PaymentGatewayClient directly, to inspect what a gateway hands on.
 */
package com.cyridor.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyridor.app.managers.GatewayManager;
import com.cyridor.stub.pay.ProcessorStub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentModuleTest {

    /**
     * Card number the stubs accept; its last four digits, 4242, reappear in several asserts, and
     * changing its final digit makes it fail the Luhn check.
     */
    static final String VISA = "4242424242424242";
    /** A key for each gateway type: a gateway once set up is kept under its key for the process. */
    static final Map<Integer, String> KEYS = Map.of(1, "key_a", 3, "key_stripe", 5, "{\"public_key\":\"pk\",\"account_id\":\"512\"}", 7, "key_conekta",
            9, "{\"entity_id\":\"8a82\",\"public_key\":\"ogat\"}", 12, "key_conekta2", 14, "{\"public_key\":\"pw\",\"merchant_entity_id\":\"m1\"}");
    /**
     * A new host per test, while the processor and SDK stubs it starts are static and shared by
     * the whole process.
     */
    private TcPaymentHost host;

    @Before
    public void setUp() throws Exception {
        host = new TcPaymentHost();
    }

    /**
     * Requires a resolution whose value is a JSON object; the failure message carries the gateway
     * id and the full settled text.
     */
    private JSONObject token(int gatewayId, String apiKey, String number, String expiry, String groupInfo) throws Exception {
        String settled = host.register(gatewayId, apiKey, number, expiry, groupInfo);
        assertTrue(gatewayId + ": " + settled, settled.startsWith("resolved {"));
        return new JSONObject(settled.substring("resolved ".length()));
    }

    @Test
    public void everyGatewayTypeRegistersTheCard() throws Exception {
        // Gateway 1 resolves to a bare token string, not JSON, so token() cannot be used for it.
        assertTrue(host.register(1, KEYS.get(1), VISA, "07/29", null).startsWith("resolved token_"));

        // Gateway 2 takes the host's RSA public key as its API key; it returns the number and the
        // CSC "123" (from register's card map) as "eCrypted:" plus RSA ciphertext, which
        // host.decrypt reverses.
        JSONObject eway = token(2, host.publicKey(), VISA, "07/29", null);
        assertEquals(VISA, host.decrypt(eway.getString("cardnumber").substring("eCrypted:".length())));
        assertEquals("123", host.decrypt(eway.getString("cvv").substring("eCrypted:".length())));

        // Ids 3, 7 and 12 share one reply shape: last4, brand, and a token starting "tok_".
        for (int conekta : new int[] {3, 7, 12}) {
            JSONObject token = token(conekta, KEYS.get(conekta), VISA, "07/29", null);
            assertEquals("4242 Visa tok_", token.getString("last4") + " " + token.getString("brand") + " " + token.getString("token").substring(0, 4));
        }
        JSONObject payu = token(5, KEYS.get(5), VISA, "07/29", null);
        // Gateway 5 masks the middle eight digits and widens the expiry "07/29" to "07/2029".
        assertEquals("4242XXXXXXXX4242 07/2029", payu.getString("cardnumber") + " " + payu.getString("expirationdate"));
        assertEquals(24, payu.getString("token").length());

        JSONObject peach = token(9, KEYS.get(9), VISA, "07/29", null);
        // Gateway 9 returns the entity_id from its key as merchant_entity_id, along with the email
        // from register's user map.
        assertEquals("8a82 ann@example.com", peach.getString("merchant_entity_id") + " " + peach.getString("email"));
        assertTrue(peach.getString("token").startsWith("8a"));

        JSONObject paymentwall = token(14, KEYS.get(14), VISA, "07/29", null);
        // Gateway 14 echoes both fields of its JSON key and issues a token starting "ot_".
        assertEquals("m1 pw ot_", paymentwall.getString("merchant_entity_id") + " " + paymentwall.getString("public_key") + " " + paymentwall.getString("token").substring(0, 3));
    }

    @Test
    public void aSecondBelvivioCardIsRegisteredWithTheGatewaySetUpUnderItsKey() throws Exception {
        String first = host.register(1, KEYS.get(1), VISA, "07/29", null);
        // Same id and key, so the gateway set up for the first card is reused; the second card
        // must still get a different token.
        String second = host.register(1, KEYS.get(1), "5555555555554444", "08/30", null);
        assertTrue(first, first.startsWith("resolved token_"));
        assertTrue(second, second.startsWith("resolved token_"));
        assertNotEquals(first, second);
    }

    @Test
    public void invalidInputAndUnknownIdsAreRejected() throws Exception {
        TcPaymentHost.Settled promise = new TcPaymentHost.Settled();
        // No await here: these rejections have already settled when registerCard returns, so the
        // reused promise holds each new result. A four-digit number fails card validation with its
        // own code rather than 0xffffffff.
        host.module.registerCard(TcPaymentHost.map("cardholder", "Ann Lee", "number", "4242", "expiry", "07/29"), TcPaymentHost.map("userId", 7.0),
                TcPaymentHost.map("clientId", 3.0, "apiKey", "k"), 42, null, promise);
        assertEquals("rejected 0x00a20000 Invalid card details.", promise.result);
        // A user map without userId is refused.
        host.module.registerCard(TcPaymentHost.map("cardholder", "Ann Lee", "number", VISA, "expiry", "07/29"), TcPaymentHost.map("email", "a@b.c"),
                TcPaymentHost.map("clientId", 3.0, "apiKey", "k"), 42, null, promise);
        assertEquals("rejected 0xffffffff Invalid user info.", promise.result);
        // A gateway map without apiKey is refused.
        host.module.registerCard(TcPaymentHost.map("cardholder", "Ann Lee", "number", VISA, "expiry", "07/29"), TcPaymentHost.map("userId", 7.0),
                TcPaymentHost.map("clientId", 3.0), 42, null, promise);
        assertEquals("rejected 0xffffffff Invalid gateway info.", promise.result);

        // Ids 13 and 4 have no registration, and both settle with the generic 0xffffffff
        // rejection.
        assertEquals("rejected 0xffffffff Could not register card", host.register(13, "k", VISA, "07/29", null));
        assertEquals("rejected 0xffffffff Could not register card", host.register(4, "k", VISA, "07/29", null));
        // Both queries reject with a message and no code.
        host.module.requiresCSC(42, promise);
        assertEquals("rejected Not implemented", promise.result);
        host.module.requiresIdentification(42, promise);
        assertEquals("rejected Not implemented", promise.result);

        // Built with null context and user, which these lookups never touch: gateway 5 needs a CSC
        // and identification, gateway 7 only a CSC, and gateways 3 and 4 neither.
        GatewayManager manager = new GatewayManager(null, null);
        assertTrue(manager.isCscRequired(5) && manager.isIdentificationRequired(5) && manager.isCscRequired(7));
        assertFalse(manager.isCscRequired(3) || manager.isIdentificationRequired(7) || manager.isCscRequired(4) || manager.isIdentificationRequired(4));
    }

    @Test
    public void cardTypeExpiryAndProcessorRefusalsDecide() throws Exception {
        // The type comes from the number, among the gateway's own types.
        assertEquals("AmericanExpress", token(3, KEYS.get(3), "378282246310005", "07/29", null).getString("brand"));
        // Gateway 3 derives the brand from the number: 3782… gives AmericanExpress and 6011… gives
        // Discover.
        assertEquals("Discover", token(3, KEYS.get(3), "6011111111111117", "07/29", null).getString("brand"));
        // Gateway 7 refuses the Discover number that gateway 3 took, so the accepted types differ
        // per gateway.
        assertEquals("rejected 0xffffffff Could not register card", host.register(7, KEYS.get(7), "6011111111111117", "07/29", null));
        // Gateway 9 refuses it as well; its key here carries only entity_id.
        assertEquals("rejected 0xffffffff Could not register card", host.register(9, "{\"entity_id\":\"e\"}", "6011111111111117", "07/29", null));
        // A number starting with 7 is refused by gateway 2.
        assertEquals("rejected 0xffffffff Could not register card", host.register(2, host.publicKey(), "7011111111111117", "07/29", null));
        // Only MM/YY gives an expiry; anything else reaches the processor without one.
        assertEquals("rejected 0xffffffff Could not register card", host.register(3, KEYS.get(3), VISA, "7/29", null));
        // A card failing the Luhn check is refused by each processor (the payment SDK's API too).
        for (int gateway : new int[] {1, 3, 5, 7, 9, 12, 14}) {
            // The last digit of VISA is changed from 2 to 1; the gateway id heads the message, so
            // a failure shows which gateway accepted the card.
            assertEquals(gateway + "", "rejected 0xffffffff Could not register card", host.register(gateway, KEYS.get(gateway), "4242424242424241", "07/29", null));
        }
    }

    @Test
    public void aPayuCardThatCannotReachTheTokenServiceIsRejectedOnce() throws Exception {
        // The port is saved before stopping the processors, so the stub can restart where the
        // gateways already point. If the promise settled twice, register would append ", settled 2
        // times", so the exact match proves a single rejection.
        int port = TcPaymentHost.processors.port();
        TcPaymentHost.processors.stop();
        try {
            assertEquals("rejected 0xffffffff Could not register card", host.register(5, KEYS.get(5), VISA, "07/29", null));
        } finally {
            // The gateways read their URLs once, so the processors come back on the same port.
            TcPaymentHost.processors = ProcessorStub.start(port);
        }
    }

    /** The request that the gateway of the id hands on for user 7 and account 42. */
    private JSONObject request(int gatewayId, String groupInfo) throws Exception {
        // One-element array so the anonymous callback can hand the request out of the method.
        JSONObject[] request = new JSONObject[1];
        // Client for the given gateway and account 42, with a GatewayManager holding user 7;
        // onError is empty, so any failure leaves null after the wait.
        new com.cyridor.app.payment.gateway.util.PaymentGatewayClient(gatewayId, 42, new GatewayManager(host.context, new paymentdata.UserInfo(TcPaymentHost.map("userId", 7.0).toHashMap())))
                .register(new paymentdata.CardInfo(TcPaymentHost.map("cardholder", "Ann Lee", "number", VISA, "expiry", "07/29").toHashMap()), new GatewayManager.RegisterCallback() {
                    public void onError(String message) {
                    }

                    public void onSuccess(JSONObject object) {
                        request[0] = object;
                    }
                }, KEYS.get(gatewayId), groupInfo);
        // Up to 500 rounds of 20 ms, about 10 s, idling the main looper each time so posted
        // callbacks run.
        for (int i = 0; i < 500 && request[0] == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return request[0];
    }

    @Test
    public void payuSendsTheIdentificationCardsOfTheCall() throws Exception {
        JSONObject request = request(5, "{\"id_cards\":[{\"type\":\"CC\",\"number\":\"1020304050\"}]}");
        assertEquals("42", request.getString("company_id"));
        // The id_cards array from groupInfo is passed on unchanged under "meta".
        assertEquals("[{\"type\":\"CC\",\"number\":\"1020304050\"}]", request.getJSONObject("meta").getJSONArray("id_cards").toString());
    }

    @Test
    public void aBelvivioRegistrationNamesTheCompany() throws Exception {
        JSONObject request = request(1, null);
        // Gateway 1's request names company 42, processor 1 and user 7.
        assertEquals("42 1 7", request.getInt("company_id") + " " + request.getInt("processor") + " " + request.getInt("userid"));
        assertTrue(request.getString("token").startsWith("token_"));
    }

    @Test
    public void twoCardsRegisteredAtOnceEachSettleTheirOwnPromise() throws Exception {
        TcPaymentHost.Settled first = new TcPaymentHost.Settled();
        TcPaymentHost.Settled second = new TcPaymentHost.Settled();
        // Both registrations with gateway 3 start before either is awaited. Each promise must get
        // its own card's last four digits (4242 and 0005) and settle exactly once.
        for (TcPaymentHost.Settled promise : new TcPaymentHost.Settled[] {first, second}) {
            host.module.registerCard(TcPaymentHost.map("cardholder", "Ann Lee", "number", promise == first ? VISA : "378282246310005", "expiry", "07/29"),
                    TcPaymentHost.map("userId", 7.0), TcPaymentHost.map("clientId", 3.0, "apiKey", KEYS.get(3)), 42, null, promise);
        }
        assertEquals("4242", new JSONObject(TcPaymentHost.await(first).substring("resolved ".length())).getString("last4"));
        assertEquals("0005", new JSONObject(TcPaymentHost.await(second).substring("resolved ".length())).getString("last4"));
        assertEquals(1, first.times);
        assertEquals(1, second.times);
    }

    @Test
    public void encryptCscGivesTheCvvAndItsSecretOrRejectsWithoutAKey() throws Exception {
        TcPaymentHost.Settled promise = new TcPaymentHost.Settled();
        // The secret is "keyId:" plus the RSA-encrypted, base64 AES key. The cvv is base64 of a
        // 16-byte IV followed by the AES/CBC ciphertext; lines below split and decrypt it that
        // way.
        host.module.encryptCSC("123", "k1", host.publicKey(), "serial", promise);
        JSONObject result = new JSONObject(promise.result.substring("resolved ".length()));
        String[] secret = result.getString("secret").split(":");
        assertEquals("k1", secret[0]);
        byte[] cvv = Base64.getDecoder().decode(result.getString("cvv"));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(host.decrypt(secret[1])), "AES"), new IvParameterSpec(cvv, 0, 16));
        assertEquals("123", new String(aes.doFinal(Arrays.copyOfRange(cvv, 16, cvv.length)), StandardCharsets.UTF_8));

        // A null key id, or a null public key below, rejects with the bare message "failed".
        host.module.encryptCSC("123", null, host.publicKey(), "serial", promise);
        assertEquals("rejected failed", promise.result);
        host.module.encryptCSC("123", "k1", null, "serial", promise);
        assertEquals("rejected failed", promise.result);
    }
}
