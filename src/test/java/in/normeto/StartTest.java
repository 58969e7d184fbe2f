/*
 * Robolectric tests that the app's start shows the intro only once, that every drawer row opens
 * its screen or action, and that losing the network shows a dialog or a toast. launch and
 * afterSplash take the launcher screen past its splash delay. click imitates a tap on a drawer
 * row, settle supplies the frames that move the drawer, and network flips every reported
 * connection and broadcasts the change. Screens are checked through the intents that activities
 * start, read with getNextStartedActivity or taken with next, so intents a test ignores must be
 * drained first.
 */
package in.normeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import in.normeto.activity.FBActivity;
import in.normeto.activity.NavChatThreadActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.NavReviewsActivity;
import in.normeto.activity.NavRidesBookedActivity;
import in.normeto.activity.NavRidesOfferedActivity;
import in.normeto.activity.NavRydoCirclesActivity;
import in.normeto.activity.SlidersActivity;
import in.normeto.activity.SplashActivity;
import in.normeto.activity.TermsAndConditions;
import in.normeto.activity.UserProfileActivity;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.ConstantsUtil;

public class StartTest extends AppTestBase {

    /** The activity of the manifest's launcher intent, started as Android would. */
    private static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // Built with the launcher intent so the splash sees what a real launch gives it; setup
        // takes it through create, start and resume to visible.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * The splash must have finished itself after its two seconds, and the screen it started is
     * then taken with next.
     */
    private static Activity afterSplash(Activity splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    @Test
    public void startReachesHomeAndShowsTheIntroOnce() {
        Activity sliders = afterSplash(launch());
        assertTrue(sliders instanceof SlidersActivity);
        sliders.findViewById(R.id.getStarted).performClick();
        NavMainActivity home = next(sliders);
        assertTrue(shownText(home.findViewById(R.id.content_frame)).contains("FIND A RIDE"));
        // A second launch in the same test skips the intro, so the earlier getStarted click must
        // be remembered beyond that activity.
        assertTrue(afterSplash(launch()) instanceof NavMainActivity);
    }

    private static void click(ListView list, int position) {
        // Builds the row's view from the adapter and passes position as both the position and the
        // id, as a tap would, so no layout pass is needed.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs the drawer's slide: the host draws no frames, and drawing is what moves it. */
    private static void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms give one second of looper time, and each computeScroll advances the
        // drawer's slide one step toward open or closed.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        // Signed out, row 2 starts FBActivity; only the started intent is checked, and that
        // activity is never built.
        NavMainActivity signedOut = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        click((ListView) signedOut.findViewById(R.id.navList), 2);
        assertEquals(FBActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        signIn("3001", "Mira", "mira@example.com", null);
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        // Empties the queue of started intents, so that later getNextStartedActivity and
        // next(home) calls see only what the clicks start.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what sign-in started (the mobile verification) is not looked at here
        }
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // android.R.id.home is the toolbar's home button: the first press opens the drawer and the
        // second closes it, each checked only after settle.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        ListView navList = home.findViewById(R.id.navList);
        ListView navList2 = home.findViewById(R.id.navList2);
        assertEquals("Mira Test\n", shownText(home.findViewById(R.id.navHeader)));

        click(navList, 0);
        // Row 0 is Home, which is already shown, so it starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Rows 1 to 5 open these screens in order, for example row 2 opens NavRidesBookedActivity.
        // Home stays open under each one, while each screen finishes itself when its Home row is
        // used.
        Class<?>[] screens = {NavChatThreadActivity.class, NavRidesBookedActivity.class, NavRidesOfferedActivity.class,
                NavRydoCirclesActivity.class, NavReviewsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            click(navList, i + 1);
            Activity screen = next(home);
            assertEquals(screens[i], screen.getClass());
            assertFalse(home.isFinishing());
            // On that screen the drawer's header opens the profile and its Home row returns home.
            screen.findViewById(R.id.navHeader).performClick();
            assertEquals(UserProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            click((ListView) screen.findViewById(R.id.navList), 0);
            assertEquals(NavMainActivity.class, next(screen).getClass());
            assertTrue(screen.isFinishing());
        }
        // Row 6 starts a chooser that wraps the invite text, and row 7 opens the dialer on the
        // support number without placing a call.
        click(navList, 6);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ConstantsUtil.INVITE_FRIENDS_MESSAGE_STRING, send.getStringExtra(Intent.EXTRA_TEXT));
        click(navList, 7);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + ConstantsUtil.SUPPORT_PHONE_NUMBER, call.getDataString());

        // Pairs of page slug and heading. Row i of navList2 loads main_webservice + "page/" + slug
        // in the WebView, and a GET of that URL must hold the heading: for i = 1 that is
        // ".../page/terms-and-conditions" and "<h1>Terms and conditions</h1>".
        String[] pages = {"about-us", "About us", "terms-and-conditions", "Terms and conditions"};
        for (int i = 0; i < 2; i++) {
            click(navList2, i);
            TermsAndConditions page = next(home);
            String url = shadowOf((WebView) page.findViewById(R.id.termsWebView)).getLastLoadedUrl();
            assertEquals(home.getString(R.string.main_webservice) + "page/" + pages[2 * i], url);
            assertTrue(AsyncTaskUtil.GET(url).contains("<h1>" + pages[2 * i + 1] + "</h1>"));
        }
        // Logging out updates home in place: the header and the last row of navList2 both fall
        // back to Log In without a restart.
        click(navList2, 2);
        assertEquals("Logged out successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Log In\n", shownText(home.findViewById(R.id.navHeader)));
        assertTrue(shownText(navList2).endsWith("Log In\n"));
    }

    private static void network(boolean on) {
        // Marks every NetworkInfo the manager reports as connected or disconnected. It then sends
        // the connectivity broadcast and idles the main looper, so the app's receivers have run
        // before the caller asserts.
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineDialogShowsWithTheNetworkOffAndGoesWithItOn() throws Exception {
        // The server checks run at once, so none still on its way can clear the dialog early.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signIn("3002", "Ravi", "ravi@example.com", null);
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        // Kept to show that losing the network on home brings only the toast: the latest dialog
        // must still be this one afterwards.
        Dialog signInDialog = ShadowDialog.getLatestDialog();
        network(false);
        assertEquals("Unable to reach our servers. Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertSame(signInDialog, ShadowDialog.getLatestDialog());
        network(true);

        // A drawer screen gets the dialog; Messages, like home, only the toast.
        click((ListView) home.findViewById(R.id.navList), 2);
        // Row 2 opens the rides-booked screen, one of the drawer screens that answers a lost
        // network with a dialog.
        NavRidesBookedActivity booked = next(home);
        // Clears the earlier toast, so the null check below proves that this screen shows the
        // dialog instead of a toast.
        ShadowToast.reset();
        network(false);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shownText(dialog.getWindow().getDecorView()).contains("You are not connected to the internet."));
        assertNull(ShadowToast.getTextOfLatestToast());
        network(true);
        // The dialog is waited for, not checked at once, because it may close only after later
        // work when the network returns.
        await(() -> !dialog.isShowing());

        // Row 1 opens Messages, where only the toast appears, and the now closed dialog stays the
        // latest one.
        click((ListView) booked.findViewById(R.id.navList), 1);
        next(booked);
        network(false);
        assertEquals("Unable to reach our servers. Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        network(true);
    }
}
