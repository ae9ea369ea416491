package com.branetra.news.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes JSON Web Tokens (RFC 7519) signed with HMAC-SHA256 (HS256).
 */
public class JWTHelper {

    private final String mIssuer;
    private final String mSecret;

    public JWTHelper(String issuer, String secret) {
        mIssuer = issuer;
        mSecret = secret;
    }

    /**
     * @param claims       the token's own claims
     * @param ttlMillis    how long the token is valid from now, in milliseconds
     * @return header.payload.signature, each part base64url without padding; the payload holds the
     * claims plus iss, iat and exp (seconds since the epoch)
     */
    public String sign(Map<String, ?> claims, long ttlMillis) {
        try {
            long now = System.currentTimeMillis();

            JSONObject header = new JSONObject();
            header.put("alg", "HS256");
            header.put("typ", "JWT");

            JSONObject payload = new JSONObject();
            for (Map.Entry<String, ?> claim : claims.entrySet()) {
                payload.put(claim.getKey(), claim.getValue());
            }
            // These are set after the claims, so iss, iat and exp replace claims of the same name.
            payload.put("iss", mIssuer);
            // iat and exp are whole seconds, cut down. For example, now 10500 ms with ttlMillis
            // 60000 gives iat 10 and exp 70.
            payload.put("iat", now / 1000);
            payload.put("exp", (now + ttlMillis) / 1000);

            // The signature covers this exact string, so the token must carry these same
            // encodings.
            String signingInput = encode(header.toString().getBytes("UTF-8")) + "."
                    + encode(payload.toString().getBytes("UTF-8"));

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret.getBytes("UTF-8"), "HmacSHA256"));
            String signature = encode(mac.doFinal(signingInput.getBytes("UTF-8")));

            return signingInput + "." + signature;
        } catch (JSONException | UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            // A JSONException comes, e.g., from a NaN or infinite claim value. The other
            // exceptions mean a missing algorithm or encoding.
            throw new IllegalStateException("Could not sign JWT", e);
        }
    }

    private static String encode(byte[] bytes) {
        // JWT parts are base64url without '=' padding. NO_WRAP keeps line breaks out of the token.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
