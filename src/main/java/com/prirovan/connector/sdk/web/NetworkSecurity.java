/*
 * Signs an HTTP request with an HMAC-SHA256 Signature authorization header built from the request
 * line, host, date and, for a non-empty POST, PUT or PATCH body, its MD5 digest. generateHeader
 * reads the URI and entity of the already built request, so the body must be attached first; the
 * enabled flag is only read by callers deciding whether to sign.
 */
package com.prirovan.connector.sdk.web;

import android.util.Base64;

import com.prirovan.connector.sdk.util.Debug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class NetworkSecurity
{
  public static final String ALGORITHM_HMAC_SHA256 = "HmacSHA256";

  public static final String KEY = "API Key";
  public static final String SECRET = "Secret";

  private boolean enabled;

  /**
   * Keys the MAC with the UTF-8 bytes of the secret, signs the UTF-8 bytes of the string and
   * returns the Base64 result without line breaks; any of the caught exceptions yields null.
   */
  private static String hmacSha256Base64(String secret, String canonical_signable_string)
  {
    Mac sha256_HMAC = null;
    try
    {
      sha256_HMAC = Mac.getInstance(ALGORITHM_HMAC_SHA256);
      SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes("UTF-8"), ALGORITHM_HMAC_SHA256);
      sha256_HMAC.init(secret_key);
      byte[] bytes = sha256_HMAC.doFinal(canonical_signable_string.getBytes("UTF-8"));
      // encode in base64
      return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    catch (InvalidKeyException e)
    {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the Base64 MD5 digest of the body's bytes in the platform default charset.
   */
  private static String md5Base64(String body)
  {
    MessageDigest messageDigest = null;
    try
    {
      messageDigest = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      Debug.error("Algorithm not available.", e);
    }

    messageDigest.update(body.getBytes());
    final byte[] bytes = messageDigest.digest();
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  public void generateHeader(HttpRequestBase httpRequestBase, String key, String secret)
  {
    final String method = httpRequestBase.getMethod();
    // Raw scheme-specific part such as "//host:port/path?q", still percent-encoded as sent; removing
    // "//host:port" leaves "/path?q" for the request line.
    final String url = httpRequestBase.getURI().getRawSchemeSpecificPart();
    final String host = "//" + httpRequestBase.getURI().getRawAuthority();
    // Example: raw part //host:8443/user/7/login?x=1 minus //host:8443 gives /user/7/login?x=1, so
    // the request line becomes PUT /user/7/login?x=1 HTTP/1.1.
    final String path = url.replace(host, "");
    String content = "";

    final String request_line = method + " " + path + " HTTP/1.1";
    // Uses the host alone without port, unlike the authority removed from the path.
    final String host_header = "host: " + httpRequestBase.getURI().getHost();

    // US locale and GMT keep day and month names and the hour independent of device settings; the
    // same string is signed and sent as the Date header.
    final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    final String date = sdf.format(new Date()) + " GMT";

    String next_header_string = "";

    if (httpRequestBase instanceof HttpPost || httpRequestBase instanceof HttpPut || httpRequestBase instanceof HttpPatch)
    {
      final HttpEntity entity = ((HttpEntityEnclosingRequestBase) httpRequestBase).getEntity();

      // A body of unknown length reports a negative length and, like an empty one, is left out of
      // the signature and headers.
      if (entity != null && entity.getContentLength() > 0)
      {
        try
        {
          content = EntityUtils.toString(entity);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        httpRequestBase.setHeader("content-md5", md5Base64(content));
        // Prefixed with a newline so it follows the date line in the signed string.
        content = "\ncontent-md5: " + md5Base64(content);
        next_header_string = " " + "content-md5";
      }
    }
    final String date_header = "date: " + date;
    // The line order request-line, host, date, content-md5 matches the headers list named in the
    // authorization string.
    final String canonical_signable_string = request_line + "\n" + host_header + "\n" + date_header + content;
    final String signature = hmacSha256Base64(secret, canonical_signable_string);
    final String auth_string = String.format(Locale.US, "Signature %s=%s, %s=%s,headers=request-line host date" + next_header_string + ",signature=%s", "keyId", key, "algorithm", "hmac-sha256", signature);

    httpRequestBase.setHeader("Host", httpRequestBase.getURI().getHost());
    httpRequestBase.setHeader("Date", date);
    httpRequestBase.setHeader("Content-Type", "application/json");
    // addHeader appends, so an earlier Authorization header is kept beside this one, while the
    // setHeader calls above replace existing values.
    httpRequestBase.addHeader("Authorization", auth_string);

    Debug.debug("Security: authString: " + auth_string);
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
}
