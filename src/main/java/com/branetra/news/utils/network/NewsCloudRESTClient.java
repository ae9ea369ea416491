/*
 * Builds the single Retrofit client for the news cloud storage and declares its endpoints. An
 * interceptor adds an Accept header to every request. For successful GET responses to article JSON
 * files whose body does not start with '{', it Base64-decodes and AES-decrypts the body before
 * Gson parses it. The key is rebuilt from a constant string when the interceptor is constructed,
 * and each article's IV is the MD5 of the id taken from its URL.
 */
package com.branetra.news.utils.network;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import com.branetra.news.model.Article;
import com.branetra.news.model.DynamicPushCategory;
import com.branetra.news.model.GalleryContainer;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.places.models.Region;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Path;

public class NewsCloudRESTClient {

    /**
     * Read once when the class loads, so later changes in CommonUriUtils do not reach the client.
     */
    public static final String BASE_URL = CommonUriUtils.getS3ServerURI();
    private static News INSTANCE;

    public static News getInstance() {
        if (INSTANCE == null) {
            synchronized (NewsCloudRESTClient.class) {
                if (INSTANCE == null) {
                    // NewsAppInterceptor is added first, so it wraps the logging interceptor and
                    // gets the response after it. At level NONE, the logging interceptor logs
                    // nothing.
                    INSTANCE = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(new OkHttpClient.Builder()
                                    .addInterceptor(new NewsAppInterceptor())
                                    .addInterceptor(new HttpLoggingInterceptor()
                                            .setLevel(HttpLoggingInterceptor.Level.NONE))
                                    .build())
                            .build()
                            .create(News.class);
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Paths are relative to BASE_URL. The ifModifiedSince overloads send conditional requests, and
     * a 304 reply is not successful, so the interceptor passes it through and Retrofit yields a
     * null body.
     */
    public interface News {


        @GET("flip/availableFlipRessorts.json")
        Call<List<Ressort>> getAvailableCategories();

        @GET("flip/pushCategories.json")
        Call<List<DynamicPushCategory>> getPushCategories();

        @GET("flip/availableLocations.json")
        Call<List<Region>> getAvailableLocations();

        @HEAD("articles/article_{id}.json")
        Call<Void> checkArticle(@Path("id") String articleId);

        @GET("articles/{id}")
        Call<Article> getArticle(@Path("id") String articleId);

        @GET("articles/{id}")
        Call<Article> getArticle(@Path("id") String articleId, @Header("If-Modified-Since") String ifModifiedSince);

        @GET("ressorts/{path}")
        Call<Ressort> getRessort(@Path("path") String path);

        @GET("ressorts/{path}")
        Call<Ressort> getRessort(@Path("path") String path, @Header("If-Modified-Since") String ifModifiedSince);

        @GET("media-center/{path}")
        Call<MediaCenter> getMediaCenter(@Path("path") String path);

        @GET("media-center/{path}")
        Call<MediaCenter> getMediaCenter(@Path("path") String path, @Header("If-Modified-Since") String ifModifiedSince);

        @GET("galleries/{path}")
        Call<ResponseBody> getGallery(@Path("path") String path);

        @GET("galleries/{path}")
        Call<ResponseBody> getGallery(@Path("path") String path, @Header("If-Modified-Since") String ifModifiedSince);

        @GET("galleries/gallery_{nodeId}.json")
        Call<GalleryContainer> getGalleryAsync(@Path("nodeId") String nodeId);

        @GET("start/start.json")
        Call<ResponseBody> getStartDataList();

        @GET("start/start.json")
        Call<ResponseBody> getStartDataList(@Header("If-Modified-Since") String ifModifiedSince);

        @GET("flip/flipView.json")
        Call<ResponseBody> getStartDataFlip();

        @GET("flip/flipView.json")
        Call<ResponseBody> getStartDataFlip(@Header("If-Modified-Since") String ifModifiedSince);

    }

    private static class NewsAppInterceptor implements Interceptor {

        private static final String TAG = "NewsAppInterceptor";

        /**
         * Captures the text between "article_" and a final ".json", so
         * ".../articles/article_123.json" gives "123". The whole URL string is matched, so a query
         * after ".json" prevents a match.
         */
        private static final Pattern ARTICLE = Pattern.compile("^.*article_(.+?)\\.json$");

        // SECRET KEY for decryption
        private final byte[] key;

        public NewsAppInterceptor() {


            final String secretKey = "REPLACE_WITH_SECRET_KEY";

            final StringBuilder secretKeyBuilder = new StringBuilder();
            // The result is the 10 even-indexed characters of the first 20, followed by every
            // character from index 20 on.
            for (int i = 0; i < secretKey.length(); i++) {
                final char currentChar = secretKey.charAt(i);
                if (i < 20) {
                    // only the even indices are valid - the odd are just noise.
                    if (i % 2 == 0) {
                        secretKeyBuilder.append(currentChar);
                    }
                } else {
                    // the 2nd part with the data needs to be complete.
                    secretKeyBuilder.append(currentChar);
                }
            }

            try {
                // The decoded bytes become the AES key, so they must be 16, 24 or 32 bytes long,
                // or init fails in decrypt and encrypted articles pass through undecrypted.
                // Invalid Base64 is rethrown as a RuntimeException, so getInstance fails.
                key = Base64.decode(secretKeyBuilder.toString(), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("KEY FUCKUP", e);
            }
        }

        @Override
        public Response intercept(final Chain chain) throws IOException {

            final Request originalReq = chain.request();

            final Request.Builder originalReqBuilder = originalReq.newBuilder();
            originalReqBuilder.addHeader("Accept", "application/json");

            final Request acceptingFormatReq = originalReqBuilder.build();

            final Response originalResponse = chain.proceed(acceptingFormatReq);

            boolean next = true;

            // Once next is false it stays false. Each later check runs only while it is still
            // true, and any false result returns the original response unchanged.
            if (originalReq.method().equals("HEAD"))
                next = false;
            if (!originalResponse.isSuccessful())
                next = false;

            // === CHECKING IF ITS ARTICLE FOR DECRYPTION ===
            if (next) {
                Matcher m = ARTICLE.matcher(originalReq.url().toString());
                next = m.matches();
                if (next) {
                    final String fileId = m.group(1);

                    final String contentTypeValue = originalResponse.header("Content-Type");
                    next = !TextUtils.isEmpty(contentTypeValue);
                    if (next) {
                        final MediaType contentType = MediaType.parse(contentTypeValue);
                        // Only a JSON subtype qualifies: "application/json; charset=utf-8" gives
                        // "json", while "text/plain" skips decryption.
                        next = contentType.subtype().equalsIgnoreCase("json");

                        if (next) {
                            final BufferedSource source = originalResponse.body().source();
                            // require(1) buffers at least one byte so getByte(0) can peek without
                            // consuming, which leaves the body whole for either outcome. An empty
                            // body makes require throw.
                            source.require(1);
                            // A body starting with '{' is already plain JSON and passes through;
                            // anything else is treated as Base64 ciphertext.
                            next = source.buffer().getByte(0) != '{';

                            if (next) {
                                final Buffer decryptedSource = decrypt(source, fileId);
                                // null comes only from cipher set-up errors, which happen before
                                // any byte is read, so the original response still has its full
                                // body.
                                if (decryptedSource != null) {
                                    final Response.Builder builder = originalResponse.newBuilder();
                                    final ResponseBody body = ResponseBody.create(contentType, decryptedSource.size(), decryptedSource);
                                    builder.body(body);
                                    return builder.build();
                                }
                            }
                        }
                    }
                }
            }
            return originalResponse;
        }

        private Buffer decrypt(final BufferedSource source, final String uid) throws IOException {
            try {
                // == CREATING INITIALIZATION VECTOR ==
                MessageDigest md = MessageDigest.getInstance("MD5");
                // MD5 yields 16 bytes, the AES block size the CBC IV needs, and the same id always
                // yields the same IV.
                final byte[] iv = md.digest(uid.getBytes());

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec secret = new SecretKeySpec(key, "AES");
                cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));

                final Buffer buf = new Buffer();

                CipherOutputStream outStream = new CipherOutputStream(buf.outputStream(), cipher);
                Base64InputStream inStream = new Base64InputStream(source.inputStream(), Base64.DEFAULT);

                byte[] data = new byte[128];
                int i;
                while ((i = inStream.read(data)) != -1) {
                    outStream.write(data, 0, i);
                }
                // Closing the cipher stream processes the final block and strips the PKCS5
                // padding. buf is incomplete until then, so the close must come before returning.
                outStream.close();
                inStream.close();
                return buf;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                Log.e(TAG, "decrypt() error!", e);
                return null;
            }
        }

    }
}
