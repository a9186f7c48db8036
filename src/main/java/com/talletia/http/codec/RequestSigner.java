/*
 * Builds a request signature. Parameters are concatenated as key-value pairs in sorted key order
 * between two copies of a salt, hashed with MD5 and rendered as uppercase hex. md5 and toHex are
 * the two steps sign chains, and both are public for separate use.
 */
package com.talletia.http.codec;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public class RequestSigner {

	private static final String SIGN_SALT = "SALT_PLACEHOLDER";

	public static String sign(Map<String, String> parameters) throws UnsupportedEncodingException{
		String[] keys = parameters.keySet().toArray(new String[] {});
		// Sorting makes the signature independent of the map's iteration order; String sorting is
		// by UTF-16 code unit, so uppercase keys come before lowercase ones.
		Arrays.sort(keys);
		StringBuilder sb = new StringBuilder();
		sb.append(SIGN_SALT);
		for(String key : keys){
			String value = parameters.get(key);
			// Pairs with an empty key or value are left out entirely, so a parameter set to an
			// empty string signs the same as one that is absent.
			if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
				sb.append(key).append(value);
			}
		}
		sb.append(SIGN_SALT);
		String signString = sb.toString();
		return toHex(md5(signString));
	}

	public static byte[] md5(String content) throws UnsupportedEncodingException{
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returns null when no MD5 provider is found; toHex then turns that into an empty string.
		return messageDigest != null ? messageDigest.digest(content.getBytes("utf-8")) : null;
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null) return "";
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<bytes.length; i++) {
			// Masking with 0xff turns a negative byte such as -1 into 255, giving ff instead of
			// the sign-extended ffffffff.
			String tmp = Integer.toHexString(bytes[i] & 0xff);
			// Pads single-digit values, so 10 becomes 0A; every byte yields exactly two characters
			// and a 16-byte MD5 digest gives 32.
			if(tmp.length() == 1) {
				sb.append("0");
			}
			sb.append(tmp.toUpperCase());
		}
		return sb.toString();
	}
}
