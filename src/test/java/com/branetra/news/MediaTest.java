/*
 * Robolectric tests for the full-screen gallery, the media center and the video screen. ShadowGate
 * replaces Authenticator.checkSection so that it records each callback in the static sAsked list
 * and then runs the real check through GateReflector; instrumentedPackages makes the auth package
 * shadowable. Tests capture each started intent and build the next activity from it, poll for
 * asynchronous results with AppTestSupport.waitFor, and use HeldExecutor to hold AsyncTask work
 * back until a chosen moment. Calling onAllowed on a recorded callback lets a test go on as a
 * granted access would.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.media.video.HTML5VideoActivity;
import com.branetra.news.modules.article.media.video.HTML5VideoFragment;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.modules.gallery.FullscreenGalleryFragment;
import com.branetra.news.modules.media.MediaCenterActivity;
import com.branetra.news.modules.media.MediaCenterWebInterface;
import com.branetra.news.modules.media.VideoWebInterface;
import com.branetra.news.modules.tracking.NewscloudTracker;
import com.branetra.news.modules.tracking.TrackingUtils;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The full-screen gallery, the media center and the video screen. The gate (Authenticator) keeps
 * deciding; the tests only note the callbacks it is handed, so that they can go on as a granted
 * access would ("behind the gate").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.ShadowGate.class, instrumentedPackages = "com.branetra.auth")
public class MediaTest {

    @Before
    public void setUp() {
        AppTestSupport.startStandIns();
        // sAsked is static, so without clearing it callbacks from earlier tests would throw off
        // the size assertions.
        ShadowGate.sAsked.clear();
    }

    @Test
    public void aGalleryOpenedFromAFileShowsItsImagesAndPages() {
        // as an article opens its gallery by node id
        FullscreenGalleryActivity.openGalleryUrl(RuntimeEnvironment.getApplication(), "gallery_300002.json");
        // startedGallery consumes the intent and waits until the pager has pages, since the
        // gallery file is fetched in the background.
        FullscreenGalleryActivity gallery = startedGallery();
        final ViewPager pager = pagerOf(gallery);

        assertEquals(View.VISIBLE, pager.getVisibility());
        // Pager items are zero-based while the label is one-based: item 0 of a three-image gallery
        // shows "1" and "3".
        assertEquals("1", text(currentPage(pager), R.id.imagePosition));
        assertEquals("3", text(currentPage(pager), R.id.imageCount));
        assertEquals("Der Hafen bei Nacht, Bild 1", text(currentPage(pager), R.id.caption));
        assertEquals("Quelle: Stand-in Foto", text(currentPage(pager), R.id.copyright));

        pager.setCurrentItem(1);
        // Idling lets the pager build and bind the page at its new position before its labels are
        // read.
        AppTestSupport.idle();
        assertEquals("2", text(currentPage(pager), R.id.imagePosition));
        assertEquals("Der Hafen bei Nacht, Bild 2", text(currentPage(pager), R.id.caption));
    }

    @Test
    public void aGalleryHandedOverWholeOpensAtTheTappedImage() throws Exception {
        // as an article's gallery pager hands over its Gallery and the tapped position
        String file = new String(Files.readAllBytes(Paths.get("stubs/content/s3/galleries/gallery_300001.json")), "UTF-8");
        // The stub's top-level object wraps the gallery under "gallery"; that part is
        // re-serialised and mapped by Gson onto Gallery.
        Gallery whole = new Gson().fromJson(new JSONObject(file).getJSONObject("gallery").toString(), Gallery.class);
        // Position 2 is the tapped image; traced through, the current item is 2, the label reads
        // "3" and the count "4".
        FullscreenGalleryActivity.openGallery(RuntimeEnvironment.getApplication(), whole, 2);
        ViewPager pager = pagerOf(startedGallery());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3", text(currentPage(pager), R.id.imagePosition));
        assertEquals("4", text(currentPage(pager), R.id.imageCount));
        assertEquals("Das Stadtfest in Bildern, Bild 3", text(currentPage(pager), R.id.caption));
    }

    @Test
    public void aTapTogglesTheTextOnEveryPageAlsoOnPagesBuiltLater() {
        FullscreenGalleryActivity.openGalleryUrl(RuntimeEnvironment.getApplication(), "gallery_300001.json");
        ViewPager pager = pagerOf(startedGallery());
        // One tap on the current page hides the text on every page the pager already holds, here
        // pages 0 and 1.
        currentPage(pager).performClick();
        assertEquals(View.INVISIBLE, page(pager, 0).findViewById(R.id.textTop).getVisibility());
        assertEquals(View.INVISIBLE, page(pager, 0).findViewById(R.id.textBottom).getVisibility());
        assertEquals(View.INVISIBLE, page(pager, 1).findViewById(R.id.textBottom).getVisibility());

        // page 3 is built only now, after the tap
        pager.setCurrentItem(2);
        AppTestSupport.idle();
        // The new page must start hidden too, so the toggle state is kept and applied when a page
        // is built, not only pushed to existing views.
        assertEquals(View.INVISIBLE, currentPage(pager).findViewById(R.id.textBottom).getVisibility());

        // A second tap shows the text again, including on the neighbouring page 1.
        currentPage(pager).performClick();
        assertEquals(View.VISIBLE, currentPage(pager).findViewById(R.id.textTop).getVisibility());
        assertEquals(View.VISIBLE, page(pager, 1).findViewById(R.id.textBottom).getVisibility());
    }

    @Test
    public void aGalleryFileThatCannotBeLoadedShowsTheDownloadFailedAlert() throws Exception {
        // No stub exists under this name, so the fetch fails.
        FullscreenGalleryActivity.openGalleryUrl(RuntimeEnvironment.getApplication(), "gallery_999999.json");
        Intent next = AppTestSupport.nextStartedActivity();
        FullscreenGalleryActivity gallery = Robolectric.buildActivity(FullscreenGalleryActivity.class, next).setup().get();
        // The alert appears only after the failed background fetch returns, hence the polling.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Die Bildergalerie konnte nicht geladen werden. ",
                shadowOf(alert).getMessage().toString());
        // no pages; the loading view stays
        assertNull(pagerOf(gallery).getAdapter());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.loadingContainer).getVisibility());

        // left before the fetch has failed: nothing is shown
        HeldExecutor fetches = new HeldExecutor();
        // Routes AsyncTask background work to the held executor, so the activity can be torn down
        // while the fetch has not yet run.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        FullscreenGalleryActivity.openGalleryUrl(RuntimeEnvironment.getApplication(), "gallery_999999.json");
        ActivityController<FullscreenGalleryActivity> left = Robolectric.buildActivity(FullscreenGalleryActivity.class,
                AppTestSupport.nextStartedActivity()).setup();
        // The fragment's running fetch task is read by field name so its completion can be awaited
        // after the activity is gone.
        final AsyncTask<?, ?, ?> fetch = (AsyncTask<?, ?, ?>) AppTestSupport.fieldOf(
                left.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer), "mGalleryFetcherTask");
        // Destroyed before release, so the failure arrives with no activity left to show an alert
        // on.
        left.pause().stop().destroy();
        fetches.release();
        // Waiting for FINISHED makes the failure path actually run after destruction; the test
        // only needs it to complete without throwing.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return fetch.getStatus() == AsyncTask.Status.FINISHED;
            }
        }));
    }

    @Test
    public void theMediaCenterHandsItsJsonToTheTemplateAndLoadNextAppendsTheNextPage() {
        Intent intent = mediaCenterIntent();
        // the fetch waits until the page has said it is ready
        HeldExecutor fetches = new HeldExecutor();
        // Holds the media center's fetch so the test can show the template being ready first.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        MediaCenterActivity media = Robolectric.buildActivity(MediaCenterActivity.class, intent).setup().get();
        WebView webView = webViewOf(media);
        assertEquals(media.getString(R.string.mediacenter_template), shadowOf(webView).getLastLoadedUrl());

        // The page reaches the activity through the object registered under the name "Media".
        MediaCenterWebInterface bridge = (MediaCenterWebInterface) shadowOf(webView).getJavascriptInterface("Media");
        bridge.templateReadyToLoadJSON();
        AppTestSupport.idle();
        // the page is handed nothing before the media center is there
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        fetches.release();
        // The first page carries a nextResultURL pointing to the second stub file.
        waitForScript(webView, "\"nextResultURL\":\"media-center_2.json\"");
        String firstPage = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(firstPage.startsWith("addJson("));
        assertTrue(firstPage.contains("Das Stadtfest in Bildern"));
        assertTrue(firstPage.contains("\"videoId\":\"400001\""));

        // The script handed after loadNext holds items from both pages, so the template gets the
        // combined list, and it has no nextResultURL, as no further page follows.
        bridge.loadNext("media-center_2.json");
        waitForScript(webView, "Interview mit der Trainerin");
        String bothPages = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(bothPages.contains("Das Stadtfest in Bildern"));
        assertTrue(bothPages.contains("Frühling im Stadtpark"));
        assertFalse(bothPages.contains("nextResultURL"));
    }

    @Test
    public void aGalleryOrVideoOfTheMediaCenterGoesThroughTheGateAndOpensBehindIt() {
        MediaCenterActivity media = Robolectric.buildActivity(MediaCenterActivity.class, mediaCenterIntent()).setup().get();
        // The action bar title is the media section's fixed German title.
        assertEquals("Mediathek", media.getSupportActionBar().getTitle());
        WebView webView = webViewOf(media);
        MediaCenterWebInterface bridge = (MediaCenterWebInterface) shadowOf(webView).getJavascriptInterface("Media");
        bridge.templateReadyToLoadJSON();
        // Waiting for addJson makes sure the listing is loaded, which startVideo below needs to
        // know which ids it lists.
        waitForScript(webView, "addJson(");
        // Drops the callback recorded when the drawer's media row passed the gate, so the counts
        // below start at zero.
        ShadowGate.sAsked.clear();

        // a gallery: the gate refuses and nothing opens; allowed, the gallery file opens
        bridge.openGallery("gallery_300001.json", "free");
        AppTestSupport.idle();
        // The gate was asked once and refused, so no activity is pending.
        assertEquals(1, ShadowGate.sAsked.size());
        assertNull(AppTestSupport.nextStartedActivity());
        // a second gallery asked for before the first is let through
        bridge.openGallery("gallery_300002.json", "free");
        AppTestSupport.idle();
        // Allowing the first callback opens the first file although a second gallery was asked for
        // later, so each callback carries its own file name.
        ShadowGate.sAsked.get(0).onAllowed(media);
        Intent gallery = AppTestSupport.nextStartedActivity();
        assertEquals(FullscreenGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("gallery_300001.json", gallery.getStringExtra(FullscreenGalleryFragment.ARG_FILE_NAME));

        // a video the media center does not list does not reach the gate
        bridge.startVideo("999999");
        AppTestSupport.idle();
        // The count stays at 2, the two gallery requests, because an unlisted id is dropped before
        // the gate.
        assertEquals(2, ShadowGate.sAsked.size());

        bridge.startVideo("400001");
        AppTestSupport.idle();
        assertEquals(3, ShadowGate.sAsked.size());
        assertNull(AppTestSupport.nextStartedActivity());
        // Index 2 is the callback of the listed video; allowing it starts the HTML5 video screen
        // with that Video as a parcelable extra.
        ShadowGate.sAsked.get(2).onAllowed(media);
        Intent video = AppTestSupport.nextStartedActivity();
        assertEquals(HTML5VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("400001", ((Video) video.getParcelableExtra(HTML5VideoFragment.VIDEO)).getVideoId());
    }

    @Test
    public void aVideoOpenedByItsIdIsHandedToTheTemplateOnceThePageIsReadyAlsoWithTrackingOn() throws Exception {
        // a user who allowed tracking; the video screen tracks the video it shows
        NewscloudTracker tracker = TrackingUtils.getTracker(RuntimeEnvironment.getApplication());
        // The finally block turns tracking off again, so later tests do not run with tracking on
        // even if an assertion here fails.
        tracker.toggleTracking(true);
        ActivityController<HTML5VideoActivity> controller;
        try {
            // as an article or the media center open a video behind the gate
            VideoActivity.openVideo(RuntimeEnvironment.getApplication(), "400002");
            Intent intent = AppTestSupport.nextStartedActivity();
            assertEquals(HTML5VideoActivity.class.getName(), intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(HTML5VideoActivity.class, intent).setup();
            AppTestSupport.idle();
        } finally {
            tracker.toggleTracking(false);
        }
        HTML5VideoActivity activity = controller.get();
        WebView webView = (WebView) activity.findViewById(R.id.videoWebView);
        assertEquals(activity.getString(R.string.video_template), shadowOf(webView).getLastLoadedUrl());
        // before the page is ready it is only asked whether it is
        assertEquals("isReady();", shadowOf(webView).getLastEvaluatedJavascript());

        final VideoWebInterface bridge = (VideoWebInterface) shadowOf(webView).getJavascriptInterface("Video");
        // Once ready, the video's JSON is passed to playVideo.
        bridge.templateReadyToLoadJSON();
        AppTestSupport.idle();
        String played = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(played, played.startsWith("playVideo( "));
        assertTrue(played, played.contains("\"videoId\":\"400002\""));

        // the page reports the video loaded from the bridge's own thread, and the user leaves at once
        final Throwable[] failed = new Throwable[1];
        // Calls into a JavaScript interface arrive off the main thread, so jsonLoaded is called
        // from a thread of its own.
        Thread bridgeThread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    bridge.jsonLoaded();
                } catch (Throwable t) {
                    // An exception on another thread would not fail the test, so it is kept and
                    // asserted null after join.
                    failed[0] = t;
                }
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        assertNull(failed[0]);
        // stopVideo must finish the activity, checked right after idling.
        bridge.stopVideo();
        AppTestSupport.idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Running delayed main-thread work for half a second after destroy checks that nothing
        // posted earlier fails once the screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // ------------------------------------------------------------------------------------------

    /** The drawer's media row behind the gate, as MainActivityTest opens a section. */
    private static Intent mediaCenterIntent() {
        // A new MainActivity whose start section is refused, just as in setUp of MainActivityTest.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        // Consumes the login intent of that refusal, so the next started activity is the one the
        // media row causes.
        assertEquals(AuthActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
        // Yields the intent the media row starts once its gate check is allowed.
        Intent next = AppTestSupport.sectionBehindGate(main, NavigationItems.SECTION_MEDIA);
        assertEquals(MediaCenterActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static WebView webViewOf(MediaCenterActivity media) {
        return (WebView) media.findViewById(R.id.webview);
    }

    private static void waitForScript(final WebView webView, final String part) {
        // On timeout the message shows the last script handed, which is what one needs to see when
        // the expected part never appears.
        assertTrue("page handed: " + shadowOf(webView).getLastEvaluatedJavascript(),
                AppTestSupport.waitFor(new Callable<Boolean>() {
                    @Override public Boolean call() {
                        String js = shadowOf(webView).getLastEvaluatedJavascript();
                        return js != null && js.contains(part);
                    }
                }));
    }

    /** Starts the gallery the opener asked for and waits until its images are in the pager. */
    private static FullscreenGalleryActivity startedGallery() {
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(FullscreenGalleryActivity.class.getName(), next.getComponent().getClassName());
        FullscreenGalleryActivity gallery = Robolectric.buildActivity(FullscreenGalleryActivity.class, next).setup().get();
        final ViewPager pager = pagerOf(gallery);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // A non-empty adapter is not enough on its own; at least one child view means the
                // pager has laid out a page.
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0;
            }
        }));
        return gallery;
    }

    private static ViewPager pagerOf(FullscreenGalleryActivity gallery) {
        return (ViewPager) gallery.findViewById(R.id.pager);
    }

    private static View currentPage(ViewPager pager) {
        return page(pager, pager.getCurrentItem());
    }

    /** The page at a position the pager keeps (the current one and its neighbours). */
    private static View page(ViewPager pager, int position) {
        // The cast assumes the adapter's items are fragments; for a position the pager keeps,
        // instantiateItem returns the existing fragment, whose view is the one on screen, while a
        // position outside that range fails assertNotNull.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        assertNotNull(page.getView());
        return page.getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Keeps background tasks until release(), then runs them and later ones on their own threads. */
    private static class HeldExecutor implements Executor {
        private final List<Runnable> mHeld = new ArrayList<>();
        /**
         * Both fields are guarded by the instance lock through the synchronized methods.
         */
        private boolean mReleased;

        @Override
        public synchronized void execute(Runnable task) {
            if (mReleased) {
                // After release each task gets its own new thread with no pooling, so later tasks
                // never wait on earlier ones.
                new Thread(task).start();
            } else {
                mHeld.add(task);
            }
        }

        synchronized void release() {
            mReleased = true;
            // Starting and clearing happen under the lock, so an execute during release waits and
            // then goes straight to a thread.
            for (Runnable task : mHeld) {
                new Thread(task).start();
            }
            mHeld.clear();
        }
    }

    /** Notes each callback handed to the gate, which then decides as always. */
    @Implements(Authenticator.class)
    public static class ShadowGate {
        /**
         * Static because Robolectric creates a shadow per Authenticator, and the test must see
         * callbacks from whichever instance was asked.
         */
        static final List<Authenticator.OnAuthenticationFinished> sAsked = new ArrayList<>();

        @RealObject
        private Authenticator mReal;

        @Implementation
        public void checkSection(int position, Authenticator.OnAuthenticationFinished callback,
                                 String docType, String ressortName, String sectionId) {
            // Recorded before the real check, so refused requests are noted as well as allowed
            // ones.
            sAsked.add(callback);
            // The @Direct reflector calls the real checkSection past this shadow, which would
            // otherwise call itself again.
            reflector(GateReflector.class, mReal).checkSection(position, callback, docType, ressortName, sectionId);
        }
    }

    @ForType(Authenticator.class)
    interface GateReflector {
        @Direct
        void checkSection(int position, Authenticator.OnAuthenticationFinished callback,
                          String docType, String ressortName, String sectionId);
    }
}
