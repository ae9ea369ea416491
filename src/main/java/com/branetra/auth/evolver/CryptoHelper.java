package com.branetra.auth.evolver;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for the request signing in EvolverRESTClient and for the Base64 fields of the
 * login API.
 */
class CryptoHelper {

  private static final String TAG = "CryptoHelper";

  private static final String MD5 = "MD5";
  private static final String HMACSHA256 = "HmacSHA256";

  /**
   * Encodes a string into base64
   * 
   * @param data
   *          the string to encode
   * @return base64
   */
  public static String encode64(String data) {
    // NO_WRAP keeps the output on one line, so it fits in a header or a JSON field without a
    // trailing newline.
    return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
  }

  /**
   * Decodes a string from base64 to plain text
   * 
   * @param base64
   *          the base64 string to decode
   * @return plain text string
   */
  public static String decode64(String base64) {
    // DEFAULT decoding also accepts input that contains line breaks.
    return new String(Base64.decode(base64, Base64.DEFAULT));
  }

  public static String md5(byte[] data) {
    StringBuilder hexString = new StringBuilder();
    try {
      MessageDigest md = MessageDigest.getInstance(MD5);
      byte[] hash = md.digest(data);
      
      for (byte aHash : hash) {
        // Pads to two lowercase hex digits per byte: 0x0a gives "0a", not "a", so a 16-byte digest
        // always yields 32 characters.
        if ((0xff & aHash) < 0x10) {
          hexString.append("0").append(Integer.toHexString((0xFF & aHash)));
        }
        else {
          hexString.append(Integer.toHexString(0xFF & aHash));
        }
      }
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "md5 error", e);
      // Callers get null instead of an exception when the algorithm is unavailable.
      return null;
    }
    return hexString.toString();
  }

  public static String md5(String data) {
    return md5(data.getBytes());
  }

  /**
   * Calculates the HMAC with SHA-256 for a string
   * 
   * @param key
   *          the key used for computing the hash (eg the password)
   * @param data
   *          the data to compute the MAC form
   * @return a hex string with the calculated hmac with SHA-256
   */
  public static String hmacSHA256(String key, String data) {
    StringBuilder hexString = new StringBuilder();
    try {
      // Create key.
      SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMACSHA256);

      // Create MAC object.
      Mac mac = Mac.getInstance(HMACSHA256);
      mac.init(signingKey);

      byte[] rawHmac = mac.doFinal(data.getBytes());

      // Convert from bytes to hex string.
      for (byte bt : rawHmac) {
        // Same two-digit padding as in md5: the 32-byte HMAC becomes 64 hex characters.
        if ((0xff & bt) < 0x10) {
          hexString.append("0").append(Integer.toHexString((0xFF & bt)));
        }
        else {
          hexString.append(Integer.toHexString(0xFF & bt));
        }
      }
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "sha256MAC error", e);
      // Both failure cases return null rather than throwing.
      return null;
    } catch (InvalidKeyException e) {
      Log.e(TAG, "sha256MAC error", e);
      return null;
    }

    return hexString.toString();
  }
}
