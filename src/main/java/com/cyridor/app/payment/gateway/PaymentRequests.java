/*
 * Static builders for the JSON payloads that gateways send back as card results. Each one sets
 * "userid" from the PayerRecord and the numeric "processor" id. Most also set "brand",
 * "company_id" and a nested "token" object. Some methods take company_id as an int and others as a
 * String, so it comes out as a JSON number or a JSON string. With org.json, a put with a null
 * value removes the key, so a null argument leaves that key out and does not write JSON null.
 */
package com.cyridor.app.payment.gateway;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cyridor.devicetracker.datatypes.PayerRecord;

public class PaymentRequests {
    /**
     * Used after a gateway has made a token. The nested "token" holds only the token id, the brand
     * and the last four digits, so no full card number is included.
     */
    public static JSONObject buildTokenRequest(PayerRecord userInfo, String token, String brand, String last4, int processor, int companyId) throws JSONException {
        JSONObject tokenInfo = new JSONObject();
        tokenInfo.put("last4", last4);
        tokenInfo.put("brand", brand);
        tokenInfo.put("token", token);

        JSONObject jPayload = new JSONObject();
        jPayload.put("token", tokenInfo);
        jPayload.put("userid", userInfo.userId);
        jPayload.put("processor", processor);
        jPayload.put("company_id", companyId);

        return jPayload;
    }

    /**
     * The caller's jToken is nested as is, and "meta" is always an empty object.
     */
    public static JSONObject buildStoredCardRequest(PayerRecord userInfo, String token, JSONObject jToken, String brandName, int processor) throws JSONException {

        JSONObject jPayload = new JSONObject();
        jPayload.put("userid", userInfo.userId);
        jPayload.put("processor", processor);
        jPayload.put("brand", brandName);
        jPayload.put("company_id", token);
        jPayload.put("token", jToken);
        jPayload.put("meta", new JSONObject());

        return jPayload;
    }

    /**
     * This one puts the raw card number, expiry date, CVV and cardholder under "token", together
     * with the payer's country. No gateway token is involved.
     */
    public static JSONObject buildCardRequest(PayerRecord userInfo, int companyId, String cardholder, String cardNumber, String cardExpiryDate, String cardCSC, String cardBrand, int processor) throws JSONException {
        JSONObject jCardInfo = new JSONObject();
        JSONObject jPayload = new JSONObject();
        jPayload.put("userid", userInfo.userId);
        jPayload.put("processor", processor);
        jPayload.put("brand", cardBrand);
        jPayload.put("company_id", companyId);
        jCardInfo.put("country", userInfo.country);
        jCardInfo.put("cardnumber", cardNumber);
        jCardInfo.put("expirationdate", cardExpiryDate);
        jCardInfo.put("cvv", cardCSC);
        jCardInfo.put("cardholder", cardholder);
        jPayload.put("token", jCardInfo);

        return jPayload;
    }

    /**
     * Puts the gateway token together with the merchant entity id, the public key and the payer's
     * email. "meta" is always present.
     */
    public static JSONObject buildMerchantCardRequest(PayerRecord userInfo, String companyId, String token, String merchantEntityId, String publicKey, String brandName, String idCards, int processor) throws JSONException {
        JSONObject jPayload = new JSONObject();
        JSONObject jToken = new JSONObject();
        jPayload.put("userid", userInfo.userId);
        jPayload.put("processor", processor);
        jPayload.put("brand", brandName);
        jPayload.put("company_id", companyId);
        jToken.put("merchant_entity_id", merchantEntityId);
        jToken.put("public_key", publicKey);
        jToken.put("email", userInfo.email);
        jToken.put("token", token);
        jPayload.put("token", jToken);
        JSONObject meta = new JSONObject();
        // idCards is a JSON array in text form, and new JSONArray throws JSONException if it
        // cannot be parsed. For example, "[]" gives meta {"id_cards":[]}, and null gives meta {}.
        if (idCards != null) {
            JSONArray jIdCards = new JSONArray(idCards);
            meta.put("id_cards", jIdCards);

        }
        jPayload.put("meta", meta);

        return jPayload;
    }

    /**
     * Like buildMerchantCardRequest, but the nested token holds the card number and expiry date in
     * place of the merchant fields.
     */
    public static JSONObject buildCardNumberRequest(PayerRecord userInfo, String companyId, String token, String cardNumber, String expiryDate, String brandName, String idCards, int processor) throws JSONException {
        JSONObject jPayload = new JSONObject();
        JSONObject jToken = new JSONObject();
        jPayload.put("userid", userInfo.userId);
        jPayload.put("processor", processor);
        jPayload.put("brand", brandName);
        jPayload.put("company_id", companyId);
        jToken.put("cardnumber", cardNumber);
        jToken.put("expirationdate", expiryDate);
        jToken.put("token", token);
        jPayload.put("token", jToken);

        JSONObject meta = new JSONObject();
        // Same rule as buildMerchantCardRequest: the text is parsed as a JSON array, null leaves
        // meta empty, and bad text throws.
        if (idCards != null) {


            JSONArray jIdCards = new JSONArray(idCards);
            meta.put("id_cards", jIdCards);


        }

        jPayload.put("meta", meta);

        return jPayload;
    }

    /**
     * Needs only the payer, the token and the processor, with no company or brand.
     */
    public static JSONObject buildDeleteCardRequest(PayerRecord userInfo, String token, int processor) throws JSONException {
        JSONObject jPayload = new JSONObject();
        jPayload.put("userid", userInfo.userId);
        jPayload.put("token", token);
        jPayload.put("processor", processor);

        return jPayload;
    }

    /**
     * Same as buildDeleteCardRequest, plus an int company_id.
     */
    public static JSONObject buildProcessorRequest(PayerRecord userInfo, String token, int processor, int companyId) throws JSONException {
        JSONObject jPayload = new JSONObject();
        jPayload.put("userid", userInfo.userId);
        jPayload.put("token", token);
        jPayload.put("processor", processor);
        jPayload.put("company_id", companyId);

        return jPayload;
    }
}
