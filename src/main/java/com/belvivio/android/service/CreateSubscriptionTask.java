/*
 * Creates a subscription by POSTing the params' fields plus a token and a client flag. The token
 * is either given or, when the card constructor was used, made first by
 * PaymentTokenTask.createPaymentId from the card and params; the returned Subscription goes whole
 * to subscription listeners and as its offer to offer listeners.
 */
package com.belvivio.android.service;

import android.content.Context;

import com.belvivio.android.api.Subscription;
import com.belvivio.android.factory.PMPaymentParams;
import com.belvivio.android.net.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscribes a token, or a card through a new payment, to an offer for the params' amount,
 * currency and description; with createClient a client is created for the subscription.
 */
final class CreateSubscriptionTask extends ServiceTask {

    private String token;
    private PaymentData.CardInfo cardInfo;
    private final PMPaymentParams params;
    private final boolean createClient;

    Subscription subscription;

    CreateSubscriptionTask(final Context context, final String token, final PMPaymentParams params, final boolean createClient) {
        super(context);
        this.token = token;
        this.params = params;
        this.createClient = createClient;
    }

    CreateSubscriptionTask(final Context context, final PaymentData.CardInfo cardInfo, final PMPaymentParams params, final boolean createClient) {
        // The cast selects the String constructor, as a bare null would match both; cardInfo is
        // then set so execute makes the token.
        this(context, (String) null, params, createClient);
        this.cardInfo = cardInfo;
    }

    @Override
    protected void execute() throws PMError {
        if (params == null) {
            throw new PMError(PMError.ErrorCode.WRONG_PARAMS, "params cannot be null"); //$NON-NLS-1$
        }
        // A card wins over any token: the created id replaces it, and an empty result fails the
        // check below.
        if (cardInfo != null) {
            token = PaymentTokenTask.createPaymentId(context, cardInfo, params);
        }
        checkNotEmpty(token, "token"); //$NON-NLS-1$
        // Copied so the puts leave the params' own map alone; token and client are written after,
        // overriding same-named params keys, and the flag goes as the text true or false.
        final Map<String, String> request = new HashMap<String, String>(params.toMap());
        request.put("token", token);
        request.put("client", String.valueOf(createClient));
        subscription = new RequestBuilder().request(RequestBuilder.apiUrl("/subscriptions"), PMService.merchantKey, PMService.deviceId, request,
                RequestBuilder.HttpMethod.POST, Subscription.class, true, true);
    }

    @Override
    protected boolean requiresNetwork() {
        return true;
    }

    @Override
    protected Runnable createResultRunnable(final Object callback) {
        if (callback instanceof Listeners.SubscriptionListener) {
            final Listeners.SubscriptionListener listener = (Listeners.SubscriptionListener) callback;
            return error == null ? () -> listener.onSuccess(subscription) : () -> listener.onError(error);
        }
        final Listeners.OfferListener listener = (Listeners.OfferListener) callback;
        // Offer listeners get only the offer; any other listener kind fails the cast and runTask
        // skips it.
        return error == null ? () -> listener.onSuccess(subscription.offer) : () -> listener.onError(error);
    }
}
