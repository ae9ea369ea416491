/*
 * Builds, once per process, a Retrofit client for the Plista recommendation service and hands it
 * out as a Plista. The constructor reads the base URL, domain id, client id and requested counts,
 * then wraps the generated PlistaInternal calls in an anonymous Plista whose two methods run the
 * request synchronously on the caller's thread. PlistaInterceptor adds a JSON Accept header to
 * every request and, for the older endpoint, a Basic authentication header. The new_plista flag
 * sets the interceptor's behaviour here, while callers choose which Plista method to call.
 */
package com.branetra.news.modules.article.plista;

import android.content.Context;
import android.util.Base64;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PlistaRecommendation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class PlistaRestClient {

    private static PlistaRestClient INSTANCE;
    private static Plista PLISTA;

    /**
     * Creates the client on first use and returns the shared Plista; the Context given first
     * supplies all resources and settings, and later Contexts are ignored.
     */
    public static Plista getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PlistaRestClient.class) {
                INSTANCE = new PlistaRestClient(context);
            }
        }
        return PLISTA;
    }

    private PlistaRestClient(Context context) {
        boolean isNewPlista = context.getResources().getBoolean(R.bool.new_plista);
        String plistaBaseUrl = context.getResources().getString(R.string.plista_url);
        // The OkHttp client chains a logging interceptor at Level NONE, which passes requests
        // through without logging, and then PlistaInterceptor for headers.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(plistaBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(
                                HttpLoggingInterceptor.Level.NONE))
                        .addInterceptor(new PlistaInterceptor(context, isNewPlista))
                        .build())
                .build();
        final PlistaInternal plistaInternal = retrofit.create(PlistaInternal.class);

        // These values are read once and captured by the anonymous Plista, so later changes reach
        // requests only in a new process.
        final String uniqueIdentifier = GlobalSettings.getInstance(context).getPlistaId();
        final String domainId = context.getString(R.string.plistaDomainId);
        final String countOfRecommendations = context.getString(R.string.plistaArticleCount);
        final String countOfAdvertisements = context.getString(R.string.plistaAdCount);

        PLISTA = new Plista() {
            @Override
            public List<PlistaRecommendation> listRecommendations(String articleNodeId) {
                try {
                    Call<List<PlistaRecommendation>> plistaCall =
                            plistaInternal.listRecommendations(
                                    domainId, uniqueIdentifier,
                                    countOfRecommendations, countOfAdvertisements,
                                    articleNodeId);
                    // execute blocks until the response arrives; body() is null for a non-2xx
                    // status, which callers receive as a null list.
                    retrofit2.Response<List<PlistaRecommendation>> response = plistaCall.execute();
                    return response.body();
                } catch (IOException e) {
                    // ignore, return empty list
                    return Collections.emptyList();
                }
            }

            @Override
            public List<PlistaRecommendation> listRecommendationsNewPlista(String articleNodeId) {
                try {
                    Call<List<PlistaRecommendation>> plistaCall =
                            plistaInternal.listRecommendationsNewPlista(
                                    uniqueIdentifier,
                                    countOfRecommendations, countOfAdvertisements,
                                    articleNodeId);
                    retrofit2.Response<List<PlistaRecommendation>> response = plistaCall.execute();
                    return response.body();
                } catch (IOException e) {
                    // ignore, return empty list
                    return Collections.emptyList();
                }
            }
        };
    }

    private static class PlistaInterceptor implements Interceptor {
        private final String encoded;
        private final boolean isNewPlista;

        /**
         * The domain id and API key are joined with a colon and Base64 encoded without line wraps,
         * since a newline would break the header value.
         */
        public PlistaInterceptor(Context context, boolean isNewPlista) {
            String keyPair = context.getString(R.string.plistaDomainId) +
                    ":" + context.getString(R.string.plistaApiKey);
            encoded = new String(Base64.encode(keyPair.getBytes(), Base64.NO_WRAP));
            this.isNewPlista = isNewPlista;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();

            // header replaces any existing value of the same name rather than adding a second one.
            builder.header("Accept", "application/json");
            if (!isNewPlista)
                builder.header("Authorization", "Basic " + encoded);
            request = builder.build();
            return chain.proceed(request);
        }
    }

    private interface PlistaInternal {
        /**
         * Older endpoint: the domain id is a path segment, and requests carry Basic
         * authentication.
         */
        @GET("recommendation/{domainId}/app/")
        Call<List<PlistaRecommendation>> listRecommendations(
                @Path("domainId") String domainId,
                @Query("clientid") String clientId,
                @Query("count") String count,
                @Query("adcount") String adcount,
                @Query("objectid") String objectId);

        /**
         * Newer endpoint: no domain id and no Authorization header; the query values are the same
         * as for the older one.
         */
        @GET("recommendation/")
        Call<List<PlistaRecommendation>> listRecommendationsNewPlista(
                @Query("clientid") String clientId,
                @Query("count") String count,
                @Query("adcount") String adcount,
                @Query("objectid") String objectId);
    }

    /**
     * Provides access to interaction with Plista API
     */
    public interface Plista {
        /**
         * @return list of plista recommendations for given article
         */
        List<PlistaRecommendation> listRecommendations(String articleNodeId);

        /**
         * Same contract as listRecommendations against the newer endpoint: an empty list on
         * IOException and null on an unsuccessful response.
         */
        List<PlistaRecommendation> listRecommendationsNewPlista(String articleNodeId);
    }
}
