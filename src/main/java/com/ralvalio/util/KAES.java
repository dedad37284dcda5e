/*
 * Symmetric helpers using AES in CBC mode with PKCS5 padding, a 16-byte key and the same fixed IV
 * in both directions, so output from encrypt decrypts back under the same key. Both methods return
 * null instead of throwing when the key length is wrong or the cipher fails.
 */
package com.ralvalio.util;

import android.util.Log;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KAES {
	private static final String tag = KAES.class.getSimpleName(); 

	public static byte[] encrypt(byte[] raw, byte[] key) {
		byte[] encrypted = null;

		// Unlike decrypt, this reads key.length without a null check, so key must be non-null. The
		// ciphertext grows to the next multiple of 16 bytes: 20 input bytes give 32, and 32 give
		// 48.
		if (key.length != 16) {
			Log.d(tag, "encrypt - Key length is incorrect: " + key.length);
		} else {
			try {
				Key skeySpec = new SecretKeySpec(key, "AES");
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

				String initVector = "                "; // use 16 blanks
				IvParameterSpec ivSpec = new IvParameterSpec(initVector.getBytes("UTF-8"));

				cipher.init(Cipher.ENCRYPT_MODE, skeySpec,ivSpec);

				encrypted = cipher.doFinal(raw);
			} catch (Exception e) {
				KLog.i(tag, e); 
			}
		}
		return encrypted;
	}

	public static byte[] decrypt(byte[] encrypted, byte[] key) {
		byte[] decrypted = null;

		if (key == null) {
			Log.d(tag, "decrypt - Key is null");
		} else if (key.length != 16) {
			Log.d(tag, "decrypt - Key length is incorrect: " + key.length);
		} else {
			try {
				Key skeySpec = new SecretKeySpec(key, "AES");
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

				String initVector = "                "; // use 16 blanks
				IvParameterSpec ivSpec = new IvParameterSpec(initVector.getBytes("UTF-8"));

				cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

				decrypted = cipher.doFinal(encrypted);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(tag, e.toString()); 
			}
		}

		return decrypted;
	}
}
