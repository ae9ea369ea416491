package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.c1.C1Master;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.push.GCMChannelClient;
import com.branetra.news.modules.push.GCMUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.standin.StandInServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import de.greenrobot.event.EventBus;

/** Test helpers: the stand-in server, waiting for background work, and what a screen shows. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void startStandIns() {
        try {
            StandInServer.start();
        } catch (IOException e) {
            // Wrapped so callers such as a @Before method need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background jobs post back to it), at most ten seconds. */
    public static boolean waitFor(Callable<Boolean> condition) {
        // The deadline is wall-clock time because background threads run in real time; idling the
        // looper alone never waits for them.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // idle runs only what is already queued; the sleep below gives background threads
                // time to post more before the next pass.
                shadowOf(Looper.getMainLooper()).idle();
                // A null answer counts as not yet, instead of failing on unboxing.
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // A condition that throws ends the wait as IllegalStateException; an AssertionError is
            // an Error, not an Exception, and passes through unwrapped.
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Gives background work two seconds to post its results, running the main looper meanwhile. */
    public static void settle() {
        long end = System.currentTimeMillis() + 2000;
        // There is no condition here, so this always takes the full two seconds unless
        // interrupted.
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops a static field's value: the app's singletons (and EventBus's default instance) outlive a test
     * and would keep an earlier test's context and state.
     */
    public static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null target is accepted only for a static field; an instance field's name throws
            // NullPointerException, which is not wrapped.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field's value, read by reflection from the object's own class. */
    public static Object fieldOf(Object object, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * The device's Android platform for Retrofit (which under Robolectric doesn't detect Android): call
     * results are delivered on the main thread.
     */
    @Implements(className = "retrofit2.Platform")
    public static class ShadowRetrofitPlatform {
        @Implementation
        protected Executor defaultCallbackExecutor() {
            final Handler main = new Handler(Looper.getMainLooper());
            return new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Callbacks run only when the test idles the main looper, as waitFor, settle
                    // and idle do.
                    main.post(command);
                }
            };
        }
    }

    /**
     * Drops the app's singletons (and JobIntentService's per-service enqueuers), which would
     * otherwise keep the Application of an earlier test.
     */
    public static void dropSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {GlobalSettings.class, NetworkUtils.class, MiscUtils.class,
                Authenticator.class, C1Helper.class, C1Master.class, GCMUtils.class, GCMChannelClient.class,
                GoogleCloudMessaging.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only a static field typed as its own class counts as the singleton; constants
                // and other statics keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // JobIntentService keeps its enqueuers in this private static map, made with the context
        // of whichever test enqueued first; getDeclaredField throws if the library has no such
        // field.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** The start data the start page's job gets for the saved configuration. */
    public static StartData startData(Context context) throws Throwable {
        StartDataCatcher catcher = new StartDataCatcher();
        EventBus.getDefault().register(catcher);
        try {
            // onRun runs here on the test thread, not through a job queue; unregistering in
            // finally leaves no subscriber on the default bus after a failing run.
            new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, Priority.HIGH, context).onRun();
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
        // Fails when no start data event reached the catcher during onRun.
        assertNotNull(catcher.startData);
        return catcher.startData;
    }

    public static class StartDataCatcher {
        StartData startData;

        public void onEvent(StartDataFetcherJob.OnStartDataFetchedEvent event) {
            startData = event.getStartData();
        }
    }

    /**
     * A fresh EventBus (its default instance outlives a test class, with its subscribers and a stalled
     * poster) and fresh cache singletons (they keep the context of the test that made them first).
     */
    public static void freshCaches() {
        resetStatic(EventBus.class, "defaultInstance");
        resetStatic(Cache.class, "INSTANCE");
        resetStatic(CachePreferences.class, "instance");
        resetStatic(NetworkUtils.class, "instance");
    }

    /**
     * Taps a drawer row of a started MainActivity (whose start section the gate has already refused), lets
     * the refusing gate's login screen through as a login would (AuthActivity.onAllowed) and returns the
     * intent of the screen the section then starts.
     */
    public static Intent sectionBehindGate(MainActivity main, int section) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The section number serves as both position and row id.
        drawer.performItemClick(null, section, section);
        Intent login = nextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        // setup creates and resumes the login screen before onAllowed is called on it.
        Robolectric.buildActivity(AuthActivity.class, login).setup().get().onAllowed(main);
        return nextStartedActivity();
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts of the text views that are shown, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts that are empty or only whitespace are left out; the rest are kept trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(activity.getClass().getName()).append('\n');
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            sb.append("action bar title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        }
        sb.append("visible texts: ").append(visibleTexts(activity)).append('\n');
        return sb.toString();
    }
}
