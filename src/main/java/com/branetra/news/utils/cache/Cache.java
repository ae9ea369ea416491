/*
 * Keeps downloaded content as files named by the MD5 of their URI and records each URI-to-path
 * mapping in CachePreferences, so later lookups go through those preferences rather than
 * rebuilding the path. A single shared instance is created lazily from the application context.
 * Data comes in through one of three writeToCache overloads: an Okio Source, a String, or a
 * synchronous OkHttp download. It is read back through getFileFromCache and readData, unless a
 * Finder has been set, which then resolves every lookup. The remaining helpers report file ages,
 * format timestamps and check external storage state.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Cache {
   private static final String TAG = "Cache";
   private static Cache INSTANCE = null;
   /**
    * Set by the constructor to an app-specific external cache folder or the internal cache dir. It
    * is overwritten with getExternalFilesDir(null) whenever a write runs while external storage is
    * mounted, so getCacheDir and CustomDownloader see whichever value was assigned last.
    */
   File mCacheDirectory;
   private Context mContext;
   private DateTimeFormatter mDateFormat;
   private final okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient();
   private Finder mFinder = null;


    /**
     * Prefers <external storage>/Android/data/<package>/cache when media is mounted. If mkdirs
     * fails, the field is reset to null, and the final check falls back to the internal cache
     * directory, so the field is non-null once construction ends.
     */
    private Cache(Context context) {
        mContext = context;
        mDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss z");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalStorage = Environment.getExternalStorageDirectory();
            File appDataDir = null;
            if(externalStorage != null){
                appDataDir = new File(externalStorage.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + mContext.getPackageName());
            }
            if (appDataDir != null) {
                mCacheDirectory = new File(appDataDir.getAbsolutePath() + File.separator + "cache");
                if (!mCacheDirectory.exists()) {
                    boolean dirMade = mCacheDirectory.mkdirs();
                    if(!dirMade){
                        mCacheDirectory = null;
                    }
                }
            }
        }
        if(mCacheDirectory == null) {
            mCacheDirectory = mContext.getCacheDir();
        }
    }

   /**
    * When set through setFinder, this lookup replaces the CachePreferences lookup in
    * getFileFromCache entirely, and the size check is skipped.
    */
   public interface Finder {
      File getFileByUri(String uri);
   }

   /**
    * Only the application context is stored, so the instance does not keep whatever context the
    * caller passed. Every later call returns the first instance and ignores its argument.
    */
   public static Cache getInstance(Context context) {
      if(INSTANCE == null) {
         synchronized(Cache.class) {
            INSTANCE = new Cache(context.getApplicationContext());
         }
      }
      return INSTANCE;
   }

   public File getCacheDir() {
      return this.mCacheDirectory;
   }


    /**
     * Streams the whole source into the file from preconfigureCache, and try-with-resources closes
     * both ends. On an IOException it returns null, and no mapping is recorded. Only after a
     * complete write is the URI mapped to the absolute path, so getFileFromCache can find the
     * file.
     */
    public String writeToCache(String uri, Source source) {
        File file2cache = preconfigureCache(MiscUtils.md5(uri) + ".cache");

        try(BufferedSource bufferedSource = Okio.buffer(source);
                BufferedSink bufferedSink = Okio.buffer(Okio.sink(file2cache))) {
            bufferedSink.writeAll(bufferedSource);

        } catch(IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }

        String filePath = file2cache.getAbsolutePath();
        CachePreferences.getInstance(mContext).markAsDownloaded(uri, filePath);
        return filePath;
    }

    /**
     * Same flow as the Source overload, writing the text as UTF-8, but a failed write returns an
     * empty string instead of null.
     */
    public String writeToCache(String uri, String data) {
        File file2cache = preconfigureCache(MiscUtils.md5(uri) + ".cache");
        try(BufferedSink sink = Okio.buffer(Okio.sink(file2cache))) {
            sink.writeUtf8(data);

        } catch(IOException e) {
            Log.w(TAG, "Error while writing" + uri + " to cache", e);
            return "";
        }

        String filePath = file2cache.getAbsolutePath();
        CachePreferences.getInstance(this.mContext).markAsDownloaded(uri, filePath);
        return filePath;
    }

    /**
     * Chooses the external files dir when storage is mounted, otherwise internal files dir. An
     * existing file of the same name is deleted first, so each write starts from an empty file. A
     * new name gets its parent directories created.
     */
    private File preconfigureCache(String fileName) {
        File file2cache;
        if(isExternalStorageWritable()) {
            mCacheDirectory = mContext.getExternalFilesDir(null);
            file2cache = new File(mCacheDirectory, fileName);
        } else {
            file2cache = new File(mContext.getFilesDir(), fileName);
        }

        if(file2cache.exists()) {
            file2cache.delete();
        } else {
            File parentFile = file2cache.getParentFile();
            if(parentFile != null){
                parentFile.mkdirs();
            }
        }

        return file2cache;
    }

   /**
    * OkHttp download.
    */
   public String writeToCache(String url) {

      File file2cache;
      String fileName = MiscUtils.md5(url) + ".cache";

       if(isExternalStorageWritable()) {
           mCacheDirectory = mContext.getExternalFilesDir(null);
           file2cache = new File(mCacheDirectory, fileName);
       } else {
           file2cache = new File(mContext.getFilesDir(), fileName);
       }

      // The request runs synchronously on the calling thread, so this overload must not be called
      // on Android's main thread. A non-2xx status or a missing body returns null without
      // recording a mapping.
      okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();

      try(okhttp3.Response response = okHttpClient.newCall(request).execute()){
         if (response.isSuccessful() && response.body() != null) {
            okio.BufferedSource source = response.body().source();
            try(okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(file2cache))){
               sink.writeAll(source);
            } catch (IOException e) {
               Log.e(TAG, e.toString());

               return null;
            }
         } else {
            return null;
         }

      } catch (IOException e) {
         Log.e(TAG, e.toString());

         return null;
      }

      String filePath = file2cache.getAbsolutePath();

      CachePreferences.getInstance(mContext).markAsDownloaded(url, filePath);

      return filePath;
    }

    /**
     * Without a Finder, the path comes from CachePreferences. A file of 10 bytes or fewer is
     * treated as absent. Because File.length() returns 0 for a missing file, a deleted file also
     * yields null here.
     */
    public File getFileFromCache(String uri) {
        if(mFinder != null) {
            return mFinder.getFileByUri(uri);
        } else{
            String localPath = CachePreferences.getInstance(mContext).getLocalPath(uri);
            if(TextUtils.isEmpty(localPath)){
                return null;
            } else{
                File possibleFile = new File(localPath);
                // can happen that path has been previously retrieved but then the file has been deleted
                if (possibleFile.length() <= 10) {
                    return null;
                } else {
                    return possibleFile;
                }
            }
        }
    }

    /**
     * Loads the whole cached file as one UTF-8 string. It returns null both when no file is cached
     * and when reading fails.
     */
    public String readData(String uri) {
        File file2read = getFileFromCache(uri);
        if(file2read == null){
            return null;
        } else {
            try (okio.BufferedSource source = okio.Okio.buffer(okio.Okio.source(file2read))) {
                return source.readUtf8();
            } catch (IOException e) {
                Log.w(TAG, "Error while reading file" + file2read.getAbsolutePath());
            }
            return null;
        }
    }

   /**
    * Returns -1 when nothing is cached for the URI, otherwise the file's modification time in
    * epoch milliseconds.
    */
   public long getLastModified(String uri) {
      File cachedFile = this.getFileFromCache(uri);
      return cachedFile != null && cachedFile.exists()?cachedFile.lastModified():-1L;
   }

   /**
    * One extra minute is added before comparing. For example, with minutes = 5 and a file modified
    * 5.5 minutes ago, 6 minutes after lastModified is still in the future, so this returns true.
    * At 6.5 minutes it returns false.
    */
   public boolean lastModificationWithinMinutes(int minutes, long lastModified) {
      DateTime lastModifiedTime = new DateTime(lastModified);
      return lastModifiedTime.plusMinutes(minutes + 1).isAfterNow();
   }

   /**
    * Formats in the device's default zone with the pattern set in the constructor, for example
    * "2020-01-31T14:05:00 CET".
    */
   public String toHTTPDateFormat(long timestamp) {
      return (new DateTime(timestamp)).withZone(DateTimeZone.getDefault()).toString(this.mDateFormat);
   }

   public boolean isExternalStorageWritable() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Unlike the writable check, a read-only mount also counts as readable.
    */
   public boolean isExternalStorageReadable() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
   }

   public void setFinder(Finder finder) {
      this.mFinder = finder;
   }
}
