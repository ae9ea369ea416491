package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.app.Fragment;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branetra.auth.evolver.EvolverHelper;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.model.Article;
import com.branetra.news.modules.article.ArticleWebInterface;
import com.branetra.news.modules.epaper.ExternalEpaper;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.modules.weather.WeatherActivity;
import com.branetra.news.modules.weather.WeatherWebInterface;
import com.branetra.news.modules.webview.AboServiceActivity;
import com.branetra.news.modules.webview.HelpActivity;
import com.branetra.news.modules.webview.HelpFragment;
import com.branetra.news.modules.webview.WebViewActivity;
import com.branetra.news.modules.webview.WebViewFragment;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.standin.StandInServer;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/** The small screens and dialogs: font size, help, subscription service, web page, weather, e-paper, reporter, tutorial, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The application Robolectric creates for the running test. It is cast to CustomApplication so
     * tests can read the app's own fields, such as startTemplateLoadingComplete and
     * mLastOfflineDialogShown.
     */
    private final CustomApplication mApp = (CustomApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIns();
        // the app's singletons outlive a test's application; each test starts from its own
        AppTestSupport.resetStatic(GlobalSettings.class, "instance");
        AppTestSupport.resetStatic(TutorialSettings.class, "instance");
        AppTestSupport.resetStatic(MiscUtils.class, "instance");
        AppTestSupport.resetStatic(TrackingUtils.class, "tracker");
        // EventBus's default instance too: it keeps the screens of earlier tests and a poster whose message was dropped
        AppTestSupport.resetStatic(EventBus.class, "defaultInstance");
        // This is a plain static field that the resetStatic calls above do not cover. Without this
        // line, a value left by an earlier test would carry into the next one.
        MiscUtils.IS_TUTORIAL_OPEN = false;
    }

    @Test
    public void theChosenFontSizeIsKeptAndHandedToTheArticleTemplate() {
        // The screen offers three sizes, one row each. checkBox picks the check box inside a given
        // row.
        FontActivity font = Robolectric.buildActivity(FontActivity.class).setup().get();
        // default 18 of 14,18,22: the middle row is checked
        assertTrue(checkBox(font, R.id.mediumContainer).isChecked());
        // The click does not write the setting directly. It starts SettingsService with a save
        // action, which is picked up next.
        font.findViewById(R.id.largeContainer).performClick();
        assertFalse(checkBox(font, R.id.mediumContainer).isChecked());

        // Robolectric only records started services. The test therefore runs the IntentService
        // itself, so the size reaches GlobalSettings.
        Intent save = shadowOf(mApp).getNextStartedService();
        assertEquals("com.branetra.news.utils.cache.action.SAVE_CURRENT_FONT_SIZE", save.getAction());
        Robolectric.buildIntentService(SettingsService.class, save).create().handleIntent();
        // The zoom is stored as a string, and 22 is the large row's size.
        assertEquals("22", GlobalSettings.getInstance(mApp).getCurrentZoom());

        // the screen opened again shows the kept size, and an article page gets it
        FontActivity again = Robolectric.buildActivity(FontActivity.class).setup().get();
        // A new FontActivity reads the stored 22 and checks the large row instead of the default
        // middle one.
        assertTrue(checkBox(again, R.id.largeContainer).isChecked());
        final List<String> handed = new ArrayList<>();
        // initCurrentZoom is given 18, yet the page receives 22, so in this case the stored size
        // wins over the argument. TemplateCallback collects the javascript: URL the bridge loads.
        new ArticleWebInterface(again, new TemplateCallback(handed)).initCurrentZoom("18");
        assertEquals("javascript:initFontSize(22);", handed.get(0));
    }

    @Test
    public void helpOpensTheHelpPageAndALinkToTheSitesRootClosesIt() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Hilfe", help.getSupportActionBar().getTitle());
        HelpFragment fragment = (HelpFragment) help.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The fragment loads the help_url resource as soon as it is built, with no further action
        // by the test.
        assertEquals(help.getString(R.string.help_url), shadowOf(webView(fragment)).getLastLoadedUrl());

        // another page stays inside; the root of the same host closes the screen, another host's root does not
        assertFalse(fragment.shouldOverrideUriLoading(Uri.parse("http://127.0.0.1:18080/web/aboservice.html")));
        // The port and path are the same, and localhost names the same machine, yet the screen
        // stays open. The check therefore compares the host as written.
        assertFalse(fragment.shouldOverrideUriLoading(Uri.parse("http://localhost:18080/")));
        assertFalse(help.isFinishing());
        // A true result means the fragment takes over this load itself, which here means finishing
        // the activity.
        assertTrue(fragment.shouldOverrideUriLoading(Uri.parse("http://127.0.0.1:18080/")));
        assertTrue(help.isFinishing());
    }

    @Test
    public void theSubscriptionServicePageGetsSessionAndLoginOnlyWhenLoggedIn() {
        // aboServiceUrl builds a fresh screen each time, so this URL reflects the logged-out state
        // before any login below.
        String loggedOut = aboServiceUrl();
        // When logged out, both parameters are still present, only empty, rather than being left
        // out of the URL.
        assertEquals("http://127.0.0.1:18080/web/aboservice.html?session=&login=", loggedOut);

        // a login through the login page's bridge stores the session
        EvolverHelper.JSInterface bridge = new EvolverHelper(mApp, "standin-tracking")
                .createInterface(new WebView(mApp));
        // The login finishes asynchronously. The test therefore polls SharedPreferences until the
        // hash appears instead of asserting straight away.
        bridge.dispatchLogin("leser@example.org", "geheim", "loggedIn");
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return mApp.getSharedPreferences("EvolverHelper", 0).getString("EvolverHelper_hash", null) != null;
            }
        }));
        // Both stored values are read back so they can be found inside the session parameter.
        String hash = mApp.getSharedPreferences("EvolverHelper", 0).getString("EvolverHelper_hash", null);
        String token = mApp.getSharedPreferences("EvolverHelper", 0).getString("EvolverHelper_token", null);

        Uri loggedIn = Uri.parse(aboServiceUrl());
        assertEquals("leser@example.org", loggedIn.getQueryParameter("login"));
        // three random characters around hash and token: xxx<hash>_xxx<token>xxx
        String session = loggedIn.getQueryParameter("session");
        // For a hash of length h, the hash sits at indexes 3 to 3+h, and the token starts at h+7
        // (underscore plus three characters). For example, with h=4 and a 5-character token, the
        // session is 19 long, the hash fills 3..7 and the token fills 11..16, which is 19-3.
        assertEquals(hash, session.substring(3, 3 + hash.length()));
        assertEquals(token, session.substring(hash.length() + 7, session.length() - 3));
    }

    /**
     * Builds a new subscription-service screen, checks its title, and returns the first URL its
     * WebView loads. It polls because that load happens after setup returns, since the URL
     * includes login data read at that point.
     */
    private String aboServiceUrl() {
        AboServiceActivity abo = Robolectric.buildActivity(AboServiceActivity.class).setup().get();
        assertEquals("Abo-Service", abo.getSupportActionBar().getTitle());
        final WebView webView = webView(abo.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        }));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void aWebScreenCancelsAPageWhoseCertificateFailsEvenOnTheTestHost() {
        AboServiceActivity abo = Robolectric.buildActivity(AboServiceActivity.class).setup().get();
        WebView webView = webView(abo.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        final List<String> answers = new ArrayList<>();
        // A handler that only records which answer the page's WebViewClient gives. Overriding both
        // methods means no real connection is proceeded or cancelled.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() {
                answers.add("proceed");
            }
            @Override public void cancel() {
                answers.add("cancel");
            }
        };
        // The error goes straight into the client that the fragment installed on its WebView. The
        // certificate is null and the URL is a test host, so no detail of the certificate or host
        // can earn a proceed.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://abo-test.news.example/abo"));
        // Exactly one answer, and it is cancel: proceed is not called at all, not even in
        // addition.
        assertEquals(Collections.singletonList("cancel"), answers);
    }

    @Test
    public void theRainRadarTileOpensItsPageInTheWebScreen() {
        // as the start page's action tile starts it
        Intent intent = new Intent(mApp, WebViewActivity.class);
        // WebViewActivity reads the page to show from the ARG_URL extra.
        intent.putExtra("ARG_URL", mApp.getString(R.string.regenRadarUrl));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(fragment instanceof WebViewFragment);
        assertEquals("http://127.0.0.1:18080/web/regenradar.html", shadowOf(webView(fragment)).getLastLoadedUrl());
        // The activity passes the URL on to its fragment as an argument, as well as having it
        // loaded.
        assertEquals("http://127.0.0.1:18080/web/regenradar.html", fragment.getArguments().getString(WebViewFragment.ARG_URL));
        // The web screen locks itself to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // the loading overlay shown while the view is made is gone again
        assertNull(activity.mLoadingDialog);
    }

    @Test
    public void theWeatherScreenLoadsItsTemplateWhichReportsBackOverItsBridge() {
        // MainActivity starts it for SECTION_WEATHER
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        assertEquals("Wetter", weather.getSupportActionBar().getTitle());
        WebView webView = webView(weather.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        // The weather page is a template bundled in the app's assets, not a remote page.
        assertEquals("file:///android_asset/www/weather_template.html", shadowOf(webView).getLastLoadedUrl());

        // The fragment registers its bridge under the JavaScript name Weather, and the test calls
        // it the way the page's script would.
        WeatherWebInterface bridge = (WeatherWebInterface) shadowOf(webView).getJavascriptInterface("Weather");
        // Cleared first, so the assertion below proves this bridge set the flag and not an earlier
        // screen.
        mApp.startTemplateLoadingComplete.set(false);
        bridge.templateReadyToLoadJSON();
        bridge.complete();
        // Runs any work the bridge posted to the main looper before the flag is checked.
        AppTestSupport.idle();
        assertTrue(mApp.startTemplateLoadingComplete.get());
        // the fragment has no data of its own to hand over: the template loads its forecast itself
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void theEPaperRowOpensThePromoScreenWhenTheAppIsMissingAndItsStoreLinkFallsBackToTheWeb() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        AppTestSupport.nextStartedActivity(); // the gate's refusal of the start section
        // The device has no e-paper app, so choosing the e-paper section starts the ExternalEpaper
        // promo screen.
        main.onNavigationDrawerItemSelected(NavigationItems.SECTION_E_PAPER);
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(ExternalEpaper.class.getName(), next.getComponent().getClassName());

        ExternalEpaper promo = Robolectric.buildActivity(ExternalEpaper.class, next).setup().get();
        List<String> texts = AppTestSupport.visibleTexts(promo);
        // Passing all visible texts as the message shows what the screen did show if the heading
        // is missing.
        assertTrue(texts.toString(), texts.contains("Die Zeitung als E-Paper"));
        assertTrue(texts.contains(promo.getString(R.string.externalEpaperInstallNow)));

        // no store app on this device: the store's web page opens instead
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(promo.getString(R.string.externalEpaperStoreFallbackUrl)));
        // A browser-like entry registered for exactly the fallback web intent, so that intent is
        // the only one that resolves.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checking on, starting an intent that nothing resolves fails as it would on a
        // device. Only the web intent registered above can start.
        shadowOf(mApp).checkActivities(true);
        promo.findViewById(R.id.txt_goto_store).performClick();
        Intent store = shadowOf(promo).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/web/epaper-store.html", store.getDataString());
    }

    @Test
    public void theReporterSendsTextPhoneEmailAndPictureAndSaysWhenSendingFails() throws Exception {
        // Cleared so the message count at the end covers only this test.
        StandInServer.clearReceivedMessages();
        final ReporterActivity reporter = Robolectric.buildActivity(ReporterActivity.class).setup().get();
        // no text: nothing is sent
        reporter.findViewById(R.id.reporter_send).performClick();
        // An empty text puts an error on the field and sends nothing, which the final count of one
        // also confirms.
        assertNotNull(((EditText) reporter.findViewById(R.id.reporter_text)).getError());

        ((EditText) reporter.findViewById(R.id.reporter_text)).setText("Baustelle am Markt");
        ((EditText) reporter.findViewById(R.id.reporter_phone)).setText("0123 456");
        ((EditText) reporter.findViewById(R.id.reporter_email)).setText("leser@example.org");
        reporter.findViewById(R.id.reporter_pick_image).performClick();
        // The picture is chosen through a GET_CONTENT request for a result. The test plays the
        // gallery and answers it below.
        Intent pick = shadowOf(reporter).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // a picture from a gallery app's provider
        Uri picture = Uri.parse("content://com.example.gallery/pictures/1");
        // The shadow content resolver serves exactly five bytes for this URI, so the uploaded size
        // can be checked precisely.
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(picture, new Supplier<InputStream>() {
            @Override public InputStream get() {
                return new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5});
            }
        });
        shadowOf(reporter).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        reporter.findViewById(R.id.reporter_send).performClick();
        // The screen finishes only after a successful send, which runs asynchronously, hence the
        // polling.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return reporter.isFinishing();
            }
        }));
        List<StandInServer.ReceivedMessage> messages = StandInServer.receivedMessages();
        assertEquals(1, messages.size());
        assertEquals("Baustelle am Markt", messages.get(0).getBody());
        assertEquals("0123 456", messages.get(0).getTelefon());
        assertEquals("leser@example.org", messages.get(0).getEmail());
        assertEquals("image", AppTestSupport.fieldOf(messages.get(0), "imagePartName"));
        assertEquals(5, AppTestSupport.fieldOf(messages.get(0), "imageBytes"));

        // the mail service is down: the screen stays with its text and says so
        final ReporterActivity second = Robolectric.buildActivity(ReporterActivity.class).setup().get();
        ((EditText) second.findViewById(R.id.reporter_text)).setText("Noch eine Nachricht");
        StandInServer.stop();
        try {
            second.findViewById(R.id.reporter_send).performClick();
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
                }
            }));
        } finally {
            AppTestSupport.startStandIns();
        }
        assertEquals(second.getString(R.string.reporter_send_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(second.isFinishing());
        // Still one message: the failed send added nothing.
        assertEquals(1, StandInServer.receivedMessages().size());
    }

    @Test
    public void eachTutorialOpensOnceUntilTappedAway() {
        MiscUtils utils = MiscUtils.getInstance(mApp);
        android.os.Handler handler = new android.os.Handler();
        // Going by the texts checked below, 2 is the home tutorial and 0 is the article tutorial.
        // The delay of 0 lets one idle run the posted open.
        utils.openTutorialScreen(2, handler, 0);
        AppTestSupport.idle();
        Intent home = AppTestSupport.nextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), home.getComponent().getClassName());
        // while one is open no other opens
        utils.openTutorialScreen(0, handler, 0);
        AppTestSupport.idle();
        // nextStartedActivity yields null here because no activity was started.
        assertNull(AppTestSupport.nextStartedActivity());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, home).setup().get();
        assertTrue(AppTestSupport.visibleTexts(tutorial).contains(mApp.getString(R.string.tutorial_home_text)));
        // Tapping the tutorial's main view closes it and records that tutorial as shown.
        tutorial.findViewById(R.id.mainTutorial).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(TutorialSettings.getInstance(mApp).didShowTutorial(2));

        // shown once: the home tutorial does not come again, the article tutorial does
        utils.openTutorialScreen(2, handler, 0);
        AppTestSupport.idle();
        // Only tutorial 2 is marked shown, so only that one is suppressed from now on.
        assertNull(AppTestSupport.nextStartedActivity());
        utils.openTutorialScreen(0, handler, 0);
        AppTestSupport.idle();
        Intent article = AppTestSupport.nextStartedActivity();
        TutorialActivity articleTutorial = Robolectric.buildActivity(TutorialActivity.class, article).setup().get();
        assertTrue(AppTestSupport.visibleTexts(articleTutorial).contains(mApp.getString(R.string.tutorial_article_text)));
    }

    @Test
    public void theTrackingConsentAcceptedSwitchesTrackingOnAndThanks() {
        consentScreen();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        // The consent text is the advanced bundled HTML page, shown in a WebView inside the
        // dialog's layout.
        WebView text = (WebView) consent.findViewById(R.id.trackingContent);
        assertEquals("file:///android_asset/www/tracking_dialog_advanced.html", shadowOf(text).getLastLoadedUrl());

        // Accepting enables tracking and also clears the flag that would ask again.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        assertFalse(GlobalSettings.getInstance(mApp).needsToDisplayTrackingDialog());
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.tracking_dialog_thankyou_text), shadowOf(thanks).getMessage().toString());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(thanks.isShowing());

        // answered: a new resume asks no more
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle();
        // The thanks dialog is still the latest one, so the new MainActivity showed no consent
        // dialog.
        assertEquals(thanks, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theTrackingConsentRefusedKeepsTrackingOffWithoutThanks() {
        consentScreen();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Refusing is recorded as an answer too, so needsToDisplayTrackingDialog turns false even
        // though tracking stays off.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(consent.isShowing());
        assertFalse(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        assertFalse(GlobalSettings.getInstance(mApp).needsToDisplayTrackingDialog());
        // The consent dialog is still the latest one, so no thanks dialog followed the refusal.
        assertEquals(consent, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** MainActivity once the home tutorial has been seen: on resume it asks for the tracking consent. */
    private void consentScreen() {
        // Uses the same id 2 that openTutorialScreen uses for the home tutorial.
        TutorialSettings.getInstance(mApp).markTutorialAsShown(2);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle();
    }

    @Test
    public void theTrackingSettingsDialogStoresTheCheckBox() {
        // opened from an article page's tracking link (OnToggleTrackingDialogEvent)
        DialogActionBarActivity activity = Robolectric.buildActivity(FontActivity.class).setup().get();
        activity.createSimpleTrackingDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox box = (CheckBox) dialog.findViewById(R.id.checkTrackingActive);
        // The box starts unchecked because tracking is off in the settings cleared by setUp.
        assertFalse(box.isChecked());
        assertEquals("file:///android_asset/www/tracking_dialog_simple.html",
                shadowOf((WebView) dialog.findViewById(R.id.trackingContent)).getLastLoadedUrl());
        box.performClick();
        // The box's state is only stored once the positive button is pressed. The dialog then
        // closes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        assertTrue(GlobalSettings.getInstance(mApp).isTrackingEnabled());
    }

    @Test
    public void theOfflineDialogComesAtMostEveryTwoMinutesUnlessForced() {
        DialogActionBarActivity activity = Robolectric.buildActivity(FontActivity.class).setup().get();
        activity.openOfflineDialog(R.string.device_is_offline_complete, false);
        AppTestSupport.idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.device_is_offline_complete), shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // After the first dialog is confirmed, the application holds a time within the last
        // minute. The application outlives the activity, so this time applies to every screen.
        assertTrue(mApp.mLastOfflineDialogShown.isAfter(DateTime.now().minusMinutes(1)));

        activity.openOfflineDialog(R.string.device_is_offline_complete, false);
        AppTestSupport.idle();
        // A second unforced call within the interval shows nothing new, so the first dialog is
        // still the latest.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        // Passing true skips the interval check and shows a new dialog at once.
        activity.openOfflineDialog(R.string.device_is_offline_complete, true);
        AppTestSupport.idle();
        assertTrue(first != ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anAlertFillsItsMessageWithTheFormatStringsAndReplacesTheOpenOne() {
        DialogActionBarActivity activity = Robolectric.buildActivity(FontActivity.class).setup().get();
        activity.openAlertDialog(R.string.info, R.string.device_is_offline);
        AppTestSupport.idle();
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        // The downloadFailed string is a format whose placeholders take the two following strings.
        // This gives message_media, the fixed text, and device_is_offline, as the expected message
        // below spells out.
        activity.openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_media, R.string.device_is_offline);
        AppTestSupport.idle();
        AlertDialog formatted = ShadowAlertDialog.getLatestAlertDialog();
        // Opening a second alert dismisses the open one rather than stacking the two.
        assertFalse(plain.isShowing());
        assertEquals(mApp.getString(R.string.message_media) + " konnte nicht geladen werden. " + mApp.getString(R.string.device_is_offline),
                shadowOf(formatted).getMessage().toString());
    }

    @Test
    public void aConnectivityBroadcastReloadsOnlyWhenConnectedAndTheScreenWantsIt() {
        // as the start, article and pager screens register their LoadingBroadcastReceiver
        final int[] loads = new int[1];
        // One-element arrays let the anonymous receiver count loads and let the test switch the
        // condition from outside.
        final boolean[] wanted = {true};
        NetworkBroadcastReceiver receiver = new NetworkBroadcastReceiver() {
            @Override protected boolean condition() {
                return wanted[0];
            }

            @Override protected void loadContent() {
                loads[0]++;
            }
        };
        // Robolectric's default active network counts as connected. The disconnected info is built
        // by hand.
        ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // A broadcast with no network info extra triggers no load.
        receiver.onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        receiver.onReceive(mApp, connectivityChange(disconnected));
        assertEquals(0, loads[0]);
        receiver.onReceive(mApp, connectivityChange(connected));
        assertEquals(1, loads[0]);
        wanted[0] = false;
        receiver.onReceive(mApp, connectivityChange(connected));
        // Connected, but condition() is now false, so loadContent is not called and the count
        // stays at 1.
        assertEquals(1, loads[0]);
    }

    /**
     * A connectivity broadcast that carries the given NetworkInfo in the EXTRA_NETWORK_INFO extra.
     */
    private static Intent connectivityChange(NetworkInfo info) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    // ---------------------------------------------------------------------------------------

    private static CheckBox checkBox(Activity activity, int row) {
        // Each size row is a container whose check box has the id active, so the row id decides
        // which box is found.
        return (CheckBox) activity.findViewById(row).findViewById(R.id.active);
    }

    private static WebView webView(Fragment fragment) {
        // Needs the fragment's view to be created already. getView returns null before that, and
        // this cast would then throw.
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    /** An article page's side of its template bridge: keeps what is handed to the page. */
    private static class TemplateCallback implements ArticleWebInterface.Callback {
        /**
         * The list is shared with the test, which reads the handed URLs after the bridge call.
         */
        private final List<String> mHanded;

        TemplateCallback(List<String> handed) {
            mHanded = handed;
        }

        @Override public void loadUrl(String url) {
            mHanded.add(url);
        }

        /**
         * Only loadUrl matters for the zoom call. The remaining methods return null or 0, or do
         * nothing.
         */
        @Override public String getFileName() {
            return null;
        }

        @Override public void setTemplateLoaded(boolean loaded) {
        }

        @Override public void handleTemplateState() {
        }

        @Override public Article getArticleObject() {
            return null;
        }

        @Override public long getGalleryFragmentId() {
            return 0;
        }

        @Override public void openGalleryWithNodeId(String nodeId, String title) {
        }

        @Override public void openVideoWithNodeId(String nodeId) {
        }

        @Override public void jsonLoaded() {
        }
    }
}
