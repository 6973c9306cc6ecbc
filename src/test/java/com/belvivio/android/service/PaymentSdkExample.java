/*
 * Runs the payment SDK's ServiceManager calls one after another against a local MobileApiStub and
 * prints each listener callback, feeding values from one call into the next. Each listener kind
 * except the setup listener is registered once as a reflective proxy that writes into the shared
 * heard map, and await idles the Robolectric main looper until the wanted key shows up. The order
 * matters: initialize must succeed before the token is made, and the token before the transaction.
 * The transaction and preauthorization made along the way are then used by the cancel, consume and
 * card-deletion calls.
 */
package com.belvivio.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import com.belvivio.android.api.Preauthorization;
import com.belvivio.android.api.Transaction;
import com.belvivio.android.net.RequestBuilder;
import com.belvivio.stub.MobileApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the payment SDK against the mobile API stand-in and prints what each listener heard.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkExample {

    /** The last value each listener method heard, e.g. "TokenListener.onSuccess". */
    private final Map<String, Object> heard = new ConcurrentHashMap<>();

    @Test
    public void run() throws Exception {
        final MobileApiStub stub = MobileApiStub.start();
        // The property is set before any SDK call so that every request the SDK builds goes to the
        // stub's URL.
        System.setProperty(RequestBuilder.BASE_URL_PROPERTY, stub.url());
        final Application app = RuntimeEnvironment.getApplication();
        // The host's part: the install-time grant of the manifest's INTERNET permission, and the binding.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Binding to PMService yields the binder of a service created here, so the SDK's
        // bindService reaches a PMService instance in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PMService.class),
                Robolectric.setupService(PMService.class).onBind(null));
        // Listener kinds are the nested types of Listeners, each added through the static method
        // of the matching name, e.g. TokenListener through addTokenListener; the setup listener is
        // handed to initialize instead.
        for (Class<?> kind : Listeners.class.getClasses()) {
            if (kind != Listeners.SetupListener.class) {
                ServiceManager.class.getMethod("add" + kind.getSimpleName(), kind).invoke(null, printer(kind));
            }
        }
        final CardDetails card = new CardDetails("4242 4242 4242 4242", "Ann Lee", "12/2030", "123");
        final PaymentParams params = new PaymentParams("EUR", 1250, "Monthly pass");

        // The empty key is expected to end in CardListener.onError; the second initialize, with a
        // key and a setup listener, is expected to end in onSuccess.
        ServiceManager.initialize(app, PMService.ServiceCallback.TEST, "", null, null);
        await("CardListener.onError");
        ServiceManager.initialize(app, PMService.ServiceCallback.TEST, "pk_example", printer(Listeners.SetupListener.class), null);
        await("CardListener.onSuccess");
        ServiceManager.createPayment(app, card);
        // await returns the callback's argument, so the token string goes straight into
        // createTransaction.
        final String token = await("TokenListener.onSuccess");
        ServiceManager.createTransaction(app, token, params, false);
        final Transaction transaction = await("PaymentListener.onSuccess");
        ServiceManager.createTransactionWithCallback(app, card, params, true);
        final Preauthorization preauthorization = await("PreauthorizationListener.onSuccess");
        ServiceManager.cancelPreauthorization(app, preauthorization);
        await("RefundListener.onSuccess");
        ServiceManager.consumeTransaction(app, transaction);
        await("ConsumeListener.onSuccess");
        ServiceManager.fetchTransactions(app);
        await("TransactionsListener.onSuccess");
        ServiceManager.createSubscriptionWithCallback(app, card, params, true);
        await("SubscriptionListener.onSuccess");
        ServiceManager.fetchSubscriptions(app);
        // Both subscription calls wait on the same key; await drops any kept value first, so this
        // wait is for the fetch and not the earlier create.
        await("SubscriptionListener.onSuccess");
        ServiceManager.fetchClients(app);
        await("ClientListener.onSuccess");
        ServiceManager.fetchOffers(app);
        await("OfferListListener.onSuccess");
        // The card id comes from the first transaction, so that transaction must have been
        // delivered.
        ServiceManager.deleteCard(app, transaction.card);
        await("DeviceListener.onSuccess");
        ServiceManager.fetchAccount(app);
        await("AccountListener.onSuccess");
        stub.stop();
    }

    /** A listener of the kind that prints and keeps what it hears. */
    private <T> T printer(final Class<T> kind) {
        // hashCode, equals and toString are answered by identity so the proxy can be stored in and
        // removed from listener collections; every other method is taken as a callback whose first
        // argument is printed and kept under "Kind.method", a later call replacing an earlier one.
        return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return kind.getSimpleName();
                default:
                    System.out.println(kind.getSimpleName() + "." + method.getName() + ": " + args[0]);
                    heard.put(kind.getSimpleName() + "." + method.getName(), args[0]);
                    return null;
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private <T> T await(final String tag) throws InterruptedException {
        // Results are only delivered while the main looper runs here, so what is kept already is stale.
        heard.remove(tag);
        // Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s, so a callback
        // posted from another thread is delivered in some later round.
        for (int i = 0; i < 500 && !heard.containsKey(tag); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Removing keeps the map clear for the next wait on the same key; when nothing arrived
        // this returns null rather than failing.
        return (T) heard.remove(tag);
    }
}
