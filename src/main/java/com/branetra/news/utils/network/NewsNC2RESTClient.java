/*
 * Builds one shared Retrofit client for the news server and declares its endpoints in the News
 * interface. getInstance creates the client on its first call and reads the user-agent text from
 * the Resources passed then; later calls return the same object and do not use their argument.
 * Every request passes through an OkHttp interceptor that sets the Accept header to JSON and sets
 * the User-Agent header. Response bodies go to the Scalars converter first and then to Gson, so
 * String return types get the raw body text and Ressort is parsed from JSON.
 */
package com.branetra.news.utils.network;

import android.content.res.Resources;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.CommonUriUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public class NewsNC2RESTClient {

    /**
     * Read once, when the class initializes; every endpoint path below is resolved against it.
     */
    public static final String BASE_URL = CommonUriUtils.getNewscloudServerUri();

    /**
     * Cached Retrofit proxy; it stays null until the first getInstance call builds it.
     */
    private static News INSTANCE;

    /**
     * Static because the interceptor reads it on each request; it is assigned before INSTANCE, so
     * any request made through INSTANCE finds it set.
     */
    private static String mUserAgent;

    @SuppressWarnings("unused")
    private static final String TAG = "NewsRestNC2Client";

    /**
     * The outer null check skips the lock once the client exists. The inner check stops a thread
     * that waited on the lock from building a second client after another thread has already built
     * one.
     */
    public static News getInstance(Resources resources) {
        if (INSTANCE == null)
            synchronized (NewsNC2RESTClient.class) {
                if (INSTANCE == null) {
                    // The resource text is followed by a space and a fixed suffix, so a resource
                    // value of "NewsApp" gives "NewsApp v1.3.5".
                    mUserAgent = resources.getString(R.string.user_agent)
                            + " v1.3.5";

                    // Converter order matters: Retrofit asks the factories in the order they were
                    // added, so Scalars claims String and primitive types before Gson sees them.
                    INSTANCE = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            // String parts go as plain text; Gson would send them as JSON strings.
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addConverterFactory(
                                    GsonConverterFactory.create())
                            .client(new OkHttpClient.Builder()
                                    .addInterceptor(
                                            new HttpLoggingInterceptor()
                                                    .setLevel(HttpLoggingInterceptor.Level.NONE))

                                    .addInterceptor(new Interceptor() {
                                        /* Setzt Accept- und User-Agent-Header */

                                        @Override
                                        public Response intercept(Chain chain)
                                                throws IOException {
                                            Request request = chain.request();
                                            // header() replaces any value already set under that
                                            // name, so each request carries exactly one Accept
                                            // value and one User-Agent value.
                                            Request newRequest = request
                                                    .newBuilder()
                                                    .header("Accept",
                                                            "application/json")
                                                    .header("User-Agent",
                                                            mUserAgent).build();
                                            // Passes the rewritten request down the chain, and the
                                            // server's response comes back through this
                                            // interceptor unchanged.
                                            return chain.proceed(newRequest);
                                        }

                                    }).build()).build()
                            .create(News.class);
                }
            }
        return INSTANCE;
    }

    public interface News {

        /**
         * The search text is sent URL-encoded as the q query parameter, and the JSON reply is
         * parsed into a Ressort.
         */
        @GET("search/searchJSON")
        Call<Ressort> search(@Query("q") String searchQuery);

        @GET("flipapi/reloadSearchItem")
        Call<Ressort> reloadSearchItem(@Query("searchItem") String searchQuery);

        @POST("flipapi/getflipview")
        @FormUrlEncoded
        Call<ResponseBody> getStartData(@Field("ressortPath") List<String> ressortPath);


        /**
         * Same endpoint as the one-argument overload, with one searchItem pair added for each
         * element of search.
         */
        @POST("flipapi/getflipview")
        @FormUrlEncoded
        Call<ResponseBody> getStartData(@Field("ressortPath") List<String> ressortPath, @Field("searchItem") List<String> search);

        /**
         * Single-category form of the registration call below; both post to the same path.
         */
        @FormUrlEncoded
        @POST("pushNotification/addDeviceToPushCategories/")
        Call<String> addDeviceToPushChannel(@Field("categoryNames") String categoryName,
                                            @Field("deviceToken") String deviceToken,
                                            @Field("deviceType") String deviceType,
                                            @Field("androidId") String androidId);

        /**
         * Each name in the list becomes its own categoryNames field in the form body.
         */
        @FormUrlEncoded
        @POST("pushNotification/addDeviceToPushCategories/")
        Call<String> addDeviceToPushChannels(@Field("categoryNames") List<String> categoryNames,
                                            @Field("deviceToken") String deviceToken,
                                            @Field("deviceType") String deviceType,
                                            @Field("androidId") String androidId);

        /**
         * Unlike registration, this call sends no androidId field.
         */
        @FormUrlEncoded
        @POST("pushNotification/removeDeviceFromPushCategories/")
        Call<String> removeDeviceFromPushChannel(@Field("categoryNames") String categoryName,
                                                 @Field("deviceToken") String deviceToken,
                                                 @Field("deviceType") String deviceType);

        /**
         * The token goes in the query string. The reply is returned unparsed, so the caller reads
         * and closes it.
         */
        @GET("pushNotification/pushCategories")
        Call<ResponseBody> getPushChannelsRegisteredFor(@Query("token") String token);

        /**
         * Clears every category for the device in one call, identified by token, type and
         * androidId.
         */
        @FormUrlEncoded
        @POST("pushNotification/removeDeviceFromAllPushCategories")
        Call<String> unregisterAllPushCategories(@Field("deviceToken") String deviceToken,
                                                 @Field("deviceType") String deviceType,
                                                 @Field("androidId") String androidId);

        /**
         * The String parts go as plain text parts (see the converter in getInstance).
         */
        @Multipart
        @POST("mailAPI/send")
        Call<String> sendReporterMessage(@Part("body") String nachricht,
                                         @Part("telefon") String telefon,
                                         @Part("email") String email);

        @Multipart
        @POST("mailAPI/send")
        Call<String> sendReporterMessage(@Part("body") String nachricht,
                                   @Part("telefon") String telefon, @Part("email") String email,
                                   @Part MultipartBody.Part imagePart);

    }

}
