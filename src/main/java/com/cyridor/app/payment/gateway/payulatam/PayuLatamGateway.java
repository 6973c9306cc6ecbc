/*
 * Tokenizes a card with the PayU Latam token service over HTTP and turns the reply into a
 * card-number request. init reads public_key and account_id from a JSON string and fills the card
 * types. registerCard builds two maps: tokenParams, sent to the service with the full card number,
 * and registrationParams, a copy with the number masked plus company id and serialized id cards.
 * It hands both to PayuLatamTokenRequest. The inner TokenizeCallback gets the parsed reply back
 * with registrationParams as the request context, checks error_code and token, and answers the
 * caller through PaymentRequests.buildCardNumberRequest. Exceptions thrown while building the
 * request go to the caller at once.
 */
package com.cyridor.app.payment.gateway.payulatam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyridor.app.managers.GatewayManager;
import com.cyridor.app.payment.gateway.CardResultCallback;
import com.cyridor.app.payment.gateway.GatewayInitCallback;
import com.cyridor.app.payment.gateway.PaymentGateway;
import com.cyridor.app.payment.gateway.PaymentGatewayType;
import com.cyridor.app.payment.gateway.PaymentRequests;
import com.cyridor.app.payment.util.CardTypes;
import com.cyridor.common.cardpay.IdCard;
import com.cyridor.app.util.IdCardJsonSerializer;
import com.cyridor.devicetracker.datatypes.PayerRecord;
import com.cyridor.web.HttpErrorListener;
import com.cyridor.web.JsonCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayuLatamGateway implements PaymentGateway {


    public static final boolean cscRequired = PaymentGatewayType.PAYULATAM.getRequiresCSC();
    public static final boolean requiresIdentification = PaymentGatewayType.PAYULATAM.getRequiresIdentification();
    /**
     * Exposed as a public constant and used as the tag for every log line in this class.
     */
    public static final String LOG_TAG = "PayuLatam";
    public static final int gatewayCode = PaymentGatewayType.PAYULATAM.getId();
    private String publicKey = "";
    private String accountId = "";
    public HashSet<CardTypes.CardType> cardTypes = new HashSet<CardTypes.CardType>();
    GatewayManager serviceManager;
    /**
     * Maps the service's numeric error_code to text; TokenizeCallback uses it to log a known code
     * and to decide that the reply failed.
     */
    private HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();
    CardTypes cardTypeHelper = new CardTypes();


    /**
     * The context argument is not kept; only the error table is filled.
     */
    public PayuLatamGateway(Context context) {
        initErrorMessages();
    }

    /**
     * Keeps the first four characters and masks positions 4 to 11, so "1234567890123456" becomes
     * "1234XXXXXXXX3456". A number of eight characters or fewer has everything after the fourth
     * masked.
     */
    private String maskCardNumber(String cardNumber) {
        if (cardNumber == null || cardNumber.length() == 0)
            return "";
        StringBuilder sb = new StringBuilder(cardNumber);
        int fixedDigits = 0;
        // Mask positions 4 to 11, leaving the first four and any trailing digits visible
        for (int i = 0; i < sb.length(); i++) {
            if (fixedDigits > 3 && fixedDigits < 12)
                sb.setCharAt(i, 'X');
            fixedDigits++;
        }
        return sb.toString();
    }

    /**
     * Codes 0 to 19 are the only ones TokenizeCallback treats as known errors.
     */
    public void initErrorMessages() {
        errorMessages.put(0, "This franchise is not available for use.");
        errorMessages.put(1, "Please check your credit card data and make sure everything is correct.");
        errorMessages.put(2, "The document must be 5 to 30 digits long.");
        errorMessages.put(3, "Please check that the expiration date is valid.");
        errorMessages.put(4, "The payers ID is not configurated.");
        errorMessages.put(5, "You must select a payment method.");
        errorMessages.put(6, "An unexpected error has occurred. This could be due to connectivity issues, please try again. If you still have problems, please contact us!");
        errorMessages.put(7, "The initial configuration is incorrect.");
        errorMessages.put(8, "An unexpected error has occurred");
        errorMessages.put(9, "Unknown credit card type.");
        errorMessages.put(10, "The credit card does not match the franchise selected.");
        errorMessages.put(11, "Select your franchise.");
        errorMessages.put(12, "The public key your using is not valid.");
        errorMessages.put(13, "Your public key is not configurated");
        errorMessages.put(14, "Your Account ID is not configurated");
        errorMessages.put(15, "The franchise DIV is not configurated");
        errorMessages.put(16, "The account id your using is not valid");
        errorMessages.put(17, "You must use a valid  account id and a public key");
        errorMessages.put(18, "Make sure you are sending the required parameters  (Name, Franchise, credit card number and expiration date)");
        errorMessages.put(19, "You do not have credit card as an active payments method for tokenization");
    }

    @Override
    public HashSet<CardTypes.CardType> getCardTypes() {
        return cardTypes;
    }

    @Override
    public void init(Activity activity, String jsonKeys, GatewayInitCallback callback) throws Exception {
        try {
            JSONObject jKeys = new JSONObject(jsonKeys);
            // optString returns "" for a missing key, so missing keys still reach onSuccess; only
            // JSON that cannot be parsed leads to onFailure.
            publicKey = jKeys.optString("public_key");
            accountId = jKeys.optString("account_id");
            // Each successful init adds the same six types to the current set; duplicates are
            // dropped by the HashSet.
            cardTypes.add(CardTypes.CardType.Visa);
            cardTypes.add(CardTypes.CardType.MasterCard);
            cardTypes.add(CardTypes.CardType.AmericanExpress);
            cardTypes.add(CardTypes.CardType.Discover);
            cardTypes.add(CardTypes.CardType.JCB);
            cardTypes.add(CardTypes.CardType.DinersClub);
            callback.onSuccess(this);
        } catch (JSONException jx) {
            Log.d(LOG_TAG, "Unable to deserialize jsonKeys");
            jx.printStackTrace();
            callback.onFailure();
        }
    }

    @Override
    public boolean requiresCSC() {
        return cscRequired;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void registerCard(final PayerRecord payer, final int companyId, String cardHolderName, String ccNumber, String exp, String csc, ArrayList<IdCard> idCards, final CardResultCallback callback) {
        try {
            String expMonth = null;
            String expYear = null;

            Calendar c = Calendar.getInstance();
            // Expiry is split only when exp has exactly five characters, read as MM/YY with the
            // current year's first two digits as the century; any other length sends empty
            // exp_month and exp_year.
            if (exp != null && exp.length() == 5) {
                String century = Integer.toString(c.get(Calendar.YEAR)).substring(0, 2);
                expYear = century + exp.substring(3, 5);
                expMonth = exp.substring(0, 2);
            }
            HashMap<String, String> tokenParams = new HashMap<String, String>();
            tokenParams.put("number", ccNumber);
            tokenParams.put("exp_month", expMonth != null ? expMonth : "");
            tokenParams.put("exp_year", expYear != null ? expYear : "");
            tokenParams.put("name_card", cardHolderName);
            tokenParams.put("payer_id", Long.toString(payer.id));
            // The card type is detected from the number against the accepted types, and its name
            // is upper-cased, so MasterCard is sent as "MASTERCARD". A failure here or a null
            // payer ends in the catch and callback.onFailure.
            tokenParams.put("method", CardTypes.CardType.fromCardNumber(ccNumber, cardTypes).name().toUpperCase());

            // A copy is made so masking the number affects only the registration data; the service
            // still receives the full number in tokenParams.
            HashMap<String, String> registrationParams = new HashMap<String, String>(tokenParams);
            registrationParams.put("number", maskCardNumber(ccNumber));
            registrationParams.put("company_id", Integer.toString(companyId));
            // id_cards is added only for a non-null list, so TokenizeCallback later reads null for
            // it.
            if (idCards != null) {
                JSONArray ja = new JSONArray();
                for (IdCard ic : idCards) {
                    ja.put(IdCardJsonSerializer.toJson(ic));
                }
                registrationParams.put("id_cards", ja.toString());
            }

            // A failed request is reported to the callback by TokenizeCallback.onError alone.
            PayuLatamTokenRequest req = new PayuLatamTokenRequest(new HttpErrorListener() {
                @Override
                public void onResponse(int ecode) {
                }

                @Override
                public void onError(int ecode) {
                }
            });
            // registrationParams is passed as the request context and returns as ctx in
            // TokenizeCallback.onResult.
            req.requestToken(publicKey, accountId, tokenParams, new TokenizeCallback(payer, callback), registrationParams);
        } catch (Exception ex) {
            callback.onFailure(ex);
        }
    }

    @Override
    public void setCardTypes(HashSet<CardTypes.CardType> cardTypes) {
        this.cardTypes = cardTypes;
    }

    /**
     * Carries one registerCard's payer and callback to the asynchronous reply; each request gets
     * its own instance, so concurrent requests do not share state.
     */
    class TokenizeCallback implements JsonCallback {
        final CardResultCallback callback;
        final PayerRecord payer;

        TokenizeCallback(PayerRecord payer, CardResultCallback callback) {
            this.callback = callback;
            this.payer = payer;
        }

        @Override
        public void onResult(String url, Object ctx, JSONObject jresp) {
            try {
                // -1 marks a reply without error_code. Only codes found in errorMessages fail
                // here; for example, 12 logs "Error 12: The public key your using is not valid."
                // An unknown code such as 42 falls through to the token check.
                int errorCode = jresp.optInt("error_code", -1);
                if (errorCode != -1 && errorMessages.get(errorCode) != null) {
                    Log.d(LOG_TAG, "Error " + errorCode + ": " + errorMessages.get(errorCode));
                    throw new Exception("Unable to tokenize");
                }
                String token = jresp.optString("token");
                // The cast relies on ctx being the registrationParams map that registerCard passed
                // to requestToken.
                HashMap<String, String> registrationParams = (HashMap<String, String>) ctx;
                if (token == null || token.length() == 0)
                    throw new Exception("Unable to tokenize");
                // The number sent is the masked one, and the expiry is rebuilt as month "/" year,
                // which becomes just "/" when exp was not five characters.
                JSONObject jpayment = PaymentRequests.buildCardNumberRequest(payer, registrationParams.get("company_id"), token, registrationParams.get("number"), registrationParams.get("exp_month") + "/" + registrationParams.get("exp_year"), registrationParams.get("method"), registrationParams.get("id_cards"), gatewayCode);
                callback.onSuccess(jpayment);
            } catch (Exception ex) {
                callback.onFailure(ex);
            }
        }

        @Override
        public int onError(String url, Object ctx, int ecode) {
            Log.d(LOG_TAG, "Card registration error: " + Integer.toString(ecode));
            callback.onFailure(new Exception("Unable to tokenize"));
            // ecode is returned unchanged after the caller is failed.
            return ecode;
        }
    }
}
