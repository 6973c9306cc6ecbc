/*
 * Encrypts short strings with an RSA public key using BigInteger arithmetic. The constructor turns
 * the base64 modulus into hex and then into a BigInteger. encrypt pads the UTF-8 message to one
 * block the size of the modulus and applies the public exponent. It then re-encodes the result as
 * base64 through hex, using the two hand-written converters.
 */
package com.cyridor.app.payment.gateway.eway;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RsaEncryptor {

    String base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char padChar = '=';
    String hexAlphabet = "0123456789abcdefghijklmnopqrstuvwxyz";

    BigInteger modulus, exponent;

    public RsaEncryptor(String key) {
        try{
            // If either parse throws, the exception is printed and the fields stay null, which
            // encrypt checks before working.
            modulus = new BigInteger(base64ToHex(key),16);
            exponent = new BigInteger(base64ToHex("AQAB"),16);

        }
        catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    private BigInteger applyPublicKey(BigInteger input)
    {
        return input.modPow(this.exponent, this.modulus);
    }

    /**
     * Four base64 characters (24 bits) become six hex digits; phase marks the position within that
     * group and slop holds bits not yet written. Example "TQ==": T=19 gives '4' with slop 3, Q=16
     * gives (3<<2)|1=13, 'd', then '=' stops the loop, giving "4d". Characters outside the
     * alphabet are skipped.
     */
    private String base64ToHex(String s)
    {
        String result = "";
        int j = 0;  // loop variable
        int phase = 0;
        int slop = 0;
        int value = 0;

        for (j = 0; j < s.length(); ++j)
        {
            if (s.charAt(j) == this.padChar) break;
            value = this.base64Alphabet.indexOf(s.charAt(j));
            if (value < 0) continue;
            if (phase == 0)
            {
                result += hexDigit((value >> 2));
                slop = value & 3;
                phase = 1;
            }
            else if (phase == 1)
            {
                result += hexDigit(((slop << 2) | (value >> 4)));
                slop = value & 0xf;
                phase = 2;
            }
            else if (phase == 2)
            {
                result += hexDigit(slop);
                result += hexDigit((value >> 2));
                slop = value & 3;
                phase = 3;
            }
            else
            {
                result += hexDigit(((slop << 2) | (value >> 4)));
                result += hexDigit((value & 0xf));
                phase = 0;
            }
        }
        if (phase == 1)
            result += hexDigit((slop << 2));
        return result;
    }

    /**
     * Three hex digits become two base64 characters; one or two leftover digits are shifted into
     * whole characters and '=' pads to a multiple of four. Example "4d": 77>>2=19 gives 'T',
     * (77&3)<<4=16 gives 'Q', so the result is "TQ==".
     */
    private String hexToBase64(String s)
    {
        String result = "";
        int i, j;
        int value;

        for (i = 0; i + 3 <= s.length(); i += 3)
        {
            value = Integer.parseInt(s.substring(i, i + 3), 16);
            result += base64Alphabet.charAt((value >> 6));
            result += base64Alphabet.charAt((value & 63));
        }
        if (i + 1 == s.length())
        {
            value = Integer.parseInt(s.substring(i, i + 1), 16);
            result += base64Alphabet.charAt((value << 2));
        }
        else if (i + 2 == s.length())
        {
            value = Integer.parseInt(s.substring(i, i + 2), 16);
            result += base64Alphabet.charAt((value >> 2));
            result += base64Alphabet.charAt((value & 3) << 4);
        }

        while ((result.length() & 3) > 0) result += this.padChar;
        return result;
    }

    private char hexDigit(int num)
    {
        return this.hexAlphabet.charAt(num);
    }

    // PKCS#1 v1.5 type 2 padding: 0x00 0x02 <non-zero random bytes> 0x00 <UTF-8 message>
    private BigInteger padMessage(String msg, int len){
        // Eleven bytes cover the 0x00 0x02 header, at least eight random bytes and the separator;
        // the check counts characters, not UTF-8 bytes.
        if(len < msg.length() + 11){
            System.out.println("Message too long for RSA");
            return null;
        }
        byte pad[] = new byte[len];
        int i = msg.length() - 1;
        // Writes from the block's end, walking the string backwards and emitting each character's
        // UTF-8 bytes last-first so they read forward.
        while(i>=0 && len > 0){
            int code = Character.codePointAt(msg, i--);
            if(code < 128)
                pad[--len] = (byte)code;
            else if (code > 127 && code < 2048)
            {
                pad[--len] = (byte)((code & 63) | 128);
                pad[--len] = (byte)((code >> 6) | 192);
            }
            else
            {
                pad[--len] = (byte)((code & 63) | 128);
                pad[--len] = (byte)(((code >> 6) & 63) | 128);
                pad[--len] = (byte)((code >> 12) | 224);
            }
        }
        pad[--len] = (byte)0;
        SecureRandom random = new SecureRandom();
        byte magic[] = new byte[1];
        while(len > 2){
            magic[0] = (byte)0;
            // Redrawn until non-zero, as a zero byte would mark the separator.
            while(magic[0] == 0)
                random.nextBytes(magic);
            pad[--len] = magic[0];
        }
        pad[--len] = (byte)2;
        pad[--len] = (byte)0;
        return new BigInteger(pad);
    }

    public String encrypt(String plainText){

        String eText = "";

        if(this.modulus == null || this.exponent == null)
            return eText;

        // Bytes needed to hold the modulus, rounded up: a 2048-bit modulus gives (2048+7)>>3 =
        // 256.
        int blockLen = (this.modulus.bitLength() + 7) >> 3;

        BigInteger adaptedPlainText = padMessage(plainText, blockLen);

        if(adaptedPlainText == null)
            return null;

        BigInteger cipherNumber = this.applyPublicKey(adaptedPlainText);

        if(cipherNumber == null)
            return null;

        eText = cipherNumber.toString(16);

        // An odd-length hex string gets a leading '0' so it holds whole bytes.
        if ((eText.length() & 1) == 0)
            return hexToBase64(eText);
        else
            return hexToBase64("0" + eText);

    }

}
