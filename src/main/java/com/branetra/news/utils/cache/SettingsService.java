/*
 * Runs settings and cache writes off the main thread. Each static startAction method packs its
 * arguments into an Intent under one of the action strings and starts this service. IntentService
 * then calls onHandleIntent on its worker thread, one intent at a time, and it picks the matching
 * handleAction method by action string. Handlers write either to GlobalSettings, CachePreferences
 * and CategoriesSettings or to the shared Cache, whose instances onCreate fetches before any
 * intent is handled. Image prefetching runs a SimpleImageFetcherTask's loop inline on the worker
 * thread, and the task is kept in a field so onDestroy can cancel it.
 */
package com.branetra.news.utils.cache;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.PushCategory;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.Section;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.download.OnImageDownloadFinishedEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SettingsService extends IntentService {
	/**
	 * Each action string selects one branch in onHandleIntent, so a start method and its branch
	 * must use the same constant and the same extra keys.
	 */
	private static final String ACTION_MARK_AS_READ = "com.branetra.news.utils.cache.action.MARK_AS_READ";
	private static final String ACTION_CACHE_IMAGES = "com.branetra.news.utils.cache.action.CACHE_IMAGES";
	private static final String ACTION_STORE_START_DATA = "com.branetra.news.utils.cache.action.STORE_START_DATA";
	private static final String ACTION_CACHE_TEXT = "com.branetra.news.utils.cache.action.CACHE_TEXT";
	private static final String ACTION_CACHE_IMAGE = "com.branetra.news.utils.cache.action.CACHE_IMAGE";
	private static final String ACTION_CACHE_LOCAL_IMAGE_PATH = "com.branetra.news.utils.cache.action.CACHE_LOCAL_IMAGE_PATH";
	private static final String ACTION_CACHE_CONFIGURATION = "com.branetra.news.utils.cache.action.CACHE_CONFIGURATION";
	private static final String ACTION_STORE_FAVOURITES = "com.branetra.news.utils.cache.action.STORE_FAVOURITES";
	private static final String ACTION_SET_GCM_DEFAULTS_REGISTERED = "com.branetra.news.utils.cache.action.SET_GCM_DEFAULTS_REGISTERED";
	private static final String ACTION_SAVE_GCM_SETTINGS = "com.branetra.news.utils.cache.action.SET_GCM_GCM_SETTINGS";
	private static final String ACTION_SET_CURRENT_FONT_SIZE = "com.branetra.news.utils.cache.action.SAVE_CURRENT_FONT_SIZE";

	private static final String EXTRA_ARTICLE = "com.branetra.news.utils.cache.extra.ARTICLE_URL_TO_JSON_IN_CLOUD";
	private static final String EXTRA_TUTORIAL_NAME = "com.branetra.news.utils.cache.extra.TUTORIAL_NAME";
	/**
	 * Two actions share this key with different value types: a parcelable StartData for
	 * ACTION_CACHE_IMAGES and a JSON string for ACTION_STORE_START_DATA, so the reading branch
	 * must match the action.
	 */
	private static final String EXTRA_START_DATA = "com.branetra.news.utils.cache.extra.START_DATA";
	private static final String EXTRA_PLAIN_TEXT = "com.branetra.news.utils.cache.extra.PLAIN_TEXT";
	private static final String EXTRA_COMPLETE_URL_LIST = "com.branetra.news.utils.cache.extra.COMPLETE_URL_LIST";
	private static final String EXTRA_COMPLETE_URL = "com.branetra.news.utils.cache.extra.COMPLETE_URL";
	private static final String EXTRA_LOCAL_PATH = "com.branetra.news.utils.cache.extra.LOCAL_PATH";
	private static final String EXTRA_CONFIGURATION = "com.branetra.news.utils.cache.extra.CONFIGURATION";
	private static final String EXTRA_FAVOURITES = "com.branetra.news.utils.cache.extra.FAVOURITES";
	private static final String EXTRA_GCM_DEFAULTS_REGISTERED = "com.branetra.news.utils.cache.extra.GCM_DEFAULTS_REGISTERED";
	private static final String EXTRA_GCM_SETTINGS = "com.branetra.news.utils.cache.extra.GCM_SETTINGS";
	private static final String EXTRA_TYPE = "com.branetra.news.utils.cache.extra.TYPE";
	private static final String EXTRA_ID = "com.branetra.news.utils.cache.extra.ID";
	private static final String EXTRA_FONT_SIZE = "com.branetra.news.utils.cache.extra.FONT_SIZE";
	private static final String EXTRA_NEXT_ITEM = "com.branetra.news.utils.cache.extra.NEXT_ITEM";
	private static final String TAG = "SettingsService";

	/**
	 * Set only when an image-prefetch request is handled, so that onDestroy can cancel it; it
	 * stays null until such a request arrives.
	 */
	private SimpleImageFetcherTask mSimpleImageFetcherTask;
	private Cache mCache;
	private CachePreferences mCacheSettings;
	private GlobalSettings mGlobalSettings;

	/**
	 * Every start method returns silently when context is null, so no work is queued and nothing
	 * is thrown.
	 */
	public static void startActionMarkAsRead(Context context, Article article) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_MARK_AS_READ);
		intent.putExtra(EXTRA_ARTICLE, article);
		context.startService(intent);
	}

	public static void startActionCacheStartDataImages(Context context, StartData startData) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_CACHE_IMAGES);
		intent.putExtra(EXTRA_START_DATA, startData);
		context.startService(intent);
	}

	public static void startActionStoreStartData(Context context, String json, String completeURL) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_STORE_START_DATA);
		intent.putExtra(EXTRA_START_DATA, json);
		intent.putExtra(EXTRA_COMPLETE_URL, completeURL);
		context.startService(intent);
	}

	public static void startActionCachePlainText(Context context, String plainText, String completeURL) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_CACHE_TEXT);
		intent.putExtra(EXTRA_PLAIN_TEXT, plainText);
		intent.putExtra(EXTRA_COMPLETE_URL, completeURL);
		context.startService(intent);
	}

	/**
	 * The type and id play no part in downloading; they travel back unchanged in the
	 * OnImageDownloadFinishedEvent posted once the whole list is processed.
	 */
	public static void startActionCacheImages(Context context, ArrayList<String> completeFileUrls, int type, String id) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_CACHE_IMAGE);
		intent.putExtra(EXTRA_COMPLETE_URL_LIST, completeFileUrls);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_ID, id);
		context.startService(intent);
	}

	public static void startActionCacheConfiguration(Context context, ArrayList<Ressort> ressorts) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_CACHE_CONFIGURATION);
		intent.putExtra(EXTRA_CONFIGURATION, ressorts);
		context.startService(intent);
	}

	public static void startActionStoreFavourites(Context context, ArrayList<String> keys) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_STORE_FAVOURITES);
		intent.putExtra(EXTRA_FAVOURITES, keys);
		context.startService(intent);
	}

	public static void startActionSetGCMDefaultsRegistered(Context context,
			boolean gcmDefaultsRegistered) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_SET_GCM_DEFAULTS_REGISTERED);
		intent.putExtra(EXTRA_GCM_DEFAULTS_REGISTERED, gcmDefaultsRegistered);
		context.startService(intent);
	}

	public static void startActionSetGCMSettings(Context context,
			ArrayList<PushCategory> pushCategories) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_SAVE_GCM_SETTINGS);
		intent.putExtra(EXTRA_GCM_SETTINGS, pushCategories);
		context.startService(intent);
	}

	/**
	 * The zoom string is handed unchanged to GlobalSettings.storeCurrentZoom, with no parsing or
	 * range check here.
	 */
	public static void startActionSetCurrentFontSize(Context context, String zoom) {
		if (context == null)
			return;
		Intent intent = new Intent(context, SettingsService.class);
		intent.setAction(ACTION_SET_CURRENT_FONT_SIZE);
		intent.putExtra(EXTRA_FONT_SIZE, zoom);
		context.startService(intent);
	}

	public SettingsService() {
		super("SettingsService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// These singletons are fetched here, before IntentService delivers the first intent, so
		// the handlers use the fields without null checks.
		mCache = Cache.getInstance(this);
		mCacheSettings = CachePreferences.getInstance(this);
		mGlobalSettings = GlobalSettings.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG,"intent received");
		// A null intent, or an action that no branch matches, is ignored without error.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_MARK_AS_READ.equals(action)) {
				final Article article = intent
						.getParcelableExtra(EXTRA_ARTICLE);
				handleActionMarkAsRead(article);
			} else if (ACTION_CACHE_IMAGES.equals(action)) {
				final StartData startData = intent.getParcelableExtra(EXTRA_START_DATA);
				handleActionCacheImages(startData);
			} else if (ACTION_STORE_START_DATA.equals(action)) {
				final String json = intent.getStringExtra(EXTRA_START_DATA);
				final String completeURL = intent.getStringExtra(EXTRA_COMPLETE_URL);
				// The string is parsed into StartData here and turned back into JSON in
				// handleActionCacheStartData, so the cached text holds only what StartData's
				// fields map.
				handleActionCacheStartData(new Gson().fromJson(json, StartData.class), completeURL);
			} else if (ACTION_CACHE_TEXT.equals(action)) {
				final String plainText = intent.getStringExtra(EXTRA_PLAIN_TEXT);
				final String completeURL = intent.getStringExtra(EXTRA_COMPLETE_URL);
				handleActionCacheText(plainText, completeURL);
			} else if (ACTION_CACHE_IMAGE.equals(action)) {
				final ArrayList<String> completeFileUrls = intent.getStringArrayListExtra(EXTRA_COMPLETE_URL_LIST);
				// Falls back to type 0 when the extra is absent.
				final int type = intent.getIntExtra(EXTRA_TYPE, 0);
				final String id = intent.getStringExtra(EXTRA_ID);
				handleActionCacheImage(completeFileUrls, type, id);
			} else if (ACTION_CACHE_CONFIGURATION.equals(action)) {
				final ArrayList<Ressort> ressorts = intent.getParcelableArrayListExtra(EXTRA_CONFIGURATION);
				handleActionCacheConfiguration(ressorts);
			} else if (ACTION_STORE_FAVOURITES.equals(action)) {
				final ArrayList<String> keys = intent.getStringArrayListExtra(EXTRA_FAVOURITES);
				handleActionStoreFavourites(keys);
			} else if (ACTION_SET_GCM_DEFAULTS_REGISTERED.equals(action)) {
				final boolean gcmDefaultsRegistered = intent.getBooleanExtra(
						EXTRA_GCM_DEFAULTS_REGISTERED, false);
				handleActionSetGCMDefaultsRegistered(gcmDefaultsRegistered);
			} else if (ACTION_SAVE_GCM_SETTINGS.equals(action)) {
				final ArrayList<PushCategory> pushCategories = intent
						.getParcelableArrayListExtra(EXTRA_GCM_SETTINGS);
				handleActionSaveGCMSettings(pushCategories);
			} else if (ACTION_SET_CURRENT_FONT_SIZE.equals(action)) {
				final String zoom = intent.getStringExtra(EXTRA_FONT_SIZE);
				handleActionSaveFontSize(zoom);
			} 
		}
	}

	/**
	 * Handle action SaveFontSize in the provided background thread with the
	 * provided parameters.
	 */
	private void handleActionSaveFontSize(String zoom) {
		mGlobalSettings.storeCurrentZoom(zoom);
	}

	/**
	 * Handle action SaveGCMSettings in the provided background thread with the
	 * provided parameters.
	 */
	private void handleActionSaveGCMSettings(ArrayList<PushCategory> pushCategories) {
		mGlobalSettings.storePushSettings(pushCategories);
	}

	/**
	 * Handle action SetGCMDefaultsRegistered in the provided background thread
	 * with the provided parameters.
	 */
	private void handleActionSetGCMDefaultsRegistered(
			boolean gcmDefaultsRegistered) {
		mGlobalSettings.setDeviceRegisteredForDefaultPushCategories(gcmDefaultsRegistered);
	}

	/**
	 * Handle action MarkAsRead in the provided background thread with the
	 * provided parameters.
	 */
	private void handleActionMarkAsRead(Article article) {
		// A missing article, or one whose public date cannot be read, is not marked. The read mark
		// is keyed by the article's JSON URL and stores the date in epoch milliseconds.
		if (article == null)
			return;

		DateTime publicDate = null;
		try {
			publicDate = article.getPublicDateWithPattern();
			if (null == publicDate)
				return;
			mCacheSettings.markAsRead(article.getCompleteURLToJSON(),
					publicDate.getMillis());
		} catch (Exception e) {
			Log.w(TAG, "handleActionMarkAsRead() article:" + article);
			Log.w(TAG, "handleActionMarkAsRead() publicDate:" + publicDate);
			Log.e(TAG, "Exception while action markAsRead()", e);
		}
	}

	/**
	 * Handle action CacheImages in the provided background thread with the
	 * provided parameters.
	 */
	private void handleActionCacheImages(StartData startData) {
		String[] images = getStartDataImages(startData);
		mSimpleImageFetcherTask = new SimpleImageFetcherTask(this, null);
		// The task's loop runs directly on the service's worker thread instead of through
		// AsyncTask.execute, so the downloads finish before this intent completes. With a null
		// callback, the published progress reaches no listener.
		mSimpleImageFetcherTask.doInBackground(images);
	}


	/**
	 * store the JSON
	 * @param startData
	 * @param completeURL
	 */
	private void handleActionCacheStartData(StartData startData, String completeURL) {
		String jsonToCache = new Gson().toJson(startData);
		// Nothing is written when serialization yields an empty string; otherwise the JSON is
		// stored with completeURL as its cache key.
		if (!TextUtils.isEmpty(jsonToCache))
			mCache.writeToCache(completeURL, jsonToCache);
	}


	private void handleActionCacheText(String plainText, String completeURL) {
		// Empty or null text is skipped, and no cache write happens for completeURL.
		if (!TextUtils.isEmpty(plainText))
			mCache.writeToCache(completeURL, plainText);
	}

	private void handleActionCacheImage(List<String> completeURLs, int type, String id) {
		// Each non-empty URL is downloaded in list order and timed for the debug log; the value
		// returned by writeToCache is not checked.
		for (String url : completeURLs) {
			if (TextUtils.isEmpty(url))
				continue;

			long start = System.currentTimeMillis();
			mCache.writeToCache(url);
			long requestDuration = System.currentTimeMillis() - start;
			Log.d(TAG, "Bild: " + url + " Time: " + requestDuration + "ms");
		}
		// Posted once per intent after the loop, whether or not each download succeeded;
		// subscribers tell requests apart by type and id.
		EventBus.getDefault().post(new OnImageDownloadFinishedEvent(type, id));
	}

	private void handleActionCacheConfiguration(ArrayList<Ressort> ressorts) {
		CategoriesSettings.getInstance(this).saveConfiguration(ressorts);
	}

	private void handleActionStoreFavourites(ArrayList<String> keys) {
		// The favourites are collected into one Ressort that is serialized as a whole. Because it
		// starts from an empty article list, an empty keys list still writes a Ressort with no
		// articles.
		Ressort ressort = new Ressort();
		ressort.addArticles(new ArrayList<Article>());
		Gson gson = new Gson();
		for (String key : keys) {
			// Keys with no local path, missing files and files that do not parse as Article are
			// skipped, so the list holds only articles read back from disk.
			String path = CachePreferences.getInstance(this).getLocalPath(key, true);
			if (TextUtils.isEmpty(path)) {
				continue;
			}

			Article article = readArticle(new File(path), gson);
			if (article != null) {
				// process the article
				article.setSubTitle(article.getSecondHeadline());
				article.setTitle(article.getFirstHeadline());
				article.setAuthor(article.getAuthor());
				Image leadingImage = article.getLeadingImage();
				// The thumbnail is the leading image's alias source if that is non-empty,
				// otherwise the first image of the first gallery. For example, an article with no
				// leading image but a gallery whose first image has alias source u gets thumbnail
				// u; with neither, the thumbnail is null.
				String url = leadingImage != null ? leadingImage.getAliasSource() : null;
				if (TextUtils.isEmpty(url)) {
					Image image = article.getLeadingImage();
					if (image == null) {
						// test if we have a gallery to use the first image there
						url = getFirstGalleryImageIfAvailable(article);
					} else if (TextUtils.isEmpty(image.getAliasSource())) {
						// test if we have a gallery to use the first image there
						url = getFirstGalleryImageIfAvailable(article);
					}
				}
				article.setThumbnailURL(url);
				article.getCompleteURLToJSON();

				// add to ressort
				ressort.addArticle(article);
			}
		}
		String json = gson.toJson(ressort);
		// The favourites JSON is stored with the localized favourites title string as its cache
		// key, so readers must use the same resource to find it.
		mCache.writeToCache(getResources().getString(R.string.titleFavourites), json);
	}

	/**
	 * The URL comes from the first image of the first gallery. Null is returned when the article
	 * has no galleries, the first gallery has no images or that image is null.
	 */
	private String getFirstGalleryImageIfAvailable(Article article) {
		String galleryImageURL = null;
		if (article.hasGalleries()) {
			List<Gallery> galleries = article.getGalleries();
			List<Image> images = galleries.get(0).getImages();
			Image image = images.isEmpty() ? null : images.get(0);
			if (null != image)
				galleryImageURL = image.getAliasSource();
		}
		return galleryImageURL;
	}

	/**
	 * Images are listed in this order: top-level ressort images, then each section's ressort
	 * images, then the top teaser articles' flip images. For example, 2 ressorts, one section with
	 * 3 ressorts and 4 teaser articles give an array of 9. Null or empty entries are kept here and
	 * skipped by the fetcher.
	 */
	private String[] getStartDataImages(StartData startData) {
		List<String> images =  new ArrayList<>();
		for (Ressort ressort : startData.getRessorts()) {
			images.add(ressort.getRessortImage());
		}

		for (Section section : startData.getSections()) {
			for (Ressort ressort : section.getRessorts()) {
				images.add(ressort.getRessortImage());
			}
		}

		Ressort topTeaser = startData.getTopTeasers();
		if (topTeaser != null) {
			for (Article article : topTeaser.getArticles()) {
				images.add(article.getFlipImageURL());
			}
		}

		int length = images.size();
		String[] arrayImages = new String[length];
		for (int i=0; i < length; i++) {
			arrayImages[i] = images.get(i);
		}
		return arrayImages;
	}

	private Article readArticle(File file, Gson gson) {
		Article article = null;
		// Returns null when the file does not exist or cannot be read or parsed. The reader is
		// closed in finally; when opening the stream fails, the reader stays null and there is
		// nothing to close.
		if (file.exists()) {
			BufferedReader reader = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(fis));
				article = gson.fromJson(reader, Article.class);
			} catch (IOException | JsonParseException e) {
				Log.w(TAG, "Error while reading file" + file.getAbsolutePath());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.w(TAG, "Error while closing reader of " + file.getAbsolutePath(), e);
					}
				}
			}
		}
		return article;
	}

	@Override
	public void onDestroy() {
		// The field is null when this instance never handled an image-prefetch intent;
		// cancel(true) marks the task as cancelled.
		if (mSimpleImageFetcherTask != null) {
			mSimpleImageFetcherTask.cancel(true);
		}
		super.onDestroy();
	}
}
