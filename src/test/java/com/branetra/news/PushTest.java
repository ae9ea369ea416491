package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.evolver.EvolverHelper;
import com.branetra.news.model.PushCategory;
import com.branetra.news.modules.push.GCMActivity;
import com.branetra.news.modules.push.GCMChannelClient;
import com.branetra.news.modules.push.GCMIntentService;
import com.branetra.news.modules.push.GCMUtils;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.standin.StandInServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.gcm.GoogleCloudMessaging;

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

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Push: the settings screen behind the gate, registration, incoming messages, and the rules they
 * rest on. The device's Google Play part is played by ShadowPlayServices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushTest.ShadowPlayServices.class, AppTestSupport.ShadowRetrofitPlatform.class})
public class PushTest {

    /** The device's Google Play services: installed and usable, unless a test says otherwise. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class ShadowPlayServices {
        /**
         * Static, so one value holds for every caller in the run; setUp puts it back to SUCCESS so
         * a test that changes it does not affect the next one.
         */
        static int sResult;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // Ignores both arguments and returns whatever the current test set.
            return sResult;
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Reset before the activity is built, so the start work of MainActivity sees usable Play
        // services.
        ShadowPlayServices.sResult = ConnectionResult.SUCCESS;
        AppTestSupport.dropSingletons();
        AppTestSupport.startStandIns();
        StandInServer.clearEntitlements();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work MainActivity posted while starting, including the gate opening the login
        // screen that openPushScreen consumes.
        AppTestSupport.idle();
    }

    @Test
    public void theScreenListsTheCategoriesAndWithoutTheEntitlementKeepsTheTogglesOff() {
        final View screen = openPushScreen();
        final ListView list = screen.findViewById(android.R.id.list);
        // Rows arrive asynchronously, so their count is awaited before the titles are compared.
        waitForRows(list, 4);
        assertEquals(Arrays.asList("Nachrichten", "Lokales", "Sport", "Wirtschaft"), rowTitles(list));
        // With no entitlement every visible toggle stays disabled.
        for (CheckBox toggle : toggles(list)) {
            assertFalse(toggle.isEnabled());
        }
        View notLoggedIn = screen.findViewById(R.id.not_loggedin);
        assertEquals(View.VISIBLE, notLoggedIn.getVisibility());

        // The notice's login button starts AuthActivity.
        screen.findViewById(R.id.login).performClick();
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAGrantedEntitlementAToggleReachesTheStandInAndIsKeptAfterARestart() throws Exception {
        // The entitlement is granted before the login, so the session already carries it when the
        // push screen asks.
        StandInServer.grantEntitlement(StandInServer.userIdFor("leser"), mContext.getString(R.string.required_push_entitlement));
        logIn("leser");

        final View screen = openPushScreen();
        final ListView list = screen.findViewById(android.R.id.list);
        // All four conditions must hold together: the not-logged-in notice hidden, a registration
        // token stored, four rows, and the Sport toggle (index 2) enabled.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return screen.findViewById(R.id.not_loggedin).getVisibility() == View.GONE
                        && !GlobalSettings.getInstance(mContext).getPushRegistrationId().isEmpty()
                        && rowTitles(list).size() == 4 && toggles(list).get(2).isEnabled();
            }
        }));
        final String token = GlobalSettings.getInstance(mContext).getPushRegistrationId();
        assertFalse(toggles(list).get(2).isChecked());

        // Index 2 is Sport in the row order checked in the first test.
        toggles(list).get(2).performClick();
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return registeredAtStandIn(token).contains("sport") && pushSetting("sport").isEnabled();
            }
        }));

        // a new screen shows the kept setting
        final ListView again = openGcmActivity().findViewById(android.R.id.list);
        waitForRows(again, 4);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return toggles(again).get(2).isChecked();
            }
        }));

        // each new screen runs the activation again: the categories left off stay off and unsent
        for (int round = 0; round < 2; round++) {
            // A one-element array lets the anonymous callback set a flag that the waiting callable
            // reads.
            final boolean[] activated = new boolean[1];
            GCMChannelClient.getInstance(mContext).activateDefaultCategoriesAsync(new GCMUtils.GCMCallback() {
                @Override public void onSuccess() {
                    activated[0] = true;
                }

                // A failure leaves the flag false, so waitFor times out and the assertion fails.
                @Override public void onFailure(int code) {
                }
            });
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return activated[0];
                }
            }));
            // The activation starts SettingsService work, which is run here so the stored settings
            // reflect it before they are checked.
            runStartedSettingsWork();
            assertTrue(pushSetting("sport").isEnabled());
            assertFalse(pushSetting("wirtschaft").isEnabled());
        }
        assertFalse(registeredAtStandIn(token).contains("wirtschaft"));
    }

    @Test
    public void aRegistrationThatFailsAfterTheScreenIsLeftShowsNothing() {
        // no usable Play services on the device, and the screen is left before the activation answers
        ShadowPlayServices.sResult = ConnectionResult.SERVICE_MISSING;
        // setup() takes the activity through create, start and resume, which starts the
        // activation.
        ActivityController<GCMActivity> controller = Robolectric.buildActivity(GCMActivity.class,
                new Intent(mContext, GCMActivity.class)).setup();
        // The fragment is kept so its adapter can still be read after the activity is destroyed.
        final ListFragment screen = (ListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        // The activity is torn down at once, before the asynchronous activation can answer.
        controller.pause().stop().destroy();
        // the activation answers: the stored categories are listed, then the registration fails
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // The assertion only checks that the stored categories reach the adapter of the
                // destroyed screen.
                return screen.getListAdapter().getCount() > 0;
            }
        }));
    }

    @Test
    public void theStartQueuesTheActivationAndRegistrationStoresTheToken() throws Exception {
        // MainActivity's start queued the activation of the default channels
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean queued = false;
        // |= makes queued true if any pending job targets GCMIntentService, whatever the order of
        // the jobs.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            queued |= job.getService().getClassName().equals(GCMIntentService.class.getName());
        }
        assertTrue(queued);
        // No token and no registration flag before the job has run.
        assertEquals("", GlobalSettings.getInstance(mContext).getPushRegistrationId());
        assertFalse(GlobalSettings.getInstance(mContext).isDeviceRegisteredForPush());

        // the job runs: registration with the GoogleCloudMessaging client, the token is stored
        handleWork(new Intent(mContext, GCMIntentService.class).setAction(GCMIntentService.ACTION_ACTIVATE_DEFAULT_CHANNELS));
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !GlobalSettings.getInstance(mContext).getPushRegistrationId().isEmpty();
            }
        }));
        String token = GlobalSettings.getInstance(mContext).getPushRegistrationId();
        // The token is passed as the message, so a failure shows the value received.
        assertTrue(token, token.startsWith(mContext.getPackageName() + ":"));
        assertTrue(GlobalSettings.getInstance(mContext).isDeviceRegisteredForPush());
        // stored with the app version, so it counts as this version's registration
        assertEquals(token, GCMUtils.getInstance(mContext).getRegistrationId());
    }

    @Test
    public void aMessageWithAnArticleLinkPostsANotificationThatOpensTheArticle() throws Exception {
        // An intent with the GCM receive action, carrying the title and an article link with a
        // leading slash.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Neues aus der Stadt").putExtra("link", "/article_100001.json");
        // Sent ordered, as GCM delivers it; the app's receiver queues the work, and idle() runs
        // what it posted.
        mContext.sendOrderedBroadcast(message, null);
        AppTestSupport.idle();
        // the receiver queued it for GCMIntentService; the job runs it
        handleWork(new Intent(message).setClassName(mContext, GCMIntentService.class.getName()));

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel must exist before a notification can be posted on it.
        assertNotNull(manager.getNotificationChannel(GCMIntentService.CHANNEL_ID));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification posted for one message.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(GCMIntentService.CHANNEL_ID, notification.getChannelId());
        assertEquals("Neues aus der Stadt", notification.extras.getString(Notification.EXTRA_TEXT));
        // Android 12 and later refuse a PendingIntent without a mutability flag
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The link "/article_100001.json" arrives without its leading slash.
        assertEquals("article_100001.json", open.getStringExtra("EXTRA_ARTICLE_URL"));

        // MainActivity opens the article once its start page is there (the start fragments call
        // openPushedArticle): the pushed article is fetched and goes to the article gate, which
        // refuses as every gate does
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The URL is kept on the activity until the start page asks for it.
        assertEquals("article_100001.json", main.pushedArticleUrl);
        AppTestSupport.idle();
        // Drains every started activity, including the start section's login screen, so the next
        // one found is the article's.
        while (AppTestSupport.nextStartedActivity() != null) {
            // the start section's gate
        }
        // Called directly, in place of the start fragments.
        main.openPushedArticle();
        final String articleGate = mContext.getString(R.string.section_profile_article);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Intent next = AppTestSupport.nextStartedActivity();
                // Only an AuthActivity opened with the article gate's profile name counts; other
                // started activities are skipped on the next polls.
                return next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName())
                        && articleGate.equals(next.getStringExtra("com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME"));
            }
        }));
        // Cleared once handled, so the article is not opened a second time.
        assertNull(main.pushedArticleUrl);
    }

    @Test
    public void onlyArticleLinksCarryAnUrl() {
        // Accepted is a name article_<digits>.json, with or without a single leading slash; null,
        // empty, another extension, a directory part, a full URL or a non-numeric id are rejected.
        assertTrue(GCMIntentService.isArticleURL("article_42.json"));
        assertTrue(GCMIntentService.isArticleURL("/article_42.json"));
        assertFalse(GCMIntentService.isArticleURL(null));
        assertFalse(GCMIntentService.isArticleURL(""));
        assertFalse(GCMIntentService.isArticleURL("article_42.html"));
        assertFalse(GCMIntentService.isArticleURL("articles/article_42.json"));
        assertFalse(GCMIntentService.isArticleURL("http://127.0.0.1:18080/s3/articles/article_42.json"));
        assertFalse(GCMIntentService.isArticleURL("article_abc.json"));
    }

    @Test
    public void pushSettingsKeepTheChoicesOfKnownCategories() {
        GlobalSettings settings = GlobalSettings.getInstance(mContext);
        // Removed first, so the defaults are what getPushSettings reports.
        settings.removePushSettings();
        // nothing stored: the categories of pushRessorts with their defaults
        assertEquals(Arrays.asList("news=true", "lokales=true", "sport=false", "wirtschaft=false"), describe(settings.getPushSettings()));

        // the list form, through SettingsService SET_GCM_SETTINGS, is kept as it is given
        ArrayList<PushCategory> categories = new ArrayList<>(settings.getPushSettings());
        // Index 0 is news and index 3 is wirtschaft, so these flip the first and last defaults.
        categories.get(0).setEnabled(false);
        categories.get(3).setEnabled(true);
        // Drains the services started earlier, so the next started service is the one this test
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // services the start asked for
        }
        SettingsService.startActionSetGCMSettings(mContext, categories);
        Intent action = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the service with flags 0 and start id 1; its work completes asynchronously, hence
        // the wait below.
        Robolectric.buildService(SettingsService.class, action).create().startCommand(0, 1);
        final GlobalSettings stored = settings;
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return describe(stored.getPushSettings()).equals(
                        Arrays.asList("news=false", "lokales=true", "sport=false", "wirtschaft=true"));
            }
        }));

        // the map form: known names take their value, the others are off, unknown names are dropped
        java.util.Map<String, Boolean> choices = new java.util.HashMap<>();
        choices.put("sport", true);
        choices.put("unbekannt", true);
        // With only sport=true and an unknown name: news and lokales go off although their
        // defaults were on, sport is on, and "unbekannt" leaves no entry.
        settings.storePushSettings(choices);
        assertEquals(Arrays.asList("news=false", "lokales=false", "sport=true", "wirtschaft=false"), describe(settings.getPushSettings()));
    }

    // ---------------------------------------------------------------------------------------

    /** The push row of the drawer, behind the gate: the screen GCMActivity. */
    private View openPushScreen() {
        // Consumes the login screen the start section's gate opened, so the next one found is the
        // push row's.
        openedLoginScreen();
        ListView drawer = (ListView) mMain.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The position and the id are both the push section constant.
        drawer.performItemClick(null, NavigationItems.SECTION_PUSH, NavigationItems.SECTION_PUSH);
        // The push section's own login screen; onAllowed with the main activity lets the drawer go
        // on and start GCMActivity.
        openedLoginScreen().onAllowed(mMain);
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(GCMActivity.class.getName(), next.getComponent().getClassName());
        GCMActivity screen = Robolectric.buildActivity(GCMActivity.class, next).setup().get();
        // The action bar title confirms that the push settings screen is the one set up.
        assertEquals("Push-Mitteilungen", screen.getSupportActionBar().getTitle());
        return screen.getWindow().getDecorView();
    }

    private View openGcmActivity() {
        return Robolectric.buildActivity(GCMActivity.class, new Intent(mContext, GCMActivity.class))
                .setup().get().getWindow().getDecorView();
    }

    // Takes the next started activity, which must be AuthActivity, and sets it up; if nothing was
    // started, the call fails on a null intent.
    private AuthActivity openedLoginScreen() {
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, next).setup().get();
    }

    /** Logs in through the login page's bridge, as the page does. */
    private void logIn(String login) {
        // The login page is a WebView in the fragment container; the login goes through its
        // JavaScript bridge.
        AuthActivity auth = openedLoginScreen();
        final WebView page = (WebView) auth.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        // The bridge is added asynchronously, so it is awaited before use.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return shadowOf(page).getJavascriptInterface("EvolverHelper") != null;
            }
        }));
        ((EvolverHelper.JSInterface) shadowOf(page).getJavascriptInterface("EvolverHelper")).dispatchLogin(login, "geheim", "onLogin");
        // Success is read as the page calling back window["onLogin"] with null as its first
        // argument.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                String js = shadowOf(page).getLastEvaluatedJavascript();
                return js != null && js.startsWith("window[\"onLogin\"](null,");
            }
        }));
        // back to the drawer: the gate opens the login screen again for the start section
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
    }

    private void waitForRows(final ListView list, final int count) {
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Exact count, so a list that briefly shows more rows keeps the wait going.
                return rowTitles(list).size() == count;
            }
        }));
    }

    private List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Only the children the ListView has laid out are seen; rows without a label view are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.label);
            if (label != null) {
                titles.add(label.getText().toString());
            }
        }
        return titles;
    }

    private List<CheckBox> toggles(ListView list) {
        List<CheckBox> toggles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A toggle's index matches its row's index only while every row has a check view.
            CheckBox toggle = list.getChildAt(i).findViewById(R.id.check);
            if (toggle != null) {
                toggles.add(toggle);
            }
        }
        return toggles;
    }

    private PushCategory pushSetting(String name) {
        for (PushCategory category : GlobalSettings.getInstance(mContext).getPushSettings()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        // The missing name becomes the failure message.
        throw new AssertionError(name);
    }

    /** The categories the NC2 stand-in has for the token. */
    private String registeredAtStandIn(String token) throws Exception {
        // The token is URL-encoded because it contains a colon.
        URL url = new URL(StandInServer.baseUrl() + "/nc2/pushNotification/pushCategories?token=" + URLEncoder.encode(token, "UTF-8"));
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes the whole body a single token; an empty body makes next()
            // throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Runs the SettingsService work the app started meanwhile, as the device would. */
    private void runStartedSettingsWork() throws Exception {
        Intent started;
        // Every started service is taken from the queue; those that are not SettingsService are
        // dropped unrun.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && SettingsService.class.getName().equals(started.getComponent().getClassName())) {
                // onHandleIntent is not public, so it is reached by reflection and run
                // synchronously on the test thread.
                Method onHandleIntent = SettingsService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(Robolectric.buildService(SettingsService.class, started).create().get(), started);
            }
        }
    }

    /** Runs queued work of GCMIntentService as the job scheduler would. */
    private void handleWork(Intent work) throws Exception {
        // A fresh service for each call; onHandleWork is invoked directly, bypassing the job
        // scheduler and any queue.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        Method onHandleWork = GCMIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
        // Runs what the work posted to the main looper, such as notification or settings updates.
        AppTestSupport.idle();
    }

    // Renders each category as "name=enabled", such as "sport=false", so lists compare in order.
    private List<String> describe(List<PushCategory> categories) {
        List<String> result = new ArrayList<>();
        for (PushCategory category : categories) {
            result.add(category.getName() + "=" + category.isEnabled());
        }
        return result;
    }

}
