/*
 * Keeps the app's download bookkeeping in one private SharedPreferences file: MD5-of-URL keys
 * mapped to local file paths, "read_"-prefixed read timestamps, a semicolon-joined favourites
 * list, an overlay key and a progress flag. Each favourite change reads the stored list, rewrites
 * all of it, shows a toast, and on success passes the new list to SettingsService.
 * deleteAllNoFavourites sweeps entries whose files are older than a cutoff. It skips favourites
 * and the reserved keys.
 */
package com.branetra.news.modules.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.widget.Toast;

import com.branetra.news.R;
import com.branetra.news.model.CacheItem;
import com.branetra.news.model.consumers.NewsConsumer;
import com.branetra.news.utils.CollectionUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachePreferences {

	/**
	 * Created lazily by getInstance and reused afterwards; later calls ignore the context they
	 * pass.
	 */
	private static CachePreferences instance;
	private static final String TAG = "GlobalSettings";

	private static final String PREFS = "download_prefs";
	private static final String KEY_FAVOURITES = "KEY_FAVOURITES";
	private static final String KEY_IN_PROGRESS = "KEY_IN_PROGRESS";
	private static final String KEY_HIDE_OVERLAY = "KEY_HIDE_OVERLAY";
	private SharedPreferences mPrefs;
	private Context mContext;

	private CachePreferences(Context context) {
		mContext = context;
		// mContext is the application context from getInstance, so this preference file lives as
		// long as the process.
		mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static CachePreferences getInstance(Context context) {
		if (instance == null) {
			instance = new CachePreferences(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The key is the MD5 of the URL. The first recorded path wins; a later call for the same key
	 * changes nothing.
	 */
	public void markAsDownloaded(String key, String path) {
		String md5key = MiscUtils.md5(key);

		if (mPrefs.contains(md5key)) {
			return;
		}

		Editor editor = mPrefs.edit();
		editor.putString(md5key, path);
		editor.apply();
	}

	/**
	 * Works on the getAll snapshot and commits all removals at the end. Keys starting with "http",
	 * the reserved keys and favourites are skipped. For the other String values, which are file
	 * paths, the file and its entry are deleted only when the file still exists and is strictly
	 * older than the cutoff. Example: cutoff 1000, lastModified 900 means deleted; lastModified
	 * 1000 means kept.
	 */
	public void deleteAllNoFavourites(long timeStampPreviousMonth) {
		Map<String, ?> prefs = mPrefs.getAll();
		if (prefs == null)
			return;
		Editor editor = mPrefs.edit();
		Set<String> set = prefs.keySet();
		// The favourites ressort (cached under the favourites title) is what the favourites page
		// shows, so it is kept with the favourites themselves.
		String favouritesRessortKey = MiscUtils.md5(mContext.getString(R.string.titleFavourites));
		for (String key : set) {
			if (key.startsWith("http")
					|| key.equals(KEY_FAVOURITES)
					|| key.equals(favouritesRessortKey)
					|| key.equals(KEY_HIDE_OVERLAY)
					|| key.equals(KEY_IN_PROGRESS)
					|| isFavourite(key))
				continue;
			// One bad entry is logged and skipped, so it cannot stop the sweep.
			try {
				// only entries holding a local file path are candidates for deletion
				if (!(prefs.get(key) instanceof String))
					continue;
				String value = (String) prefs.get(key);
				File file = new File(value);
				if (file.exists()) {
					long lastModified = file.lastModified();
					if (timeStampPreviousMonth > lastModified) {
						file.delete();
						editor.remove(key);
					}
				}
			} catch (Exception error) {
				Log.w(TAG, "Error while deleting..", error);
			}
		}
		editor.commit();
	}

	/**
	 * Stored as a long, so the String check in deleteAllNoFavourites never removes it.
	 */
	public void markAsRead(String path, long timeStamp) {
		String key = "read_" + MiscUtils.md5(path);
		Editor editor = mPrefs.edit();
		editor.putLong(key, timeStamp);
		editor.commit();
	}

	/**
	 * Returns 0 for a path that has never been marked as read.
	 */
	public long getTimeStampLastReaded(String path) {
		String key = "read_" + MiscUtils.md5(path);
		return mPrefs.getLong(key, 0);
	}

	/**
	 * The favourite is stored as the MD5 of path and is added only if it is absent. commit is
	 * synchronous, so its result picks the toast. The toast uses the caller's context; the service
	 * gets the application context and a copy of the list.
	 */
	public boolean markAsFavourite(Context context, String path) {
		if (TextUtils.isEmpty(path))
			return false;

		Editor editor = mPrefs.edit();
		List<String> pathes = getCurrentFavourites();
		List<String> pathes_new = new ArrayList<String>();
		pathes_new.addAll(pathes);

		String md5path = MiscUtils.md5(path);

		if (!pathes_new.contains(md5path)) {
			pathes_new.add(md5path);
		}

		editor.putString(KEY_FAVOURITES, CollectionUtils.join(pathes_new, ";"));
		boolean succeed = editor.commit();
		if (succeed) {
			// notify user
			Toast.makeText(context, R.string.toastFavouriteAdded, Toast.LENGTH_SHORT)
					.show();

			// update remote settings
			SettingsService.startActionStoreFavourites(mContext, new ArrayList<String>(pathes_new));
		} else {
			Toast.makeText(context, R.string.toastSettingsFailed, Toast.LENGTH_LONG)
					.show();
		}
		return succeed;
	}

	public boolean removeFavouritesMark(Context context, String path) {
		if (TextUtils.isEmpty(path))
			return false;

		Editor editor = mPrefs.edit();
		List<String> pathes = getCurrentFavourites();

		// The return value reports whether the hash was in the list, but the list is rewritten and
		// committed either way. The error toast shows when either step fails.
		boolean succeed = pathes.remove(MiscUtils.md5(path));
		editor.putString(KEY_FAVOURITES, CollectionUtils.join(pathes, ";"));
		boolean succeedCommit = editor.commit();
		if (succeed && succeedCommit) {
			// notify user
			Toast.makeText(context, R.string.toastFavouriteRemoved,
					Toast.LENGTH_SHORT).show();

			// update remote settings
			SettingsService.startActionStoreFavourites(mContext, new ArrayList<String>(pathes));
		} else {
			Toast.makeText(context, R.string.toastSettingsFailed, Toast.LENGTH_LONG)
					.show();
		}
		return succeed;
	}

	/**
	 * Returns the stored favourites. If that list is empty, it is filled from cache items flagged
	 * favourite=1, and those entries are local paths from getLocalPath rather than MD5 hashes.
	 */
	private List<String> initFav() {
		List<String> favourites = getCurrentFavourites();
		if (favourites.isEmpty()) {
			String selection = "favourite=?";
			String[] selectionArgs = new String[] { "1", };
			Collection<CacheItem> cacheItems = NewsConsumer.loadListOfCacheItems(mContext,
					selection, selectionArgs);
			for (CacheItem item : cacheItems) {
				favourites.add(CachePreferences.getInstance(mContext).getLocalPath(item.getWwwPath()));
			}

			Editor editor = mPrefs.edit();
			editor.putString(KEY_FAVOURITES, CollectionUtils.join(favourites, ";"));
		}
		return favourites;
	}

	/**
	 * Names ending in "json" are hashed first. Other names, such as the MD5 keys that
	 * deleteAllNoFavourites passes, are compared as given. Any exception gives false.
	 */
	public boolean isFavourite(String filename) {
		if (TextUtils.isEmpty(filename))
			return false;

		try {
			String name = filename;
			if (filename.endsWith("json")) {
				name = MiscUtils.md5(filename);
			}

			List<String> favourite = initFav();

			return favourite.contains(name);
		} catch (Exception error) {
		}

		return false;
	}
	
	/**
	 * Same as removeFavouritesMark, but it uses the stored application context for toasts and
	 * returns only the commit result.
	 */
	public boolean unmarkFavourite(String filename) {
		if(filename == null || TextUtils.isEmpty(filename)) {
			return false;
		}
		Editor editor = mPrefs.edit();
		List<String> pathes = getCurrentFavourites();

		pathes.remove(MiscUtils.md5(filename));
		editor.putString(KEY_FAVOURITES, CollectionUtils.join(pathes, ";"));
		boolean succeed = editor.commit();
		if (succeed) {
			// notify user
			Toast.makeText(mContext, R.string.toastFavouriteRemoved, Toast.LENGTH_SHORT).show();

			// update remote settings
			SettingsService.startActionStoreFavourites(mContext, new ArrayList<String>(pathes));
		} else {
			Toast.makeText(mContext, R.string.toastSettingsFailed, Toast.LENGTH_LONG).show();
		}
		return succeed;
	}

	/**
	 * Returns a new mutable list on each call, so callers can change it before writing it back.
	 */
	private List<String> getCurrentFavourites() {
		List<String> favourites = new ArrayList<String>();

		String pathesJoined = mPrefs.getString(KEY_FAVOURITES, "");
		String[] pathes = pathesJoined.split(";");

		for (String path : pathes) {
			favourites.add(path);
		}

		return favourites;
	}

	/**
	 * Persisted with commit, so the flag outlives the process, and deleteAllNoFavourites never
	 * removes it.
	 */
	public void startProgress() {
		Editor editor = mPrefs.edit();
		editor.putBoolean(KEY_IN_PROGRESS, true);
		editor.commit();
	}

	public void stopProgress() {
		Editor editor = mPrefs.edit();
		editor.putBoolean(KEY_IN_PROGRESS, false);
		editor.commit();
	}

	public boolean isInProgress() {
		return mPrefs.getBoolean(KEY_IN_PROGRESS, false);
	}

	public String getLocalPath(String url) {
		return getLocalPath(url, false);
	}

	/**
	 * With rawValue true, url is used as the key directly, for example a key that is already
	 * hashed; otherwise its MD5 is used. Returns "" when nothing is stored.
	 */
	public String getLocalPath(String url, boolean rawValue) {

		if (rawValue) {
			return mPrefs.getString(url, "");
		}
		return mPrefs.getString(MiscUtils.md5(url), "");
	}

	/**
	 * Clears all stored download settings
	 */
	public void reset() {
		// Also removes favourites, read timestamps and the progress flag.
		Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();
	}
}
