/*
 * Robolectric tests for the start screen and its access gate. Each test begins in setUp with a
 * fully built MainActivity, whose start section is refused by the gate, so an AuthActivity intent
 * is pending. openedLoginScreen consumes that intent and builds the login screen from it. Tests
 * that go further call onAllowed on that screen with mMain, which lets them continue as a granted
 * access would and then check the section or screen that follows.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.evolver.EvolverWebFragment;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.start.scroll.StartScrollFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The start: MainActivity, its drawer and the access gate in front of every section. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh activity per test; tests read its fragment manager and hand it to onAllowed as the
     * activity to continue on.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        AppTestSupport.startStandIns();
        // setup() runs create through resume, and that is where the start section meets the gate,
        // whose refusal queues the login intent read later.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted main-thread work run, so the refused gate has already started its screen
        // before a test asks for it.
        AppTestSupport.idle();
    }

    /** The gate refuses the start section, so the login screen opens on the login page. */
    private AuthActivity openedLoginScreen() {
        Intent next = AppTestSupport.nextStartedActivity();
        assertNotNull("the gate's refusal opens a screen", next);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // Built from the captured intent rather than a bare one, so whatever extras the gate put
        // in reach the login screen.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        AppTestSupport.idle();
        return auth;
    }

    @Test
    public void startIsRefusedByTheGateAndOpensTheLoginPage() {
        AuthActivity auth = openedLoginScreen();
        Fragment fragment = auth.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(fragment instanceof EvolverWebFragment);
        // the page is loaded once the C1 stand-in has handed out a tracking id
        final WebView webView = (WebView) fragment.getView();
        final String loginPage = auth.getString(R.string.evolver_ui_url);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return loginPage.equals(shadowOf(webView).getLastLoadedUrl());
            }
        }));
        // nothing of the start section is shown in front of the gate
        assertEquals(null, mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }

    @Test
    public void behindTheGateTheStartSectionShowsTheStartPage() {
        // Continuing on mMain stands for a granted access; idling then lets the fragment
        // transaction into fragmentContainer commit before the check.
        openedLoginScreen().onAllowed(mMain);
        AppTestSupport.idle();
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                instanceof StartScrollFragment);
    }

    @Test
    public void behindTheGateADrawerRowOpensItsScreen() {
        // Consumes the intent left by the start section's refusal, so the next started activity
        // read is the one the drawer row causes.
        openedLoginScreen();
        ListView drawer = (ListView) mMain.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Position and id are both SECTION_FONT, so the drawer sees the font row whichever of the
        // two it reads.
        drawer.performItemClick(null, NavigationItems.SECTION_FONT, NavigationItems.SECTION_FONT);
        // The row goes through the gate again and opens a second login screen; only after allowing
        // it is FontActivity started.
        openedLoginScreen().onAllowed(mMain);
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(FontActivity.class.getName(), next.getComponent().getClassName());
    }
}
