/*
 * Drives the app from its launch to the home screen: each screen gets two seconds of main-looper
 * time, the intro's getStarted button is clicked, and next(screen) moves on until a
 * NavMainActivity is reached. Then the shown text of home's content frame and of both drawer lists
 * is printed.
 */
package in.normeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import in.normeto.activity.NavMainActivity;
import in.normeto.activity.SlidersActivity;

/**
 * The app's start under Robolectric, its host here: the stand-in server, then the activity of the
 * manifest's launcher intent and the screens it leads to, then what the home screen shows.
 * Run by the README's start command, not by the test suite.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded from the launch intent's component, not named here, so the run
        // starts whichever activity the manifest marks as launcher and hands it that intent.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        while (!(screen instanceof NavMainActivity)) {
            // Two seconds of looper time lets delayed steps, such as the splash's wait, run before
            // the next screen is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (screen instanceof SlidersActivity) {
                screen.findViewById(R.id.getStarted).performClick();
            }
            screen = next(screen);
        }
        System.out.println("== Home screen ==");
        System.out.print(shownText(screen.findViewById(R.id.content_frame)));
        System.out.println("== Drawer ==");
        System.out.print(shownText(screen.findViewById(R.id.navList)));
        System.out.print(shownText(screen.findViewById(R.id.navList2)));
    }
}
