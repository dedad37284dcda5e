/*
 * Hashing, HMAC and RSA helpers. Digest and HMAC results come back as text, with an empty string
 * on failure; the RSA methods use OAEP with SHA-256 and Base64 text and return null on any
 * failure. A KeyStore private-key entry under one name serves both encrypt, through its
 * certificate's public key, and decrypt, so text encrypted under a name decrypts under the same
 * name. getKey turns Base64 X.509 text into a key for the other encrypt overload.
 */
package com.ralvalio.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
    private final static String tag = SecurityUtil.class.getSimpleName();

    /**
     * Values accepted as the algorithm argument of calculateHMAC.
     */
    public final static String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    public final static String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    final public static String md5(String s) {
        String ret = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes() uses the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest
                // yields 32 characters. Negative bytes print as their unsigned value, e.g. -1 as
                // "ff".
                String h = String.format("%02x",
                        messageDigest[i]);
                hexString.append(h);
            }
            ret = hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            KLog.d(tag, KLog.getStackTrace(e));
        }
        return ret;
    }

    public static String calculateHMAC(String data, String key,
            String algorithm) {
        String ret = "";
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"),
                    algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            // Base64.DEFAULT ends the output with a line break, so a 32-byte HmacSHA256 result
            // becomes 44 characters plus a newline.
            ret = Base64.encodeToString(rawHmac, Base64.DEFAULT);
        }
        catch (Exception e) {
            KLog.d(tag, KLog.getStackTrace(e));
        }
        return ret;
    }

    public static byte[] decrypt(String input, String keyName, KeyStore iKeyStore) {
        byte[] res = null;
        try {
            // getEntry returns null for an unknown name. The NullPointerException that follows is
            // caught, and the method returns null.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) iKeyStore.getEntry(keyName, null);
            PrivateKey privateKey = keyEntry.getPrivateKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // input must be Base64 text such as encrypt produces.
            cipher.update(Base64.decode(input, Base64.DEFAULT));
            res = cipher.doFinal();
        }
        catch (Exception e) {
            KLog.e(tag, e);
        }
        return res;
    }

    public static String encrypt(String input, String keyName, KeyStore iKeyStore) {
        String res = null;
        try {
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) iKeyStore.getEntry(keyName, null);
            RSAPublicKey publicKey = (RSAPublicKey) keyEntry.getCertificate().getPublicKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // OAEP with SHA-256 caps the plaintext at the modulus size in bytes minus 66, which is
            // 190 bytes for a 2048-bit key. Longer input throws, is caught, and gives null.
            res = Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.DEFAULT);
        }
        catch (Exception e) {
            KLog.e(tag, e);
        }
        return res;
    }

    public static String encrypt(String input, PublicKey key) {
        String res = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            res = Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static PublicKey getKey(String key){
        PublicKey publicKey = null;
        try{
            // Expects the Base64 of a DER X.509 SubjectPublicKeyInfo holding an RSA key. On
            // failure it prints the stack trace and returns null.
            byte[] byteKey = Base64.decode(key.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(X509publicKey);

        }catch(Exception e){
            e.printStackTrace();
        }
        return publicKey;
    }
}
