/*
 * Base for the app's Robolectric tests. Before each test StandInServer is started and reset. The
 * helpers then drive the app as a user would. signIn goes through the sign-in screen and,
 * optionally, phone verification. call sends raw HTTP requests to the base URL the app uses. next
 * builds whatever activity a screen asked for. await pumps the main looper until a condition
 * holds, and shownText flattens visible text for assertions. Tests chain them: act on a view,
 * await the effect, then call next to reach the following screen.
 */
package in.normeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.facebook.login.LoginManager;
import com.galvatec.Cognalys.VerifyMobile;

import in.normeto.activity.CognalysMobileVerificationActivity;
import in.normeto.activity.FBActivity;
import in.normeto.util.ConstantsUtil;

import stubserver.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, which starts empty for each test.
 * The app's answers arrive on Volley's and AsyncTask's threads and are handed to the main looper,
 * so tests wait for what they expect with {@link #await}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() {
        // start runs before every test, so a server closed by stopServer in one test is reachable
        // again in the next.
        StandInServer.start();
        StandInServer.reset();
    }

    /** Makes the stand-in server unreachable until {@link StandInServer#start} runs again. */
    public static void stopServer() throws IOException {
        // Finds the server's Acceptor threads among all live threads and closes each one. The
        // app's requests then fail, which tests use to reach error and reload states.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StandInServer.Acceptor) {
                ((StandInServer.Acceptor) thread).close();
            }
        }
    }

    /**
     * Signs in through the app's own sign-in screen with the Facebook stand-in's account, and with
     * {@code phone} (ten digits) verifies the mobile number on the screen sign-in leads to.
     * Returns the user id the server gave.
     */
    public static String signIn(String fbId, String firstName, String email, String phone) throws Exception {
        // Email is put only when given, so a null email signs in with an account that has none.
        JSONObject profile = new JSONObject().put("id", fbId).put("first_name", firstName)
                .put("last_name", "Test").put("name", firstName + " Test").put("gender", "female");
        if (email != null) {
            profile.put("email", email);
        }
        LoginManager.setAccount(profile, new JSONArray());
        // Whoever was signed in before has logged out.
        RuntimeEnvironment.getApplication().getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, 0).edit().clear().commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FBActivity.class).putExtra("hasNavBar", false);
        final FBActivity login = Robolectric.buildActivity(FBActivity.class, intent).setup().get();
        login.findViewById(R.id.fb_login_button).performClick();
        final SharedPreferences user = login.getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, 0);
        // The user id stored under USER_DETAILS_STRING marks sign-in as done. Clearing those
        // preferences above makes this wait for the new sign-in rather than an earlier one.
        await(() -> user.contains(ConstantsUtil.USER_ID_STRING));
        if (phone != null) {
            // Waiting for FBActivity to finish ensures that the screen it started after sign-in
            // has been recorded before next takes it.
            await(() -> login.isFinishing());
            CognalysMobileVerificationActivity verify = next(login);
            ((EditText) verify.findViewById(R.id.mobileNumber)).setText(phone);
            ((TextView) verify.findViewById(R.id.countryCode)).setText("+91");
            verify.findViewById(R.id.verifyMobile).performClick();
            // Verification is started for a result. A VerifyMobile activity is built from that
            // same intent, and its result code and data are fed back to the verify screen as the
            // system would deliver them.
            Intent asked = shadowOf(verify).getNextStartedActivityForResult().intent;
            VerifyMobile service = Robolectric.buildActivity(VerifyMobile.class, asked).setup().get();
            shadowOf(verify).receiveResult(asked, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
            // The phone-verified flag turning 1 marks the end of verification.
            await(() -> user.getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0) == 1);
        }
        return user.getString(ConstantsUtil.USER_ID_STRING, null);
    }

    /**
     * A call to the stand-in server as another user's device sends it: a POST with the JSON body,
     * a GET without one.
     */
    public static String call(String path, JSONObject body) throws Exception {
        // The base URL comes from the app's own string resource, so path is relative to it, for
        // example "user/add-user-new".
        HttpURLConnection http = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.main_webservice) + path).openConnection();
        if (body != null) {
            // setDoOutput makes HttpURLConnection send a POST. With no body the request stays a
            // GET.
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for error status codes, so a failing server call
        // fails the test instead of returning an error body.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void await(Callable<Boolean> condition) {
        // Uses a wall-clock deadline. Each pass runs every due main-looper task before checking,
        // because posted callbacks run only when the looper is idled.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the app did not get there in time");
                }
                // The short sleep gives background threads time to post their results before the
                // next pass.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that {@code from} asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity consumes the recorded intent, so each start is handed out once. A
        // second call moves on to the next start, or fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        try {
            // The class is loaded by the name in the intent's component. The unchecked cast relies
            // on the caller's T, so a mismatch shows up as a ClassCastException where the result
            // is used.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a screen shows, one line per visible TextView. */
    public static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        // A view that is not VISIBLE hides its whole subtree, so nothing below it is read.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty TextView falls back to its hint, the way the screen shows it.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        // AdapterView is tested before ViewGroup because it is one too. Its own children hold only
        // the laid-out rows, so each row is built fresh from the adapter, with no view to reuse,
        // and read recursively.
        if (view instanceof AdapterView) {
            // Every row of a list, not only those its height lets it lay out.
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                text.append(shownText(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(shownText(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
