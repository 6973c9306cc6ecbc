package com.cyridor.app.payment.gateway.util;

import com.cyridor.app.payment.gateway.eway.RsaEncryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a CSC with a random AES secret of its own; the secret travels RSA-encrypted with the
 * server's public key (a base64 modulus, as RsaEncryptor reads it) and named by the key id, so
 * only the server can read the CSC.
 */
public class CscEncryptor {

    private final RsaEncryptor rsa;
    private final String keyId;
    /**
     * There is one secret per instance, so every CSC it encrypts uses this key. The server needs
     * the output of encodeSecret to read them.
     */
    private final byte[] secret = new byte[16];

    public CscEncryptor(String publicRsa, String keyId) {
        this.rsa = new RsaEncryptor(publicRsa);
        this.keyId = keyId;
        new SecureRandom().nextBytes(secret);
    }

    /** base64 of a random 16-byte IV followed by the AES/CBC/PKCS5 ciphertext of the CSC. */
    public String encrypt(String csc) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV is drawn on each call, so the same CSC encrypts differently every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
            // A 3-byte CSC pads to one 16-byte block, so out is 32 bytes, which is 44 base64
            // characters.
            byte[] encrypted = cipher.doFinal(csc.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // The exception is rethrown unchecked, so callers need no handling.
            throw new IllegalStateException(e);
        }
    }

    /** The AES secret, base64. */
    public String getSecret() {
        return Base64.getEncoder().encodeToString(secret);
    }

    /** "keyId:" followed by the secret RSA-encrypted (PKCS#1 v1.5, base64). */
    public String encodeSecret(String secret) {
        return keyId + ":" + rsa.encrypt(secret);
    }
}
