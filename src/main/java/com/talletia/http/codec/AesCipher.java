/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using a key and IV built
 * from the two static strings, and carries the ciphertext as single-line Base64. encryptToBase64
 * and decryptFromBase64 are the string-facing pair, and each delegates to encrypt or decrypt.
 * Those two rebuild the key spec, IV spec and Cipher on every call, so no cipher state is shared
 * between calls. Decryption returns raw bytes, so callers decode the plaintext themselves.
 */
package com.talletia.http.codec;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	/**
	 * The UTF-8 bytes of this string become the AES key, so its encoded length must be 16, 24 or
	 * 32 bytes or cipher.init throws InvalidKeyException.
	 */
	private static String KEY = "KEY_PLACEHOLDER0";
	/**
	 * The UTF-8 bytes of this string become the CBC IV, which must be exactly 16 bytes (the AES
	 * block size) or cipher.init throws InvalidAlgorithmParameterException.
	 */
	private static String IV = "IV_PLACEHOLDER00";

	public static byte[] encrypt(String content) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		byte[] data = content.getBytes("UTF-8");
		byte[] raw = KEY.getBytes("UTF-8");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		byte[] ivArray = IV.getBytes("UTF-8");
		IvParameterSpec iv = new IvParameterSpec(ivArray);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		// PKCS5 padding always adds 1 to 16 bytes, so the output is the next multiple of 16 above
		// the input length: a 5-byte string gives 16 bytes and a 16-byte string gives 32.
		byte[] encrypted = cipher.doFinal(data);
		
		return encrypted;
	}

	public static byte[] decrypt(byte[] encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		byte[] raw = KEY.getBytes("UTF-8");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		byte[] ivArray = IV.getBytes("UTF-8");
		IvParameterSpec iv = new IvParameterSpec(ivArray);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		// Throws IllegalBlockSizeException when the input length is not a multiple of 16, and
		// typically BadPaddingException when the final block's padding does not check out.
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	public static String encryptToBase64(String content) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		byte[] encrypted = encrypt(content);
		// NO_WRAP keeps the Base64 text on one line, matching the flag decryptFromBase64 decodes
		// with.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static byte[] decryptFromBase64(String content) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		// Null or empty input returns null rather than throwing, so callers must handle a null
		// result.
		if(TextUtils.isEmpty(content)){
			return null;
		}
		byte[] encrypted = Base64.decode(content, Base64.NO_WRAP);
		return decrypt(encrypted);
	}

}
