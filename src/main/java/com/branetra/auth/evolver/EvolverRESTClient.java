/*
 * Builds one Retrofit client for the Evolver REST API and signs each request in an OkHttp
 * interceptor before it is sent. The context accessor creates the instance on first use and
 * returns its service interface. The no-argument accessor returns the instance itself and throws
 * until the context accessor has run.
 */
package com.branetra.auth.evolver;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.branetra.news.R;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class EvolverRESTClient {
  private final Retrofit retrofit;
  private final EvolverRESTInterface _interface;

  private static EvolverRESTClient ourInstance;

  public static EvolverRESTInterface getInstance(Context context) {
    if (ourInstance == null) {
      ourInstance = new EvolverRESTClient(context.getApplicationContext());
    }
    return ourInstance._interface;
  }

  public static EvolverRESTClient getInstance() {
    if (ourInstance == null) {
      throw new IllegalStateException("EvolverRESTClient not initialized!");
    }
    return ourInstance;
  }

  private EvolverRESTClient(Context context) {
    String endpoint = context.getString(R.string.evolver_endpoint);
    // The HMAC key is the four string resources joined in this order.
    String secretKey = context.getString(R.string.evolver_secret_key_1)
      + context.getString(R.string.evolver_secret_key_2)
      + context.getString(R.string.evolver_secret_key_3)
      + context.getString(R.string.evolver_secret_key_4);

    // Interceptors run in the order added, so the logging interceptor sees the already signed
    // request.
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .addInterceptor(new EvolverRESTClient.EvolverInterceptor(secretKey))
        .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
      .build();

    retrofit = new Retrofit.Builder()
      .baseUrl(endpoint)
      .client(okHttpClient)
      .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().disableHtmlEscaping().create()))
      .build();

    _interface = retrofit.create(EvolverRESTInterface.class);
  }

  /**
   * Turns an error body into EvolverResponse.Error with the same Gson setup used for successful
   * responses.
   */
  public Converter<ResponseBody, EvolverResponse.Error> errorConverter() {
    return retrofit.responseBodyConverter(EvolverResponse.Error.class, new Annotation[0]);
  }

  private class EvolverInterceptor implements Interceptor {
    private final String secretKey;

    private EvolverInterceptor(String secretKey) {
      this.secretKey = secretKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request request = chain.request();

      Buffer buffer = new Buffer();
      request.body().writeTo(buffer);

      HttpUrl url = request.url();

      // Uses the encoded path only, so a query string is not signed.
      String requestLine = request.method() + " " + url.encodedPath() + " HTTP/1.1";

      byte[] bodyBytes = buffer.readByteArray();
      // Base64 of the lowercase hex MD5 text, not of the raw digest: 32 hex characters become 44
      // base64 characters.
      String md5 = CryptoHelper.encode64(CryptoHelper.md5(bodyBytes));

      // Example: "POST /login HTTP/1.1", "host: <host>", "content-md5: <44 chars>",
      // "content-length: 57", joined by newlines; the host carries no port.
      String signableString = requestLine +
        "\n" + "host: " + url.host() +
        "\n" + "content-md5: " + md5 +
        "\n" + "content-length: " + bodyBytes.length;

      // 64 hex characters from the 32-byte SHA-256 MAC.
      String auth = CryptoHelper.hmacSHA256(secretKey, signableString);

      Request.Builder requestBuilder = request.newBuilder();
      requestBuilder.addHeader("request-line", requestLine);
      requestBuilder.addHeader("content-md5", md5);
      requestBuilder.addHeader("shu-auth", auth);

      return chain.proceed(requestBuilder.build());
    }
  }
}
