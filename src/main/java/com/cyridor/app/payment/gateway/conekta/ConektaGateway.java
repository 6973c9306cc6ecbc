/*
 * Adapts the Conekta SDK to PaymentGateway. init sets the SDK's static public key, collects device
 * data on the UI thread and fills the accepted card types. registerCard then asks the SDK for a
 * token and turns the token id into a payload with PaymentRequests.buildTokenRequest. The public
 * key is set through static setters, so it is shared by the whole SDK and not kept per instance.
 * The activity saved by init is later used to build the Token.
 */
package com.cyridor.app.payment.gateway.conekta;

import android.app.Activity;

import com.facebook.react.bridge.UiThreadUtil;
import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes.CardType;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;

import io.conekta.conektasdk.Conekta;
import io.conekta.conektasdk.Token;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONObject;

public class ConektaGateway extends Conekta implements PaymentGateway {

    /**
     * Taken from the enum, so the id in payloads and the CSC flag always match
     * PaymentGatewayType.CONEKTA.
     */
    public static final int CONEKTA_ID = PaymentGatewayType.CONEKTA.getId();
    public static final boolean REQUIRES_CSC = PaymentGatewayType.CONEKTA.getRequiresCSC();
    /**
     * Set by init, and stays null if init was never called. registerCard checks it before building
     * a Token.
     */
    Activity activity;
    /**
     * Filled by init or replaced by setCardTypes. It is passed to CardType.fromNumber to resolve
     * the brand.
     */
    private HashSet<CardType> cardTypes = new HashSet<>();

    public ConektaGateway() {
        super();
    }

    @Override
    public HashSet<CardType> getCardTypes() {
        return cardTypes;
    }

    @Override
    public void init(final Activity activity, String publishableKey, final GatewayInitCallback callback) throws Exception {
        try {
            this.activity = activity;
            final PaymentGateway gateway = this;
            // The setup and the success callback run later on the UI thread, so onSuccess comes
            // after init has returned.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConektaGateway.setPublicKey(publishableKey);
                    ConektaGateway.setApiVersion("1.0.0");
                    ConektaGateway.collectDevice(activity);
                    // A HashSet, so calling init again adds no duplicates.
                    cardTypes.add(CardType.Visa);
                    cardTypes.add(CardType.MasterCard);
                    cardTypes.add(CardType.AmericanExpress);
                    callback.onSuccess(gateway);
                }
            });
        } catch (Exception e) {
            callback.onFailure();
        }
    }

    @Override
    public void registerCard(final PayerRecord payer, final int companyId, String cardHolder, final String cardNumber, String cardExpiry, String cardCSC, ArrayList<IdCard> idCards, final CardResultCallback callback) {
        String month = "";
        String year = "";
        // Expects MM/YY, using positions 0 to 1 for the month and 3 to 4 for the year. The century
        // comes from the first two digits of the current year. For example, "07/29" with a current
        // year starting "20" gives month "07" and year "2029". Any other length leaves both
        // strings empty.
        if (cardExpiry != null && cardExpiry.length() == 5) {
            String currentCentury = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2);

            year = currentCentury + cardExpiry.substring(3, 5);
            month = cardExpiry.substring(0, 2);

        }
        io.conekta.conektasdk.Card card = new io.conekta.conektasdk.Card(cardHolder, cardNumber, cardCSC, month, year);
        Token token;
        // Without an activity, the Token is built with the no-argument constructor.
        if (this.activity != null) {
            token = new Token(this.activity);
        } else {
            token = new Token();
        }

        token.onCreateTokenListener(new Token.CreateToken() {
            @Override
            public void onCreateTokenReady(JSONObject jsonObject) {
                // Any exception here goes to onFailure as the cause. This includes a missing "id",
                // brand lookup errors, a card number shorter than four characters making substring
                // throw, and JSON building errors.
                try {
                    String tokenId = jsonObject.getString("id");

                    CardType cardType = CardType.fromNumber(cardNumber, cardTypes);
                    String last4 = cardNumber.substring(cardNumber.length() - 4);

                    JSONObject jPayload = PaymentRequests.buildTokenRequest(payer, tokenId, cardType.name(), last4, CONEKTA_ID, companyId);
                    callback.onSuccess(jPayload);
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        });
        // Called after the listener is registered, so the result reaches the listener above.
        token.create(card);
    }

    @Override
    public boolean requiresCSC() {
        return REQUIRES_CSC;
    }

    @Override
    public void setCardTypes(HashSet<CardType> cardTypes) {
        this.cardTypes = cardTypes;
    }
}
