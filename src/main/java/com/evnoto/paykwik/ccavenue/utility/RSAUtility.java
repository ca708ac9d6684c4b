/*
 * Turns the text into its UTF-8 bytes, encrypts them as a single block with PKCS#1 v1.5 padding,
 * and returns the result as Base64 text.
 */
package com.evnoto.paykwik.ccavenue.utility;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts with the gateway's RSA public key, given as Base64 of its X.509 encoding.
 */
public class RSAUtility {

    public static String encrypt(String plainText, String key) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // One block holds at most the key's length in bytes minus 11, so a 2048-bit key takes
            // up to 245 bytes; Base64.DEFAULT also breaks the output into lines.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a malformed key or over-long text, returns null, so callers
            // have to check for it.
            return null;
        }
    }
}
