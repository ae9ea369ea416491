/*
 * Exercises login and paywall flows: the Evolver login page's JavaScript bridge and the session it
 * stores, the C1 tracking answer turned into an offer-page URL, the subscription drawer row, and
 * entitlement checks. setUp resets singletons, starts the local servers with no entitlements and
 * launches MainActivity, whose gate refusal starts AuthActivity. openedLoginScreen consumes that
 * intent, loginPage waits for the login URL, and bridge returns the registered interface. The
 * page's answers are read back from the last script evaluated in its WebView. session and
 * hasEntitlement poll until their C1Master callbacks arrive. Session age and stored credentials
 * are altered directly in the EvolverHelper preferences.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.aschendorff.OfferPageActivity;
import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.c1.C1Master;
import com.branetra.auth.c1.TrackRequest;
import com.branetra.auth.evolver.EvolverHelper;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.standin.StandInServer;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.web.TypeCollector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Login (the Evolver page and its bridge), my subscription, and the C1 offer page. The gate stays
 * shut: MeteredPaywall refuses and a login only stores the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowRetrofitPlatform.class)
public class LoginTest {

    /**
     * The Robolectric application, used for resources, preferences, the connectivity shadow and
     * the C1 singletons.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * MainActivity from setUp. It owns the drawer and is passed to onAllowed; its empty fragment
     * container shows the gate stayed shut.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Runs before the servers start and MainActivity is built, so objects obtained through
        // getInstance in the test are set up under this test's conditions.
        AppTestSupport.dropSingletons();
        AppTestSupport.startStandIns();
        // With the entitlements cleared, hasEntitlement starts out false. Only the entitlement
        // test grants one.
        StandInServer.clearEntitlements();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the gate's refusal start AuthActivity, which openedLoginScreen then expects
        // as the next started activity.
        AppTestSupport.idle();
    }

    @Test
    public void aLoginThroughThePageStoresTheSessionAndALogoutClearsIt() {
        AuthActivity auth = openedLoginScreen();
        WebView page = loginPage(auth);

        // The third argument names the window function the app calls back with its answer.
        bridge(page).dispatchLogin("leser", "geheim", "onEvolverLogin");
        String answer = waitForAnswer(page, "onEvolverLogin");
        // A null first argument means no error. The user_id in the second must be the one
        // StandInServer derives for "leser".
        assertTrue(answer, answer.startsWith("window[\"onEvolverLogin\"](null, {"));
        assertTrue(answer, answer.contains("\"user_id\":\"" + StandInServer.userIdFor("leser") + "\""));
        // The array holds login id, hash and token, in that order.
        String[] session = session();
        assertEquals("leser", session[0]);
        assertNotNull(session[1]);
        assertNotNull(session[2]);
        // the login stores the session only: the login screen stays and the gate stays shut
        assertFalse(auth.isFinishing());
        // An empty fragment container in MainActivity is the sign that the gate stayed shut.
        assertNull(mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));

        bridge(page).dispatchLogout("onEvolverLogout");
        // Logout answers with null error and null result, and afterwards login and hash read back
        // as null.
        assertEquals("window[\"onEvolverLogout\"](null, null);", waitForAnswer(page, "onEvolverLogout"));
        session = session();
        assertNull(session[0]);
        assertNull(session[1]);
    }

    @Test
    public void aRefusedOrUnreachableLoginAnswersTheErrorAndKeepsNoSession() throws Exception {
        WebView page = loginPage(openedLoginScreen());

        // An empty password is refused with status 401 and code "invalid_credentials". The answer
        // script builds error objects e and e2 and ends by calling back with e.
        bridge(page).dispatchLogin("leser", "", "onEvolverLogin");
        String answer = waitForAnswer(page, "onEvolverLogin");
        assertTrue(answer, answer.contains("e.code = 401"));
        assertTrue(answer, answer.contains("e2.code = \"invalid_credentials\""));
        assertTrue(answer, answer.endsWith("window[\"onEvolverLogin\"](e, null);"));
        assertNull(session()[1]);

        // the login service can't be reached (nothing listens on port 1): the page is told so too
        Object helper = AppTestSupport.fieldOf(bridge(page), "this$0");
        Field restClient = helper.getClass().getDeclaredField("restClient");
        restClient.setAccessible(true);
        restClient.set(helper, new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(Class.forName("com.branetra.auth.evolver.EvolverRESTInterface")));
        bridge(page).dispatchLogin("leser", "geheim", "onEvolverLogin2");
        answer = waitForAnswer(page, "onEvolverLogin2");
        assertTrue(answer, answer.endsWith("window[\"onEvolverLogin2\"](e, null);"));
        assertNull(session()[1]);
    }

    @Test
    public void theLoginServicesPagesLoadInThePageAndOtherPagesOpenOutside() {
        WebView page = loginPage(openedLoginScreen());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Drains any earlier start, so the assertNull below concerns only this URL check.
        AppTestSupport.nextStartedActivity();

        // False means the WebView loads the URL itself. Here that is the case for a page under the
        // login service's address.
        assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/evolver/login.html?step=2"));
        assertNull(AppTestSupport.nextStartedActivity());

        String other = "https://example.org/konto";
        // True means the app handled the URL: it started an ACTION_VIEW intent carrying the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(page, other));
        Intent outside = AppTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(other, outside.getDataString());
    }

    @Test
    public void aSessionOlderThanADayIsRenewedWithTheStoredCredentialsOrCleared() {
        WebView page = loginPage(openedLoginScreen());
        bridge(page).dispatchLogin("leser", "geheim", "onEvolverLogin");
        waitForAnswer(page, "onEvolverLogin");
        String firstHash = session()[1];

        // a day and an hour later the stored credentials log in again: a new session
        ageSession(25);
        String[] renewed = session();
        assertEquals("leser", renewed[0]);
        assertNotNull(renewed[1]);
        assertNotEquals(firstHash, renewed[1]);
        // the renewed session is fresh: asked again, it is kept as it is
        assertEquals(renewed[1], session()[1]);

        // when the stored credentials are refused, session and credentials are cleared
        ageSession(25);
        // Overwriting the stored password with an empty string makes the renewal login fail.
        // Afterwards login, hash and the stored password are all gone.
        prefs().edit().putString("EvolverHelper_password", "").commit();
        String[] cleared = session();
        assertNull(cleared[0]);
        assertNull(cleared[1]);
        assertNull(prefs().getString("EvolverHelper_password", null));
    }

    @Test
    public void backGoesBackInThePageAndClosesTheLoginScreenOnTheFirstPage() {
        AuthActivity auth = openedLoginScreen();
        WebView page = loginPage(auth);

        // With canGoBack true, back goes back in the page once and the screen stays. With false,
        // the screen finishes.
        shadowOf(page).setCanGoBack(true);
        auth.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(auth.isFinishing());

        shadowOf(page).setCanGoBack(false);
        auth.onBackPressed();
        assertTrue(auth.isFinishing());
    }

    @Test
    public void theSubscriptionRowOpensMySubscriptionAndOfflineTheAlert() {
        AuthActivity gate = openedLoginScreen();
        // The drawer row is refused by the gate too, which starts another AuthActivity that
        // openedLoginScreen picks up.
        clickDrawerRow(NavigationItems.SECTION_ABO);
        // the gate refuses the row too; behind it, the row opens the subscription screen
        gate = openedLoginScreen();
        // onAllowed stands for passing the gate. Online it starts AuthActivity asking for the
        // SCREEN_MY_ABO screen.
        gate.onAllowed(mMain);
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AuthActivity.SCREEN_MY_ABO, next.getIntExtra(AuthActivity.SCREEN_TO_OPEN, -1));

        // offline: the alert instead
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same onAllowed starts nothing and shows the
        // device_is_offline alert instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        gate.onAllowed(mMain);
        AppTestSupport.idle();
        assertNull(AppTestSupport.nextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(mContext.getString(R.string.device_is_offline), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void anUnpaidTrackingAnswerOpensTheOfferPageWithTheTrackingData() throws Exception {
        final C1Master c1 = C1Master.getInstance(mContext);
        // Holds the TypeCollector from the tracking callback so the waiting Callable can see when
        // it arrives.
        final Object[] tracked = new Object[1];
        c1.track(TrackRequest.builder().channel("article").docType("article").entitlement("metered")
                .contentId("100001").build(), new C1Helper.TrackingCallback() {
            @Override
            public void callback(TypeCollector<TrackEntity> typeCollector) {
                tracked[0] = typeCollector;
            }
        });
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return tracked[0] != null;
            }
        }));
        @SuppressWarnings("unchecked")
        final TypeCollector<TrackEntity> result = (TypeCollector<TrackEntity>) tracked[0];
        // the device was registered first: the answer is about its tracking id
        final String[] trackingId = new String[1];
        // The result is asserted right after the call without any wait, so the already registered
        // device's tracking id must reach the callback synchronously.
        C1Helper.getInstance(mContext).getTrackingId(new C1Helper.TrackingIdCallback() {
            @Override
            public void callback(String trackingUuid) {
                trackingId[0] = trackingUuid;
            }
        });
        assertNotNull(trackingId[0]);
        TrackEntity entity = result.getType();
        assertEquals(trackingId[0], entity.getTrackingId());
        // The answer is tied to this device's tracking id and names the metered offer template.
        assertEquals("standin-offer-metered", entity.getTemplateId());

        final String[] url = new String[1];
        c1.createOfferPageUrl(result, new C1Master.CreateOfferPageURLCallback() {
            @Override
            public void callback(String offerPageUrl) {
                url[0] = offerPageUrl;
            }
        });
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return url[0] != null;
            }
        }));
        // The URL is the c1_template_client resource with query parameters: device is
        // "androidphone", and tracking_response_data is Base64-encoded JSON.
        Uri uri = Uri.parse(url[0]);
        assertTrue(url[0].startsWith(mContext.getString(R.string.c1_template_client) + "?"));
        assertEquals("androidphone", uri.getQueryParameter("device"));
        JSONObject data = new JSONObject(new String(Base64.decode(uri.getQueryParameter("tracking_response_data"), Base64.DEFAULT)));
        assertEquals(trackingId[0], data.getString("tracking_id"));
        assertEquals("standin-offer-metered", data.getString("template_id"));
        // A count above max_count marks the reader as over the meter. The empty user_id reflects
        // that nobody is logged in.
        assertTrue(data.getInt("count") > data.getInt("max_count"));
        assertEquals("", data.getString("user_id"));
        assertEquals(mContext.getString(R.string.c1_store_id), data.getString("store_id"));

        OfferPageActivity.open(mContext, url[0]);
        Intent next = AppTestSupport.nextStartedActivity();
        OfferPageActivity offer = Robolectric.buildActivity(OfferPageActivity.class, next).setup().get();
        // The container fragment's view is the WebView itself, which must have loaded exactly the
        // URL passed to open.
        WebView offerPage = (WebView) offer.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertEquals(url[0], shadowOf(offerPage).getLastLoadedUrl());
    }

    @Test
    public void theOfferPagesLoginLinkOpensMySubscriptionAndClosesExternalLinksOpenOutside() {
        // A hand-built offer URL, so OfferPageActivity can be started without first running a
        // tracking call.
        String url = mContext.getString(R.string.c1_template_client) + "?tracking_response_data=e30%3D";
        Intent intent = new Intent(mContext, OfferPageActivity.class).putExtra(OfferPageActivity.EXTRA_OFFER_PAGE_URL, url);
        OfferPageActivity offer = Robolectric.buildActivity(OfferPageActivity.class, intent).setup().get();
        WebView page = (WebView) offer.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Drains earlier starts, so each later nextStartedActivity belongs to one
        // shouldOverrideUrlLoading call.
        AppTestSupport.nextStartedActivity();

        // links of the page itself load in the page
        assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/c1/offer.html?step=2"));
        assertNull(AppTestSupport.nextStartedActivity());

        String external = "http://127.0.0.1:18080/web/aboservice.html?external_web_view=true";
        // The external_web_view=true parameter sends the link to an ACTION_VIEW intent while the
        // offer page stays open.
        assertTrue(client.shouldOverrideUrlLoading(page, external));
        Intent outside = AppTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(external, outside.getDataString());
        assertFalse(offer.isFinishing());

        // The app's own scheme link "Utils.login" opens AuthActivity on SCREEN_MY_ABO and finishes
        // the offer page.
        assertTrue(client.shouldOverrideUrlLoading(page, "newscopenewsapp://Utils.login"));
        Intent login = AppTestSupport.nextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AuthActivity.SCREEN_MY_ABO, login.getIntExtra(AuthActivity.SCREEN_TO_OPEN, -1));
        assertTrue(offer.isFinishing());
    }

    @Test
    public void theEntitlementCheckAnswersFalseWithoutAGrantAndTrueWithOne() throws Exception {
        String push = mContext.getString(R.string.required_push_entitlement);
        WebView page = loginPage(openedLoginScreen());

        // not logged in
        assertFalse(hasEntitlement(push));

        // logged in, nothing granted
        bridge(page).dispatchLogin("leser", "geheim", "onEvolverLogin");
        waitForAnswer(page, "onEvolverLogin");
        assertFalse(hasEntitlement(push));
        // C1 answers for the next article as for a reader over the meter: the offer page opens
        pagedToTheNextArticle();
        assertNotNull(ArticleTest.started(OfferPageActivity.class));

        // granted at the C1 stand-in; the next login asks C1 again
        StandInServer.grantEntitlement(StandInServer.userIdFor("leser"), push);
        // A fresh login is needed after granting, because the entitlement is asked from C1 again
        // at login.
        bridge(page).dispatchLogin("leser", "geheim", "onEvolverLogin2");
        waitForAnswer(page, "onEvolverLogin2");
        assertTrue(hasEntitlement(push));
        // The grant is specific: a different product name still answers false.
        assertFalse(hasEntitlement("standin-other-product"));
        // C1 answers for the next article as for an entitled reader: no offer page, the article stays
        ArticlePagerActivity pager = pagedToTheNextArticle();
        Intent next;
        // Drains every started activity; none may be the offer page.
        while ((next = AppTestSupport.nextStartedActivity()) != null) {
            assertNotEquals(OfferPageActivity.class.getName(), next.getComponent().getClassName());
        }
        assertFalse(pager.isFinishing());
        // The pager has not finished and still shows item 1, the article moved to.
        assertEquals(1, ArticleTest.pager(pager).getCurrentItem());
    }

    // ---------------------------------------------------------------------------------------

    /** Pages from the Politik ressort's first article to the next, until C1 has answered for it. */
    private ArticlePagerActivity pagedToTheNextArticle() {
        // Opens the Politik ressort at position 0 and waits until that page has loaded, before
        // moving on.
        ArticlePagerActivity pager = ArticleTest.openFromRessort("ressort_politik_1.json", 0).get();
        ArticleTest.loadedPage(pager, 0);
        // Clearing the log first means the wait below only sees the "c1.track(" line logged for
        // the move to item 1.
        ShadowLog.clear();
        ArticleTest.pager(pager).setCurrentItem(1);
        assertTrue("C1 answers", AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ArticlePagerFragment")) {
                    if (item.msg.startsWith("c1.track(")) {
                        return true;
                    }
                }
                return false;
            }
        }));
        // Settling lets the actions that follow C1's answer, such as starting the offer page, run
        // before the caller inspects them.
        AppTestSupport.settle();
        return pager;
    }

    /** The screen the gate opened (and that the test then starts). */
    private AuthActivity openedLoginScreen() {
        Intent next = AppTestSupport.nextStartedActivity();
        // The setUp launch or a refused drawer row must have started AuthActivity; that intent is
        // used to build the screen.
        assertNotNull("the gate's refusal opens a screen", next);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, next).setup().get();
    }

    /** The login page's WebView, once the page is loaded with its bridge. */
    private WebView loginPage(AuthActivity auth) {
        final WebView webView = (WebView) auth.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        // The page counts as loaded once the last URL loaded into the WebView equals the
        // evolver_ui_url resource.
        final String url = mContext.getString(R.string.evolver_ui_url);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return url.equals(shadowOf(webView).getLastLoadedUrl());
            }
        }));
        return webView;
    }

    private EvolverHelper.JSInterface bridge(WebView page) {
        // "EvolverHelper" is the name the page's bridge is registered under.
        return (EvolverHelper.JSInterface) shadowOf(page).getJavascriptInterface("EvolverHelper");
    }

    /** The script the app hands the page for the callback named callbackName. */
    private String waitForAnswer(final WebView page, final String callbackName) {
        // Matches the call prefix anywhere in the script, because error answers define e and e2
        // before the call. The full last script is returned.
        final String call = "window[\"" + callbackName + "\"](";
        assertTrue("page callback " + callbackName, AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                String js = shadowOf(page).getLastEvaluatedJavascript();
                return js != null && js.contains(call);
            }
        }));
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** Login, hash and token as the app reads them (renewing or clearing an old session). */
    private String[] session() {
        // A nested array lets the callback hand back its three values. Reading the session may
        // itself renew or clear an aged session.
        final String[][] result = new String[1][];
        C1Master.getInstance(mContext).getLoginAndHashAndToken(new C1Master.LoginAndHashAndTokenCallback() {
            @Override
            public void callback(String loginId, String hash, String token) {
                result[0] = new String[] {loginId, hash, token};
            }
        });
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return result[0] != null;
            }
        }));
        return result[0];
    }

    private boolean hasEntitlement(String entitlement) {
        // A boxed Boolean, so null means the callback has not answered yet.
        final Boolean[] result = new Boolean[1];
        C1Master.getInstance(mContext).hasEntitlement(entitlement, new C1Master.HasEntitlementCallback() {
            @Override
            public void callback(boolean value) {
                result[0] = value;
            }
        });
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return result[0] != null;
            }
        }));
        return result[0];
    }

    private android.content.SharedPreferences prefs() {
        // The preference file holding the session login time and the stored password that the
        // tests change.
        return mContext.getSharedPreferences("EvolverHelper", Context.MODE_PRIVATE);
    }

    /** Lets the stored session be the given number of hours old. */
    private void ageSession(int hours) {
        // The multiplier is long, so 25 hours becomes 90,000,000 ms without int overflow,
        // subtracted from the current time.
        prefs().edit().putLong("EvolverHelper_login_time", System.currentTimeMillis() - hours * 3600000L).commit();
    }

    private void clickDrawerRow(int position) {
        ListView drawer = (ListView) mMain.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Clicks the row with no view, passing the position as the row id too.
        drawer.performItemClick(null, position, position);
    }

}
