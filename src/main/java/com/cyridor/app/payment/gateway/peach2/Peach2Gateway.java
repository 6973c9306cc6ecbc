/*
 * Adapts the card registration API to PaymentGateway. init reads the entity id and access token
 * from the merchant JSON and enables the brands that peachBrands maps; until then cardTypes is
 * empty, so registerCard refuses every card as unsupported. registerCard splits the expiry,
 * matches the number against the enabled types and posts the card form through Peach2TokenRequest.
 * On a success result code it turns the returned registration id into a merchant card request.
 * Unsupported brands, refused codes, malformed replies and transport errors all reach the
 * callback's onFailure.
 */
package com.cyridor.app.payment.gateway.peach2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.devicetracker.datatypes.PayerRecord;
import com.cyridor.web.JsonCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the card with Peach Payments and turns the registration id into a merchant card
 * request.
 */
public class Peach2Gateway implements PaymentGateway {

    /**
     * Both values are read from the PEACHPAYMENTS gateway type once, when the class loads.
     */
    public static final int gatewayCode = PaymentGatewayType.PEACHPAYMENTS.getId();
    public static final boolean requiresCsc = PaymentGatewayType.PEACHPAYMENTS.getRequiresCSC();
    /** Result codes of a successful registration. */
    private static final Pattern SUCCESS = Pattern.compile("^(000\\.000\\.|000\\.100\\.1|000\\.[36])");
    /**
     * Gives the paymentBrand form value for each brand; its keys are also the set of types that
     * init enables.
     */
    private static final EnumMap<CardTypes.CardType, String> peachBrands = new EnumMap<>(CardTypes.CardType.class);

    static {
        peachBrands.put(CardTypes.CardType.Visa, "VISA");
        peachBrands.put(CardTypes.CardType.MasterCard, "MASTER");
        peachBrands.put(CardTypes.CardType.AmericanExpress, "AMEX");
        peachBrands.put(CardTypes.CardType.DinersClub, "DINERS");
    }

    private String entityId;
    private String publicKey;
    /**
     * The types registerCard will accept; setCardTypes swaps in the caller's set itself rather
     * than a copy.
     */
    private HashSet<CardTypes.CardType> cardTypes = new HashSet<>();
    private String logTag = this.getClass().getName();

    public Peach2Gateway(Context context) {
    }

    @Override
    public HashSet<CardTypes.CardType> getCardTypes() {
        return cardTypes;
    }

    /**
     * merchantConfigJson holds "entity_id" and "public_key", the access token of the registration
     * API.
     */
    @Override
    public void init(Activity activity, String merchantConfigJson, GatewayInitCallback callback) {
        try {
            JSONObject merchantConfig = new JSONObject(merchantConfigJson);
            // A missing "entity_id" throws JSONException and init reports onFailure, whereas a
            // missing "public_key" gives an empty string and init still succeeds.
            entityId = merchantConfig.getString("entity_id");
            publicKey = merchantConfig.optString("public_key");
            // Adding into a set, so calling init twice adds no duplicates.
            cardTypes.addAll(peachBrands.keySet());
            callback.onSuccess(this);
        } catch (JSONException e) {
            callback.onFailure();
        }
    }

    @Override
    public void registerCard(final PayerRecord payer, final int companyId, String name, String number, String expiry, String cvc, ArrayList<IdCard> idCards, final CardResultCallback callback) {
        String expMonth = "",
                expYear = "";
        // Only an "MM/YY" expiry is split, with the year in the current century.
        if (expiry != null && expiry.length() == 5) {
            // The century is taken from the current year, so with a current year of 2025 the
            // expiry "12/27" gives year "2027" and month "12". Any other length sends both fields
            // empty.
            expYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2) + expiry.substring(3, 5);
            expMonth = expiry.substring(0, 2);
        }
        // Matching uses only the enabled types, so a number whose prefix is valid but whose brand
        // is not enabled is refused before any request is made.
        final CardTypes.CardType cardType = CardTypes.CardType.fromNumber(number, cardTypes);
        if (cardType == null) {
            callback.onFailure(new Exception("Card type not supported"));
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entityId", entityId);
        params.put("paymentBrand", peachBrands.get(cardType));
        params.put("card.number", number);
        params.put("card.holder", name);
        params.put("card.expiryMonth", expMonth);
        params.put("card.expiryYear", expYear);
        // A null CSC is sent as an empty field rather than left out.
        params.put("card.cvv", cvc != null ? cvc : "");

        // Peach2TokenRequest calls onResult for any reply body that parses as JSON, whatever the
        // HTTP status, so onResult must check the result code itself.
        new Peach2TokenRequest().requestToken(publicKey, params, new JsonCallback() {
            @Override
            public void onResult(String tag, Object callbackData, JSONObject jo) {
                JSONObject jsonObj;
                try {
                    JSONObject result = jo.getJSONObject("result");
                    // The pattern is anchored but matched with find, so it tests only the start of
                    // the code: "000.100.110" passes through its second branch, while
                    // "800.100.100" matches no branch and is refused with the reply's description.
                    if (!SUCCESS.matcher(result.getString("code")).find())
                        throw new Exception("Registration refused: " + result.optString("description"));
                    // A reply lacking "result", "code" or "id" throws JSONException inside the try
                    // and reaches onFailure like a refusal.
                    jsonObj = PaymentRequests.buildMerchantCardRequest(payer, Integer.toString(companyId), jo.getString("id"), entityId, publicKey, cardType.name(), null, gatewayCode);
                } catch (Exception ex) {
                    callback.onFailure(ex);
                    return;
                }
                // Kept outside the try, so an exception thrown by the callback's own onSuccess is
                // not also reported as a failure.
                callback.onSuccess(jsonObj);
            }

            @Override
            public int onError(String tag, Object callbackData, int errorCode) {
                Log.e(logTag, "Card registration error: " + errorCode);
                callback.onFailure(new Exception("Unable to tokenize"));
                // errorCode is 0x8000 for a transport failure or 0x4000 for a body that is not
                // JSON, and it is returned unchanged.
                return errorCode;
            }
        });
    }

    @Override
    public boolean requiresCSC() {
        return requiresCsc;
    }

    @Override
    public void setCardTypes(HashSet<CardTypes.CardType> cardTypes) {
        // Later calls to init add their brands into this same set.
        this.cardTypes = cardTypes;
    }
}
