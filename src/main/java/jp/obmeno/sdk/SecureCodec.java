package jp.obmeno.sdk;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the ids the SDK sends: {@link #encrypt} for the server, {@link #encode} for the local registry.
 * Stand-in key: the server's key is unknown, so {@link #encrypt} uses a key drawn from the mode.
 */
public final class SecureCodec {

	public enum Mode {
		/** the cross-app unique id (the advertising id) */
		XUNIQ;

		// the server's key is not known here: a key drawn from the mode stands in for it
		final SecretKeySpec key() throws GeneralSecurityException {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(name().getBytes());
			return new SecretKeySpec(digest, 0, 16, "AES");
		}
	}

	/** AES/CBC with a fresh IV; returns Base64 (URL-safe) of IV followed by the cipher text. */
	public static String encrypt(String plain, Mode mode) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mode.key(), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes());
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/** URL-safe Base64 of the UTF-8 bytes, one line. */
	public static String encode(String plain) {
		try {
			return Base64.encodeToString(plain.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}
}
