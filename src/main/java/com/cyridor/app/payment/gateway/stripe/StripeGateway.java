/*
 * Tokenizes cards through stripe-java. init points the library's static API base at the
 * "stripe.api.base" system property, with the live base as the default, builds request options
 * from the publishable key, enables six card types and reports success at once. registerCard
 * builds the token params on the caller's thread and runs Token.create on a new thread. It then
 * posts either a token request (token id, matched type name, last four digits) or the exception
 * back to the main looper, so callers always hear on the main thread.
 */
package com.cyridor.app.payment.gateway.stripe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;
import com.stripe.Stripe;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;
import com.stripe.param.TokenCreateParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Tokenises the card with Stripe's token API (stripe-java, on a background thread, with the
 * publishable key from init) and passes on a token request with the last four digits. The API
 * base is the system property "stripe.api.base", by default Stripe's live API.
 */
public class StripeGateway implements PaymentGateway {

    /**
     * Both values are read from the STRIPE gateway type once, when the class loads.
     */
    public static final int gatewayCode = PaymentGatewayType.STRIPE.getId();
    public static final boolean requiresCsc = PaymentGatewayType.STRIPE.getRequiresCSC();

    private HashSet<CardTypes.CardType> cardTypes = new HashSet<>();
    private RequestOptions requestOptions;

    public StripeGateway() {
        super();
    }

    @Override
    public HashSet<CardTypes.CardType> getCardTypes() {
        return cardTypes;
    }

    @Override
    public void init(Activity activity, String publishableKey, GatewayInitCallback callback) {
        // The base is static stripe-java state, so it applies to every stripe-java call in the
        // process, and each init sets it again.
        Stripe.overrideApiBase(System.getProperty("stripe.api.base", Stripe.LIVE_API_BASE));
        // The key is used only for the token calls that registerCard makes.
        requestOptions = RequestOptions.builder().setApiKey(publishableKey).build();
        // Adds into the current set, so repeated init adds no duplicates and fills a set installed
        // earlier by setCardTypes.
        cardTypes.add(CardTypes.CardType.Visa);
        cardTypes.add(CardTypes.CardType.MasterCard);
        cardTypes.add(CardTypes.CardType.AmericanExpress);
        cardTypes.add(CardTypes.CardType.Discover);
        cardTypes.add(CardTypes.CardType.JCB);
        cardTypes.add(CardTypes.CardType.DinersClub);
        callback.onSuccess(this);
    }

    @Override
    public void registerCard(final PayerRecord payer, final int companyId, String name, final String cardNumber, String expiry, String cvc, ArrayList<IdCard> idCards, final CardResultCallback callback) {
        String expMonth = "",
                expYear = "";
        // Only an "MM/YY" expiry is split, with the year in the current century.
        if (expiry != null && expiry.length() == 5) {
            // With a current year of 2025, "03/29" gives year "2029" and month "03"; an expiry of
            // any other length leaves both as empty strings in the token params.
            expYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2) + expiry.substring(3, 5);
            expMonth = expiry.substring(0, 2);
        }
        // Built before the thread starts, so the worker only reads these immutable params and the
        // final fields it captures.
        final TokenCreateParams params = TokenCreateParams.builder().setCard(TokenCreateParams.Card.builder()
                .setName(name).setNumber(cardNumber).setExpMonth(expMonth).setExpYear(expYear).setCvc(cvc).build()).build();
        // Bound to the main looper explicitly, so results reach the main thread even when
        // registerCard is called from a background thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // stripe-java blocks on the network, so the request runs on its own thread and the result
        // is reported on the main thread, like the other gateways'.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call; a refused card or a network error throws, and the
                    // catch below reports it.
                    Token token = Token.create(params, requestOptions);
                    // Matched only after tokenizing, against the enabled types; when no type
                    // matches, the name() call below throws and that exception is reported through
                    // onFailure.
                    CardTypes.CardType cardType = CardTypes.CardType.fromNumber(cardNumber, cardTypes);
                    // The last four digits come from the card in the token reply, not from the
                    // number that was sent.
                    final JSONObject json = PaymentRequests.buildTokenRequest(payer, token.getId(), cardType.name(), token.getCard().getLast4(), gatewayCode, companyId);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(json);
                        }
                    });
                } catch (final Exception e) {
                    // The exception is captured as final so the main-thread runnable can hand it
                    // to onFailure.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean requiresCSC() {
        return requiresCsc;
    }

    @Override
    public void setCardTypes(HashSet<CardTypes.CardType> cardTypes) {
        // The caller's set is kept itself, so a later init adds its six types into that set.
        this.cardTypes = cardTypes;
    }
}
