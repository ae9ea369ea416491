/*
 * Hosts the offline-download web template and drives a two-phase background download. On creation,
 * an AsyncTask builds a JSON list of ressorts that are available offline. When that task and the
 * template have both loaded, handleTemplateState injects the list into the page. The page calls
 * back through DownloadWebInterface, and startDownloadProgress resets shared counters and queues
 * one RessortFetcherJob per chosen URL. EventBus events for fetched ressorts, articles and cached
 * images each advance updateProgress. It counts ressorts first, then queues article jobs, and
 * closes with a success or failure alert.
 */
package com.branetra.news.modules.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.log.Log;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends WebFragment {

	private static final String TAG = "DownloadFragment";
	/**
	 * Passed to every ArticleFetcherJob and checked on its events, so only this fragment's article
	 * results are counted.
	 */
	public static final int FRAGMENT_ID = -1;

	/**
	 * Collects article JSON URLs from every fetched ressort during phase one; replaced by each new
	 * run.
	 */
	private List<String> mArticlesToDownload;

	private AtomicInteger mCountOfRessortsToDownload = new AtomicInteger(0);
	private AtomicInteger mCurrentProgressOfRessorts = new AtomicInteger(0);
	private AtomicInteger mCountOfArticlesToDownload = new AtomicInteger(0);
	private AtomicInteger mCurrentProgressOfArticles = new AtomicInteger(0);
	private AtomicBoolean someDownloadsFailed = new AtomicBoolean(false);
	/**
	 * Counts ressort failures across runs, since startDownloadProgress never resets it. The
	 * failure flag is set only once it reaches MAX_DOWNLOAD_FAILS.
	 */
	private int downloadsFailedCount = 0;
	private static int MAX_DOWNLOAD_FAILS = 30;
	/**
	 * Holds one of the LOAD_* modes. Only LOAD_IMAGES starts image caching here; other values
	 * advance progress directly.
	 */
	private AtomicInteger mLoadImages = new AtomicInteger(0);

	private String mRessortsToDownloadJson;

	Gson mGson;

	private ProgressDialog mProgressDialog;
	/**
	 * Tells updateProgress which phase the next event belongs to; at most one of these two flags
	 * is set at a time.
	 */
	private AtomicBoolean mRessortsDownloadStarted = new AtomicBoolean(false);
	private AtomicBoolean mArticleDownloadStarted = new AtomicBoolean(false);
	private JobManager mJobManager;
	ConnectivityManager conMgr;
	
	public final static int LOAD_NO_IMAGES = 0;
	public final static int LOAD_IMAGES = 1;
	public final static int LOAD_IMAGES_IF_CHANGED = 2;
	
	
	public static Fragment newInstance() {
		return new DownloadFragment();

	}
	
	/**
	 * Bridges the page's JavaScript interface to this fragment's WebFragment state and to the
	 * download controls.
	 */
	DownloadWebInterface.Callback templateCallback = new DownloadWebInterface.Callback() {

		@Override
		public void loadUrl(String url) {
			DownloadFragment.this.loadUrl(url);
		}

		@Override
		public void setTemplateLoaded(boolean loaded) {
			DownloadFragment.this.setTemplateLoaded(loaded);
		}

		@Override
		public void handleTemplateState() {
			DownloadFragment.this.handleTemplateState();
		}

		@Override
		public String getLocalPathToJSON() {
			return mLocalPathToJSON;
		}

		@Override
		public void startDownloadProgress(List<String> ressortUrls,
				int withImages) {

			// Counters are reset before showProgressDialog reads the ressort count as its maximum.
			// The phase flag is set before any job is queued, so every result counts toward the
			// ressort phase.
			mCurrentProgressOfRessorts.set(0);
			mCurrentProgressOfArticles.set(0);
			mCountOfRessortsToDownload.set(ressortUrls.size());
			mCountOfArticlesToDownload.set(0);
			mArticleDownloadStarted.set(false);
			mArticlesToDownload = new ArrayList<String>();
			mLoadImages.set(withImages);
			someDownloadsFailed.set(false);
			
			
			showProgressDialog();

			mRessortsDownloadStarted.set(true);

			for (String ressortUrl : ressortUrls) {
				mJobManager.addJobInBackground(new RessortFetcherJob(
						ressortUrl, Priority.MID, getActivity()));
			}
		}
	};

	/**
	 * FetchFlipRessorts later supplies both the ressort JSON and mJobManager. The EventBus
	 * registration here is undone in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGson = new Gson();
		conMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		new FetchFlipRessorts().execute();
		EventBus.getDefault().register(this);
	}

	/**
	 * Acts only after both the template and FetchFlipRessorts have loaded, so whichever finishes
	 * second triggers the injection. The application's loading flag is cleared in either branch.
	 */
	@Override
	public void handleTemplateState() {

		if (mTemplateLoaded && mActivityLoaded) {

			if (mLoadingFailed) {

				loadUrl("javascript:downloadNotSuccessful();");
				((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);

			} else {
				loadUrl("javascript:appendFromJson('" + escapeJsString(mRessortsToDownloadJson)
						+ "');");
				((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);

			}
		}

	}

	/**
	 * Makes the JSON safe inside a single-quoted JavaScript literal in a javascript: URL. Example:
	 * it's becomes it\'s. '%' becomes \x25 so URL percent-decoding cannot change the text. A null
	 * input returns null, which the caller's concatenation turns into the text "null".
	 */
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				builder.append("\\\\");
				break;
			case '\'':
				builder.append("\\'");
				break;
			case '\n':
				builder.append("\\n");
				break;
			case '\r':
				builder.append("\\r");
				break;
			case '%':
				builder.append("\\x25");
				break;
			case '\u2028':
				builder.append("\\u2028");
				break;
			case '\u2029':
				builder.append("\\u2029");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loads the offline template from a string resource; the JavaScript interface is attached
		// in initWebView before the load.
		View view = inflater.inflate(R.layout.webview, container, false);
		mWebView = (CustomWebView) view.findViewById(R.id.webview);
		mWebView.setYoutubeHackEnabled(false);
		initWebView();
		mWebView.loadUrl(getString(R.string.offline_template));

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void initWebView() {
		super.initWebView();
		// Exposes the download bridge to page scripts as the global object "Download".
		mWebView.addJavascriptInterface(new DownloadWebInterface(getActivity(),
				templateCallback), "Download");
	}

	/**
	 * Posted to the UI thread so it can be called from any thread. Any earlier dialog is dismissed
	 * first. The cancel button and the back key both lead to cancelTasks.
	 */
	private void showProgressDialog() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setTitle(R.string.progressDialogDownloadingTitle);
				mProgressDialog.setMessage(getString(R.string.progressDialogDownloadingMessageRessorts));
				mProgressDialog.setMax(mCountOfRessortsToDownload.get());
				mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
						getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelTasks();
							}
						});
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancelTasks();
							}
						});
				mProgressDialog.show();

			}
		});

	}

	/**
	 * Clears the application-wide JobManager, so all of its queued jobs are dropped. Counters,
	 * phase flags and the dialog are left as they are.
	 */
	private void cancelTasks() {
		try {
			mJobManager.clear();
		} catch (Exception error) {
			Log.w(TAG, "Error while canceling download tasks", error);
		}
	}

	/**
	 * A null ressort counts as a failure but still advances progress. With LOAD_IMAGES, a
	 * successful ressort advances only through the later OnImageDownloadFinishedEvent.
	 */
	public void onEventMainThread(
			RessortFetcherJob.OnRessortFetchedEvent event) {

		if (event.getRessort() == null) {
			downloadsFailedCount++;

			if (downloadsFailedCount >= MAX_DOWNLOAD_FAILS) {
				someDownloadsFailed.set(true);
			}

			updateProgress();
		} else {

			List<String> articleUrls = new ArrayList<String>();

			for (Article article : event.getRessort().getArticles()) {

				if (!TextUtils.isEmpty(article.getArticleJsonURL())) {
					articleUrls.add(article.getArticleJsonURL());
				}
			}

			// Appending keeps the running total for phase two. Example: three ressorts with 10, 0
			// and 5 URLs give a count of 15.
			mArticlesToDownload.addAll(articleUrls);
			mCountOfArticlesToDownload.set(mArticlesToDownload.size());

			if (mLoadImages.get() == LOAD_IMAGES) {
				fetchRessortImages(event.getRessort());
			} else {
				updateProgress();
			}

		}

	}

	public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
		if (event.getId() != FRAGMENT_ID) {
			return;
		}

		// A failed article sets the failure flag when either mobile or Wi-Fi is missing or
		// disconnected. Example: Wi-Fi connected and mobile disconnected still sets it.
		if (event.getArticle() == null) {
			// a network type missing on the device counts as disconnected
			NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mobileInfo == null
					|| mobileInfo.getState() == NetworkInfo.State.DISCONNECTED
					|| wifiInfo == null
					|| wifiInfo.getState() == NetworkInfo.State.DISCONNECTED) {

				someDownloadsFailed.set(true);
			}
			updateProgress();
		} else {
			Log.w(TAG, "Article downloaded: "
					+ event.getArticle().getArticleJsonURL());

			if (mLoadImages.get() == LOAD_IMAGES) {
				fetchArticleImages(event.getArticle());
			} else {
				updateProgress();
			}
		}

	}
	
	/**
	 * Each finished image-cache action counts as one step in the current phase.
	 */
	public void onEventMainThread(
			OnImageDownloadFinishedEvent event) {
		updateProgress();
	}

	/**
	 * Phase one counts one ressort per call. Example with 4 ressorts: the fourth call makes the
	 * progress 4 and starts the article phase. If that last call comes with no article URLs, the
	 * failure alert shows instead. Phase two counts one article per call and closes on the last
	 * one.
	 */
	private void updateProgress() {

		if (mRessortsDownloadStarted.get()) {
			// When the last ressort is counted and no articles were found, the run ends with the
			// failure alert.
			if(mCountOfArticlesToDownload.get() == 0 && mCurrentProgressOfRessorts.get() + 1 == mCountOfRessortsToDownload.get()) {
				mRessortsDownloadStarted.set(false);
				mProgressDialog.dismiss();
				((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.title_info, R.string.downloadsNotSuccessful);
			} else {
				mProgressDialog.incrementProgressBy(1);

				// In "%1d/%2d" the digits are field widths, so formatting 3 and 4 gives "3/ 4".
				mProgressDialog
						.setProgressNumberFormat(String
								.format("%1d/%2d",
										mCurrentProgressOfRessorts
												.incrementAndGet(),
										mCountOfRessortsToDownload.get()));

				if (mCurrentProgressOfRessorts.get() == mCountOfRessortsToDownload
						.get()) {
					mRessortsDownloadStarted.set(false);
					startArticlesDownload();
				}
			}
		} else if (mArticleDownloadStarted.get()) {
			// The counter is increased before the comparison. On the last article the dialog is
			// dismissed rather than advanced, and the queue is cleared.
			if (mCurrentProgressOfArticles.incrementAndGet() == mCountOfArticlesToDownload
					.get()) {
				mProgressDialog.dismiss();
				
				((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.title_info, (! someDownloadsFailed.get()  ? R.string.downloadsSuccessful : R.string.downloadsNotSuccessful));
				
				mJobManager.clear();
				mArticleDownloadStarted.set(false);
			} else {
				mProgressDialog.incrementProgressBy(1);
				mProgressDialog
						.setProgressNumberFormat(String
								.format("%1d/%2d", mCurrentProgressOfArticles
										.get(), mCountOfArticlesToDownload
										.get()));
			}

		}

	}

	private void fetchRessortImages(Ressort ressort) {

		// Returns if the fragment is detached. That ressort's event then does not advance
		// progress.
		if(getActivity() == null) return;
		
		List<String> imageUrls = getAllRessortImages(ressort);

		// The type tells ressort images from article images, keyed by the ressort path or
		// article node id.
		SettingsService.startActionCacheImages(getActivity(),
				(ArrayList<String>) imageUrls, OnImageDownloadFinishedEvent.TYPE_RESSORT,
				ressort.getRessortPath());
	}

	/**
	 * Sets the dialog up for the article count, then queues one job per URL. Events are delivered
	 * on the main thread, like this runnable, so none is handled before the phase flag at the end
	 * is set.
	 */
	public void startArticlesDownload() {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressDialog.setMax(mCountOfArticlesToDownload.get());
				mProgressDialog.setProgress(0);
				mProgressDialog.setProgressNumberFormat(String.format("%1d/%2d",
						0, mCountOfArticlesToDownload.get()));
				mProgressDialog
						.setMessage(getString(R.string.progressDialogDownloadingMessageArticles));
				mProgressDialog.setMax(mCountOfArticlesToDownload.get());

				for (String articleUrl : mArticlesToDownload) {

					mJobManager.addJobInBackground(new ArticleFetcherJob(
							articleUrl, Priority.MID, FRAGMENT_ID,
							getActivity()));
				}
				mArticleDownloadStarted = new AtomicBoolean(true);
			}
		});
	}

	private void fetchArticleImages(Article article) {

		if(getActivity() == null) return;
		
		List<String> imageUrls = getAllArticlesImages(article);

		// Article images are keyed by the article node id.
		SettingsService.startActionCacheImages(getActivity(),
				(ArrayList<String>) imageUrls, OnImageDownloadFinishedEvent.TYPE_ARTICLE,
				article.getArticleNodeId());
	}

	private ArrayList<String> getAllRessortImages(Ressort ressort) {

		ArrayList<String> imageUrls = new ArrayList<String>();

		imageUrls.add(ressort.getRessortImage());

		for (Article article : ressort.getArticles()) {
			imageUrls.add(article.getImageURL());
			imageUrls.add(article.getFlipImageURL());
		}

		return imageUrls;
	}

	/**
	 * Collects the leading image's two URLs, the article and flip images, and both URLs of each
	 * image in the first gallery only.
	 */
	private ArrayList<String> getAllArticlesImages(Article article) {
		ArrayList<String> imageUrls = new ArrayList<String>();

		Image leadingImage = article.getLeadingImage();
		if (leadingImage != null) {

			imageUrls.add(leadingImage.getAliasSource());
			imageUrls.add(leadingImage.getLargeImageUrl());
		}

		imageUrls.add(article.getArticleImage());
		imageUrls.add(article.getFlipImageURL());

		if (article.hasGalleries()) {

			Gallery gallery = article.getGalleries().get(0);
			for (Image image : gallery.getImages()) {
				imageUrls.add(image.getAliasSource());
				imageUrls.add(image.getLargeImageUrl());
			}
		}
		return imageUrls;
	}
	
	/**
	 * Builds {"ressorts":[{"id","url","title"}]} off the UI thread from ressorts available
	 * offline. Any exception gives "" instead.
	 */
	class FetchFlipRessorts extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String result = "";
			try {

				List<Ressort> ressorts = AvailableRessortsManager.getInstance()
						.getAvailableRessorts();

				JSONObject ressortsObject = new JSONObject();
				JSONArray jsonRessorts = new JSONArray();

				for (Ressort ressort : ressorts) {

					if(ressort.getOfflineAvaliable()) {
						JSONObject ressortObject = new JSONObject();

						ressortObject.put("id", ressort.getPosition());
						ressortObject.put("url", ressort.getRessortPath());
						ressortObject.put("title", ressort.getRessortTitle());

						jsonRessorts.put(ressortObject);
					}
				}

				ressortsObject.put("ressorts", jsonRessorts);

				
				result = ressortsObject.toString();

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Runs on the UI thread. It stores the JSON, marks the activity as loaded, and fetches the
		 * JobManager that startDownloadProgress and cancelTasks need, then tries the template
		 * injection.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mRessortsToDownloadJson = result;
			mActivityLoaded = true;
			mJobManager = CustomApplication.getInstance().getJobManager();
			handleTemplateState();
		}
	}

}
