/*
 * Static digest helpers used for request signing: plain SHA-1 as hex or Base64, HMAC-SHA1 as
 * Base64, and a compact HS256 JSON Web Token. OAuthSigner uses sha1Base64 for the body hash and
 * hmacSha1Base64 for the signature. Strings are turned into bytes with the platform default
 * charset. Failures are printed and return null, an empty string or an empty array instead of
 * throwing.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Hashing, HMAC and JWT helpers.
 */
public final class HashUtil {

    public static String sha1Hex(String data) {
	try {
	    MessageDigest sha = MessageDigest.getInstance("SHA-1");
	    sha.reset();
	    sha.update(data.getBytes());
	    byte[] bytes = sha.digest();
	    // A BigInteger with signum 1 treats the digest as unsigned, and %040x pads with leading
	    // zeros, so a digest that starts with a zero byte still gives 40 hex digits.
	    String hash = String.format("%040x", new BigInteger(1, bytes));
	    Logger.verbose("Crypt", "sha-1 format  :" + hash);
	    Logger.verbose("Crypt", "sha-1 conv hex:" + toHex(bytes));
	    return hash;
	} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
	}
	return null;
    }

    
    public static String sha1Base64(String data) {
    	try {
    	    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    	    sha.reset();
    	    sha.update(data.getBytes());
    	    // NO_WRAP keeps the 28-character Base64 form of the 20-byte digest on one line.
    	    byte[] bytes = Base64.encode(sha.digest(), Base64.NO_WRAP);
    	    return new String(bytes).trim();
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	return null;
        }

    public static String hmacSha1Base64(String key, String data) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // Any failure, such as a null key, makes this return an empty string, so the caller
            // gets an empty signature instead of an exception.
            byte[] bytes = Base64.encode(mac.doFinal(data.getBytes()), Base64.NO_WRAP);
            return new String(bytes).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
	private static byte[] hmacSha256(String arg_mac, String value) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(arg_mac.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keySpec);
            return mac.doFinal(value.getBytes());
        }
        catch (Exception e) {
           e.printStackTrace();
        }
        return new byte[0];
	}

    public static String createJwt(JSONObject payload, String key, String alg) {
    	if (key == null) {
			throw new IllegalArgumentException("secrect must be specified");
		}
    	// Only HS256 is accepted; any other algorithm name, including null, is rejected before any
    	// work is done.
    	if (!"HS256".equals(alg)) {
    		throw new IllegalArgumentException("Unknown algorithm");
    	}
    	
    	JSONObject header = new JSONObject();
    	try {
			header.put("alg", alg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	String headerStr = header.toString(); 
    	String payloadStr = payload.toString();
    	
    	// URL-safe, unpadded, unwrapped Base64 produces the header.payload form. The HMAC is
    	// computed over that dotted string and appended as the third part.
    	String alg_payload = Base64.encodeToString(headerStr.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    	String encoded = Base64.encodeToString(payloadStr.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    	
    	StringBuilder sb = new StringBuilder(alg_payload);
		sb.append(".").append(encoded);
		String secret = Base64.encodeToString(hmacSha256(key, sb.toString()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		sb.append(".").append(secret);

		return sb.toString();
    }
    
    private static String toHex(byte[] bytes) {
	StringBuffer hexString = new StringBuffer();
	for (int i = 0, size = bytes.length; i < size; i++) {
	    // The shift and then the mask give the high nibble, and the second mask gives the low
	    // nibble, so each byte yields exactly two hex digits: 0x0A gives "0a" and a negative byte
	    // such as 0xF0 gives "f0".
	    hexString.append(Integer.toHexString(0xF & bytes[i] >> 4));
	    hexString.append(Integer.toHexString(0xF & bytes[i]));
	}
	return hexString.toString();
    }

}
