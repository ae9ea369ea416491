/*
 * Supplies Picasso with an OkHttp-backed downloader that routes every image response body through
 * Cache. Each body is written to a file and then served back from that file, so the same image is
 * also reachable by URL through Cache. The public constructor builds its own OkHttpClient with an
 * HTTP disk cache in the Cache directory, sized from the free space on that filesystem.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.StatFs;

import com.branetra.news.utils.log.Log;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Okio;

class CustomDownloader implements Downloader {
    private static final String TAG = "CustomDownloader";
    private static final int MIN_DISK_CACHE_SIZE = 5242880;
    private static final int MAX_DISK_CACHE_SIZE = 52428800;
    Context mContext;
    /**
     * Set to false by the constructor that builds its own client, so shutdown closes the HTTP
     * cache only in that case.
     */
    private boolean sharedClient = true;
    private final Call.Factory client;
    private final okhttp3.Cache cache;

    CustomDownloader(Context context) {
        this(Cache.getInstance(context).mCacheDirectory);
        this.mContext = context.getApplicationContext();
    }

    private CustomDownloader(OkHttpClient okHttpClient) {
        this.client = okHttpClient;
        this.cache = okHttpClient.cache();
    }

    private CustomDownloader(File cacheDir) {
        this(cacheDir, calculateDiskCacheSize(cacheDir));
    }

    /**
     * Takes 1/50 of the filesystem's total size, clamped to between 5 MiB and 50 MiB. For example,
     * a 16 GiB filesystem gives about 343 MB, which is clamped to 52428800 bytes. If StatFs
     * rejects the path, the 5 MiB minimum is used.
     */
    private static long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long blockCount = statFs.getBlockCountLong();
            long blockSize = statFs.getBlockSizeLong();
            size = blockCount * blockSize / 50L;
        } catch (IllegalArgumentException e) {
        }

        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    private CustomDownloader(File cacheDir, long maxSize) {
        this((new OkHttpClient.Builder())
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                .cache(new okhttp3.Cache(cacheDir, maxSize)).build());
        this.sharedClient = false;
    }

    /**
     * The body is fully written to the cache file before the file is reopened as the new body. The
     * original content type and length are kept. A response without a body is returned unchanged.
     * mContext is set only by the public constructor, which this method depends on.
     */
    public Response load(Request request) throws IOException {
        okhttp3.Response response = this.client.newCall(request).execute();
        okhttp3.ResponseBody body = response.body();
        if(body != null) {
            HttpUrl url = request.url();
            String filePath = Cache.getInstance(mContext).writeToCache(url.toString(), body.source());
            Log.w(TAG, "image " + url + " cached: " + filePath);
            File fileToRead = Cache.getInstance(mContext).getFileFromCache(url.toString());
            return response.newBuilder().body(ResponseBody.create(body.contentType(), body.contentLength(), Okio.buffer(Okio.source(fileToRead)))).build();
        } else {
            return response;
        }
    }

    public void shutdown() {
        if(!this.sharedClient && this.cache != null) {
            try {
                this.cache.close();
            } catch (IOException e) {
            }
        }

    }
}
