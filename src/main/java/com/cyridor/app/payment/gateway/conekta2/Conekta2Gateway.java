/*
 * Adapts the Conekta SDK to the app's PaymentGateway interface. init configures the SDK and fills
 * the supported card set. registerCard sends the card to Conekta for a token and turns that token
 * into the app's own token request. The Activity stored by init is later handed to the SDK's Token
 * client, so init is expected to run before registerCard. Results reach the caller only through
 * the callbacks, never as return values.
 */
package com.cyridor.app.payment.gateway.conekta2;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.UiThreadUtil;
import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;

import io.conekta.conektasdk.Card;
import io.conekta.conektasdk.Conekta;
import io.conekta.conektasdk.Token;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONObject;

public class Conekta2Gateway extends Conekta implements PaymentGateway {

    public static final int gatewayCode = PaymentGatewayType.CONEKTA2.getId();
    public static final boolean requiresCsc = PaymentGatewayType.CONEKTA2.getRequiresCSC();

    private static CardTypes cardUtils = new CardTypes();
    Context context;
    Activity activity;

    /**
     * Filled by init and replaceable through setCardTypes; registerCard passes it to
     * CardType.fromNumber when classifying the number.
     */
    private HashSet<CardTypes.CardType> cardTypes = new HashSet<>();

    public Conekta2Gateway(Context context){
        super();
        this.context = context;
    }

    @Override
    public HashSet<CardTypes.CardType> getCardTypes() {
        return this.cardTypes;
    }

    @Override
    public void init(final Activity activity, final String publicKey, final GatewayInitCallback callback) throws Exception {
        try {
            this.activity = activity;
            final Conekta2Gateway gateway = this;
            // The SDK setup, the card set and onSuccess all run later on the UI thread, so init
            // returns before the gateway is ready and the caller must wait for onSuccess.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Conekta.setPublicKey(publicKey);
                    Conekta.setApiVersion("2.0.0");
                    Conekta.collectDevice(activity);

                    cardTypes.add(CardTypes.CardType.Visa);
                    cardTypes.add(CardTypes.CardType.MasterCard);
                    cardTypes.add(CardTypes.CardType.AmericanExpress);
                    callback.onSuccess(gateway);
                }
            });
        }
        catch (Exception e){
            callback.onFailure();
        }
    }


    @Override
    public void registerCard(final PayerRecord payer, final int companyId, String name, final String cardNumber, String expiry, String cvc, ArrayList<IdCard> idCards, final CardResultCallback callback) {

        String expMonth = "",
                expYear = "";
        // Expects MM/YY: for "08/27" the month is "08" and the year is the current year's first
        // two digits followed by "27". Any other length leaves both parts empty.
        if (expiry != null && expiry.length() == 5){
            Calendar calendar = Calendar.getInstance();
            expYear = Integer.toString(calendar.get(Calendar.YEAR)).substring(0, 2) + expiry.substring(3, 5);
            expMonth = expiry.substring(0, 2);
        }
        Card card = new Card(name, cardNumber, cvc, expMonth, expYear);
        // Uses the Activity saved by init when there is one.
        Token client  = activity != null ? new Token(activity) : new Token();
        Token.CreateToken cb = new Token.CreateToken() {
            @Override
            public void onCreateTokenReady(JSONObject jsonObject) {
                try{
                    // A reply without "id", or a card number shorter than four characters, throws
                    // inside this try and is reported through onFailure instead of onSuccess.
                    String cardToken = jsonObject.getString("id");
                    CardTypes.CardType cardType = CardTypes.CardType.fromNumber(cardNumber, cardTypes);
                    String last4 = cardNumber.substring(cardNumber.length() - 4);
                    JSONObject json = PaymentRequests.buildTokenRequest(payer, cardToken, cardType.name(), last4, gatewayCode, companyId);
                    callback.onSuccess(json);
                }
                catch (Exception e){
                    callback.onFailure(e);
                }
            }
        };
        // The listener is attached before create so the reply has somewhere to go.
        client.onCreateTokenListener(cb);
        client.create(card);
    }

    @Override
    public boolean requiresCSC() {
        return requiresCsc;
    }

    @Override
    public void setCardTypes(HashSet<CardTypes.CardType> cardTypes) {
        this.cardTypes = cardTypes;
    }
}
