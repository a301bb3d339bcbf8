/*
 * Computes the SHA-1 of a string's bytes as a 40-digit lowercase hex string.
 */
package jp.obdelor.webqroom.sdk;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {
  public static String hashSha1(final String str) {
    String compute = "";
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-1");
      md.reset();
      md.update(str.getBytes());
      final byte[] digest = md.digest();

      // Signum 1 reads the digest as unsigned, and %040x restores the leading zeros that
      // BigInteger drops, so a digest starting with byte 0x0a still begins "0a".
      final BigInteger bigInt = new BigInteger(1, digest);
      compute = String.format("%040x", bigInt);
    } catch (final NoSuchAlgorithmException e) {
      throw new RuntimeException("Can't happen!", e);
    }

    return compute;
  }

  private static String toHex(final byte[] digest) {
    final StringBuilder buf = new StringBuilder();
    for (final byte b : digest) {
      // Masking with 0xf discards sign extension, so byte 0xAB yields "a" then "b".
      buf.append(Integer.toHexString((b >> 4) & 0xf));
      buf.append(Integer.toHexString(b & 0xf));
    }
    return buf.toString();
  }
}
