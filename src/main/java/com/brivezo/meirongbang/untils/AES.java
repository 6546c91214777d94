/*
 * Turns a text and a key string into single-line Base64 ciphertext. Hashing the key first means a
 * key of any length yields exactly 16 key bytes. Crypto and encoding failures come out as
 * IllegalStateException rather than checked exceptions.
 */
package com.brivezo.meirongbang.untils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网页 token 加密：密钥为 key 的 MD5（AES-128），AES/ECB/PKCS5Padding，UTF-8 明文，Base64 无换行。
 */
public class AES {

	public static String encryptAES(String text, String key) {
		try {
			byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
			// PKCS5 padding always adds 1 to 16 bytes, so 20 UTF-8 bytes become 32 and exactly 16
			// also become 32; Base64 then turns 32 bytes into 44 characters.
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Both catches wrap into an unchecked exception, so callers have no checked exceptions
			// to handle.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
