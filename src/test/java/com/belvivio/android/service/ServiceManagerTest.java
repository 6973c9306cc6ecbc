/*
 * Tests ServiceManager's static calls end to end. Each test starts a fresh MobileApiStub, binds
 * PMService under Robolectric, makes an SDK call and waits on the main looper for the listener
 * callback it expects. Listeners are reflective proxies that append "Kind.method" and the first
 * argument to the shared heard list. listen also registers each one and records it in added, so
 * tearDown can remove it, because ServiceManager's listeners and PMService's fields are static and
 * would otherwise carry over into later tests. PMService's set-up fields are cleared in setUp and
 * restored in tearDown from the values captured when the test instance is built.
 */
package com.belvivio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

import com.belvivio.android.api.Account;
import com.belvivio.android.api.Offer;
import com.belvivio.android.api.Preauthorization;
import com.belvivio.android.api.Subscription;
import com.belvivio.android.api.Transaction;
import com.belvivio.android.net.RequestBuilder;
import com.belvivio.stub.MobileApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    /**
     * The shared card and params are what the stub is expected to accept; the amount 1250 and the
     * description "Monthly pass" are asserted back later as the transaction amount and the
     * subscription's offer name.
     */
    static final CardDetails CARD = new CardDetails("4111 1111 1111 1111", "Ann Lee", "12/2030", "123");
    static final PaymentParams PARAMS = new PaymentParams("EUR", 1250, "Monthly pass");

    /** What a listener heard: its kind and method, e.g. "Token.onSuccess", and the value. */
    record Heard(String tag, Object value) {
    }

    /**
     * await removes an entry while iterating over the list; a copy-on-write list allows that, and
     * appends can come from any thread.
     */
    private final List<Heard> heard = new CopyOnWriteArrayList<>();
    /**
     * Pairs of listener kind and proxy, in the order listen added them, for tearDown to remove.
     */
    private final List<Object[]> added = new ArrayList<>();
    private MobileApiStub stub;
    private Application app;
    /** The process's SDK set-up, which the TcPayment tests make once: each test here gives it back. */
    private final Object[] setUp = {PMService.initialized, PMService.merchantKey, PMService.deviceId, PMService.serviceCallback};

    @Before
    public void setUp() throws Exception {
        stub = MobileApiStub.start();
        System.setProperty(RequestBuilder.BASE_URL_PROPERTY, stub.url());
        app = RuntimeEnvironment.getApplication();
        // The host's part: the install-time grant of the manifest's INTERNET permission, and the binding.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        final PMService service = Robolectric.setupService(PMService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PMService.class), service.onBind(null));
        // Cleared so each test starts uninitialized and with no device id; serviceCallback is only
        // restored in tearDown, not cleared.
        PMService.initialized = false;
        PMService.merchantKey = null;
        PMService.deviceId = null;
    }

    @After
    public void tearDown() throws Exception {
        // Each listener is removed through the removeXxx method named after its kind, mirroring
        // listen, so no static listener outlives its test.
        for (Object[] listener : added) {
            ServiceManager.class.getMethod("remove" + ((Class<?>) listener[0]).getSimpleName(), (Class<?>) listener[0]).invoke(null, listener[1]);
        }
        stub.stop();
        // The saved set-up values go back, so whatever the other tests prepared in this process is
        // unchanged by these tests.
        PMService.initialized = (Boolean) setUp[0];
        PMService.merchantKey = (String) setUp[1];
        PMService.deviceId = (String) setUp[2];
        PMService.serviceCallback = (PMService.ServiceCallback) setUp[3];
    }

    /** Adds a listener of the kind that records what it hears. */
    private <T> T listen(final Class<T> kind) throws Exception {
        final T listener = recorder(kind);
        // The add method is looked up by the kind's simple name, so every kind passed here needs
        // an addXxx method with that exact name.
        ServiceManager.class.getMethod("add" + kind.getSimpleName(), kind).invoke(null, listener);
        added.add(new Object[] {kind, listener});
        return listener;
    }

    private <T> T recorder(final Class<T> kind) {
        return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return kind.getSimpleName();
                default:
                    // The tag drops "Listener" from the kind's name, e.g. TokenListener.onSuccess
                    // becomes "Token.onSuccess" and OfferListListener becomes "OfferList".
                    heard.add(new Heard(kind.getSimpleName().replace("Listener", "") + "." + method.getName(), args[0]));
                    return null;
            }
        }));
    }

    /** Runs the main looper until a listener hears the tag, and returns what it heard. */
    @SuppressWarnings("unchecked")
    private <T> T await(final String tag) throws InterruptedException {
        // Each round idles the main looper, then scans the list in arrival order, so of two
        // entries with the same tag the older is returned and only it is removed; after 500 rounds
        // of 20 ms the test fails and lists everything heard.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (Heard h : heard) {
                if (h.tag().equals(tag)) {
                    heard.remove(h);
                    return (T) h.value();
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Nothing heard as " + tag + ", heard " + heard);
    }

    /**
     * Registers a card listener and returns the device id that Card.onSuccess carries, as the
     * first test shows by comparing it with getDeviceId.
     */
    private String initialize(final String key) throws Exception {
        listen(Listeners.CardListener.class);
        ServiceManager.initialize(app, PMService.ServiceCallback.TEST, key, null, null);
        return await("Card.onSuccess");
    }

    /**
     * createPayment takes no key here, so callers run initialize first.
     */
    private String token() throws Exception {
        listen(Listeners.TokenListener.class);
        ServiceManager.createPayment(app, CARD);
        return await("Token.onSuccess");
    }

    @Test
    public void initializeRegistersStoresAndReusesTheDeviceId() throws Exception {
        listen(Listeners.CardListener.class);
        ServiceManager.initialize(app, PMService.ServiceCallback.TEST, "key_a", recorder(Listeners.SetupListener.class), null);
        final String id = await("Card.onSuccess");
        assertTrue(ServiceManager.isInitialized());
        assertEquals(id, ServiceManager.getDeviceId());
        // The id is also persisted in the app's private preferences under a fixed name and key.
        assertEquals(id, app.getSharedPreferences("PAYMILLSDK", Context.MODE_PRIVATE).getString("PAYMILLDEVICEID", null));
        // With a setup listener, the clients and offers are prefetched.
        assertTrue(((Collection<?>) await("Setup.onClientsFetched")).isEmpty());
        assertTrue(((Collection<?>) await("Setup.onOffersFetched")).isEmpty());

        // A second initialize under the same key must give back the same id.
        ServiceManager.initialize(app, PMService.ServiceCallback.TEST, "key_a", null, "");
        assertEquals(id, await("Card.onSuccess"));
        // The stored id is registered with key_a, so under key_b a new one is generated.
        ServiceManager.initialize(app, PMService.ServiceCallback.TEST, "key_b", null, null);
        final String other = await("Card.onSuccess");
        assertNotEquals(id, other);
        assertEquals(other, ServiceManager.getDeviceId());
    }

    @Test
    public void emptyKeyFailsAndLeavesUninitialized() throws Exception {
        listen(Listeners.CardListener.class);
        ServiceManager.initialize(app, PMService.ServiceCallback.TEST, "", null, null);
        assertEquals(PMError.ErrorCode.WRONG_PARAMS, this.<PMError>await("Card.onError").getType());
        assertFalse(ServiceManager.isInitialized());
    }

    @Test
    public void paymentsReportTheirIdAndARefusedCardItsError() throws Exception {
        listen(Listeners.TokenListener.class);
        // The keyed payment needs no initialize.
        ServiceManager.createPaymentWithDescription(app, CARD, PMService.ServiceCallback.LIVE, "key_a");
        assertTrue(this.<String>await("Token.onSuccess").startsWith("token_"));
        initialize("key_a");
        ServiceManager.createPaymentWithParams(app, CARD, PARAMS);
        assertTrue(this.<String>await("Token.onSuccess").startsWith("token_"));
        // The stub refuses this card number, and the refusal reaches Token.onError with HTTP
        // status 402 and bridge error card_refused.
        ServiceManager.createPaymentWithCallback(app, new CardDetails("4111111111111112", "Ann Lee", "12/2030", "123"), PARAMS,
                PMService.ServiceCallback.TEST, "key_a");
        final PMError error = await("Token.onError");
        assertEquals(402, error.getHttpStatusCode());
        assertEquals("card_refused", error.getBridgeError());
    }

    @Test
    public void transactionsArePreauthorizedCancelledConsumedAndFetched() throws Exception {
        initialize("key_a");
        listen(Listeners.TransactionsListener.class);
        ServiceManager.fetchTransactions(app);
        // The list is empty before any transaction is made, which makes the count of 1 at the end
        // meaningful.
        assertTrue(this.<Collection<?>>await("Transactions.onSuccess").isEmpty());

        listen(Listeners.PaymentListener.class);
        ServiceManager.createTransaction(app, token(), PARAMS, false);
        final Transaction transaction = await("Payment.onSuccess");
        assertEquals(1250, transaction.amount);
        listen(Listeners.PreauthorizationListener.class);
        ServiceManager.createTransactionWithCallback(app, CARD, PARAMS, true);
        final Preauthorization preauthorization = await("Preauthorization.onSuccess");
        assertEquals("open", preauthorization.status);

        listen(Listeners.RefundListener.class);
        ServiceManager.cancelPreauthorization(app, preauthorization);
        assertEquals("canceled", this.<Preauthorization>await("Refund.onSuccess").status);
        // A second cancel of the same preauthorization, this time by id, arrives as Refund.onError
        // with already_canceled.
        ServiceManager.cancelPreauthorizationById(app, preauthorization.getId());
        assertEquals("already_canceled", this.<PMError>await("Refund.onError").getBridgeError());

        listen(Listeners.ConsumeListener.class);
        ServiceManager.consumeTransaction(app, transaction);
        assertEquals("consumed", this.<Transaction>await("Consume.onSuccess").status);
        // A null transaction throws at once without a callback, whereas an empty id is reported
        // through Consume.onError with WRONG_PARAMS.
        assertThrows(IllegalArgumentException.class, () -> ServiceManager.consumeTransaction(app, null));
        ServiceManager.consumeTransactionById(app, "");
        assertEquals(PMError.ErrorCode.WRONG_PARAMS, this.<PMError>await("Consume.onError").getType());

        ServiceManager.fetchTransactions(app);
        // Only the transaction made with false is listed; the preauthorization made with true does
        // not count.
        assertEquals(1, this.<Collection<?>>await("Transactions.onSuccess").size());
    }

    @Test
    public void subscriptionsClientsAndOffersAreCreatedAndFetched() throws Exception {
        initialize("key_a");
        listen(Listeners.SubscriptionListener.class);
        listen(Listeners.OfferListener.class);
        // Refused for want of params before a card is made for it.
        ServiceManager.createSubscriptionWithCallback(app, CARD, null, false);
        assertEquals(PMError.ErrorCode.WRONG_PARAMS, this.<PMError>await("Subscription.onError").getType());
        listen(Listeners.AccountListener.class);
        ServiceManager.fetchAccount(app);
        // No card is stored on the account before a payment goes through.
        assertEquals(0, this.<Account>await("Account.onSuccess").cards);
        ServiceManager.createSubscription(app, token(), PARAMS, true);
        final Subscription subscription = await("Subscription.onSuccess");
        assertEquals("Monthly pass", subscription.offer.name);
        // Creating the subscription also reports its offer, with the same id, to the offer
        // listener.
        assertEquals(subscription.offer.id, this.<Offer>await("Offer.onSuccess").id);
        ServiceManager.createSubscriptionWithCallback(app, CARD, PARAMS, false);
        // A subscription created with false has no client.
        assertNull(this.<Subscription>await("Subscription.onSuccess").client);

        ServiceManager.fetchSubscriptions(app);
        assertEquals(2, this.<Collection<?>>await("Subscription.onSuccess").size());
        listen(Listeners.ClientListener.class);
        ServiceManager.fetchClients(app);
        // Of the two subscriptions, only the one created with true brought a client, so one client
        // is fetched; each subscription made an offer, so two offers are fetched.
        assertEquals(1, this.<Collection<?>>await("Client.onSuccess").size());
        listen(Listeners.OfferListListener.class);
        ServiceManager.fetchOffers(app);
        assertEquals(2, this.<Collection<?>>await("OfferList.onSuccess").size());
    }

    @Test
    public void deletedTokensAndCardsAreGoneFromTheAccount() throws Exception {
        initialize("key_a");
        final String token = token();
        listen(Listeners.PaymentListener.class);
        ServiceManager.createTransaction(app, token, PARAMS, false);
        // The card id comes from the transaction, so deleting it below removes the card the
        // account counts.
        final String card = this.<Transaction>await("Payment.onSuccess").card;
        listen(Listeners.AccountListener.class);
        ServiceManager.fetchAccount(app);
        assertEquals(1, this.<Account>await("Account.onSuccess").cards);

        listen(Listeners.DeviceListener.class);
        ServiceManager.deleteToken(app, token);
        assertEquals(token, await("Device.onSuccess"));
        ServiceManager.createTransaction(app, token, PARAMS, false);
        // A deleted token can no longer pay: the stub answers 404 through Payment.onError.
        assertEquals(404, this.<PMError>await("Payment.onError").getHttpStatusCode());
        ServiceManager.deleteCard(app, card);
        assertEquals(card, await("Device.onSuccess"));
        ServiceManager.fetchAccount(app);
        assertEquals(0, this.<Account>await("Account.onSuccess").cards);
    }

    @Test
    public void listenersAreAddedAndRemovedAndHearOnlyTheirKind() throws Exception {
        initialize("key_a");
        for (Class<?> kind : Listeners.class.getClasses()) {
            if (kind != Listeners.SetupListener.class) {
                final Object listener = listen(kind);
                assertTrue(kind.getSimpleName(), contains(listener));
                ServiceManager.class.getMethod("remove" + kind.getSimpleName(), kind).invoke(null, listener);
                assertFalse(kind.getSimpleName(), contains(listener));
                listen(kind);
            }
        }
        ServiceManager.fetchTransactions(app);
        await("Transactions.onSuccess");
        // After the expected callback is taken, a pause and another idle let any late callback
        // land; the list must stay empty, so no other kind heard the transactions fetch.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.toString(), heard.isEmpty());
    }

    /**
     * Compares by identity over the listeners of every kind that listenerIterator yields.
     */
    private static boolean contains(final Object listener) {
        for (Iterator<Object> it = ServiceManager.listenerIterator(); it.hasNext();) {
            if (it.next() == listener) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTaskNeedingTheNetworkFailsWithoutOne() throws Exception {
        initialize("key_a");
        // With no active network the task fails with a NETWORK error instead of a result.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        listen(Listeners.TransactionsListener.class);
        ServiceManager.fetchTransactions(app);
        assertEquals(PMError.ErrorCode.NETWORK, this.<PMError>await("Transactions.onError").getType());
    }
}
