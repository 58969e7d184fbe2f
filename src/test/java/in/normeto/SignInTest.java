/*
 * Signs users in through FBActivity with the SDK's LoginManager, then verifies them through
 * CognalysMobileVerificationActivity, and checks what the preferences and the server hold
 * afterwards. The config instruments CommonFunctionsUtil and applies ShadowOnline, so isOnline
 * reports a connection without touching the host network. logIn() sets the account and presses the
 * login button, and verifyByOtp() reads the one-time code from what the app prints to System.out.
 * The tests follow each route into sign-in (the drawer, the offer screen and the ride page) and
 * the way out by log out.
 */
package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import in.normeto.activity.CognalysMobileVerificationActivity;
import in.normeto.activity.FBActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.OfferRideTwoActivity;
import in.normeto.activity.RideDetailsActivity;
import in.normeto.activity.UserProfileActivity;
import in.normeto.helper.ChatThread;
import in.normeto.helper.DataSourceHelper;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.SweetAlertDialogUtil;

/** Sign-in with the Facebook stand-in, the email it may ask for, mobile verification by OTP, and log out. */
@Config(instrumentedPackages = "in.normeto.util.CommonFunctionsUtil", shadows = SignInTest.ShadowOnline.class)
public class SignInTest extends AppTestBase {

    /** The device reaches the internet: CommonFunctionsUtil.isOnline otherwise runs the device's own ping. */
    @Implements(CommonFunctionsUtil.class)
    public static class ShadowOnline {
        @Implementation
        protected static boolean isOnline() {
            return true;
        }
    }

    /**
     * The app's user-details preferences, holding the signed-in user's id, user object and
     * phone-verified flag; they are empty after log out.
     */
    static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, 0);
    }

    /**
     * Reads the public profile from the local test server with the app's own GET helper, to check
     * what sign-in and verification sent.
     */
    static JSONObject serverUser(String userId) throws Exception {
        return new JSONObject(AsyncTaskUtil.GET("http://127.0.0.1:8089/user/get-public-profile/" + userId));
    }

    /** Logs in on {@code login} with the account {@code fbId}, with or without an email on Facebook. */
    static void logIn(FBActivity login, String fbId, String email) throws Exception {
        // The email is added only when one is given; without it the app asks for one in a dialog,
        // as the first test shows.
        JSONObject profile = new JSONObject().put("id", fbId).put("first_name", "Asha").put("last_name", "Rao");
        LoginManager.setAccount(email == null ? profile : profile.put("email", email), new JSONArray());
        login.findViewById(R.id.fb_login_button).performClick();
    }

    /** Sends an OTP to a number on the screen, waits out the timer, types {@code wrong} if given, then the code the SMS carried. */
    static void verifyByOtp(CognalysMobileVerificationActivity verify, String wrong) {
        // System.out is swapped for an auto-flushing buffer so the text printed for the SMS can be
        // searched. The finally block restores the console even when the wait fails, and the
        // buffer keeps its content for reading below.
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(sms, true));
        try {
            ((EditText) verify.findViewById(R.id.mobileNumber)).setText("9876543210");
            verify.findViewById(R.id.sendOTP).performClick();
            await(() -> sms.toString().contains("to 9876543210"));
        } finally {
            System.setOut(console);
        }
        // Advancing the main looper by 20 s runs the verification screen's delayed tasks at once,
        // without real waiting, before a code is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        EditText otp = verify.findViewById(R.id.otpNumber);
        // A wrong code only raises a toast and keeps the screen open, so the right code can still
        // be entered afterwards.
        if (wrong != null) {
            otp.setText(wrong);
            verify.findViewById(R.id.submit).performClick();
            assertEquals("Wrong OTP, please try again", ShadowToast.getTextOfLatestToast());
            assertFalse(verify.isFinishing());
        }
        // The code is the four digits that follow "code is: " in the printed text; assertTrue
        // fails if there are none.
        Matcher code = Pattern.compile("code is: (\\d{4})").matcher(sms.toString());
        assertTrue(code.find());
        otp.setText(code.group(1));
        verify.findViewById(R.id.submit).performClick();
        await(verify::isFinishing);
    }

    /**
     * Signed out, row 2 of navList2 opens FBActivity with its login text. An account without an
     * email brings up the email dialog, which refuses a single space as empty and "asha@mail" as
     * invalid, staying up each time. A valid email finishes the login and starts verification,
     * with skipping offered. A five-digit wrong code and then the printed one set phone-verified
     * to 1 here and, after a wait, on the server. The home screen leads to a profile showing the
     * name, number and email with the verified icon.
     */
    @Test
    public void newUserSignsInFromTheDrawerGivesAnEmailAndVerifiesByOtp() throws Exception {
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.navList2)).performItemClick(null, 2, 2);
        FBActivity login = next(home);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_text).getVisibility());
        logIn(login, "fb-asha", null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = dialog.findViewById(R.id.notifyEmail);
        String[][] refused = {{" ", "Email field can't be empty."}, {"asha@mail", "Please enter a valid email address."}};
        for (String[] typed : refused) {
            email.setText(typed[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(typed[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        email.setText("asha@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Email updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isFinishing());
        CognalysMobileVerificationActivity verify = next(login);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.skipVerification).getVisibility());
        verifyByOtp(verify, "12345");
        assertEquals(1, stored().getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0));
        String userId = stored().getString(ConstantsUtil.USER_ID_STRING, null);
        await(() -> serverUser(userId).getInt(ConstantsUtil.PHONE_VERIFIED_STRING) == 1);

        NavMainActivity signedIn = next(login);
        signedIn.findViewById(R.id.navHeader).performClick();
        UserProfileActivity profile = next(signedIn);
        String shown = shownText(profile.findViewById(android.R.id.content));
        assertTrue(shown.contains("Asha Rao") && shown.contains("9876543210") && shown.contains("asha@example.com"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.mobileNumberVerificationIcon).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.verifiedMobileTextView).getVisibility());
    }

    /**
     * The user signs in without a phone. sendOTP refuses five digits and verifyMobile refuses ten
     * digits beginning with 1, both through the field's error. With no active network,
     * verifyMobile answers with a toast even though isOnline is shadowed to true, and starts
     * nothing. Skipping finishes the screen and leaves phone-verified at 0 both in the preferences
     * and on the server.
     */
    @Test
    public void verificationRefusesBadNumbersAndNoNetworkAndCanBeSkipped() throws Exception {
        String userId = signIn("fb-kiran", "Kiran", "kiran@example.com", null);
        // The activities that signIn started are then cleared, so getNextStartedActivity below
        // sees only what the verification screen starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CognalysMobileVerificationActivity.class).putExtra("source", "FBActivity");
        CognalysMobileVerificationActivity verify = Robolectric.buildActivity(CognalysMobileVerificationActivity.class, intent).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        EditText number = verify.findViewById(R.id.mobileNumber);
        number.setText("98765");
        verify.findViewById(R.id.sendOTP).performClick();
        assertEquals("Enter valid mobile number", number.getError());
        number.setText("1234567890");
        number.setError(null);
        verify.findViewById(R.id.verifyMobile).performClick();
        assertEquals("Enter valid mobile number", number.getError());
        ConnectivityManager network = (ConnectivityManager) verify.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        number.setText("9876543210");
        verify.findViewById(R.id.verifyMobile).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(verify).getNextStartedActivity());
        verify.findViewById(R.id.skipVerification).performClick();
        assertTrue(verify.isFinishing());
        // The default of -1 makes this pass only if the flag was written as 0, not merely left
        // absent.
        assertEquals(0, stored().getInt(ConstantsUtil.PHONE_VERIFIED_STRING, -1));
        assertEquals(0, serverUser(userId).getInt(ConstantsUtil.PHONE_VERIFIED_STRING));
    }

    /**
     * After a sign-in with a phone number and a local chat thread 7, drawer row 2 now logs out. It
     * shows a toast, changes the row to Log In, empties the user preferences, drops the access
     * token and leaves no local threads or messages. A second account with work and education then
     * signs in on the same device, and the server formats them as "[employer]" and "[type]
     * [school]". Signing in again as the first user returns the same id, with empty work and
     * education, and the phone flag and email from before.
     */
    @Test
    public void logOutClearsSignInAndSigningInAgainFindsTheSameUser() throws Exception {
        String userId = signIn("fb-meera", "Meera", "meera@example.com", "9876543210");
        DataSourceHelper chats = new DataSourceHelper(RuntimeEnvironment.getApplication());
        chats.open();
        ChatThread thread = new ChatThread();
        thread.setThreadId(7);
        chats.handleMessageNotification(thread);
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.navList2);
        assertEquals("Meera Test", ((TextView) home.findViewById(R.id.navUserName)).getText().toString());
        assertTrue(shownText(drawer).contains("Log Out"));
        drawer.performItemClick(null, 2, 2);
        assertEquals("Logged out successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(shownText(drawer).contains("Log In"));
        assertTrue(stored().getAll().isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
        chats.open();
        assertTrue(chats.getThreads().isEmpty() && chats.getMessages(7).isEmpty());
        chats.close();

        // Another account with work and education signs in on this device, then Meera again: each
        // reaches the server with only its own.
        JSONObject ravi = new JSONObject().put("id", "fb-ravi").put("first_name", "Ravi").put("last_name", "Rao").put("email", "ravi@example.com")
                .put("work", new JSONArray().put(new JSONObject().put("position", new JSONObject().put("name", "Engineer"))
                        .put("employer", new JSONObject().put("name", "Acme"))))
                .put("education", new JSONArray().put(new JSONObject().put("type", "College")
                        .put("school", new JSONObject().put("name", "City College"))));
        LoginManager.setAccount(ravi, new JSONArray());
        Robolectric.buildActivity(FBActivity.class).setup().get().findViewById(R.id.fb_login_button).performClick();
        await(() -> stored().contains(ConstantsUtil.USER_ID_STRING));
        JSONObject raviOnServer = serverUser(stored().getString(ConstantsUtil.USER_ID_STRING, null));
        assertEquals("[Acme]|[College] [City College]", raviOnServer.getString("workplace") + "|" + raviOnServer.getString("education"));
        assertEquals(userId, signIn("fb-meera", "Meera", null, null));
        assertEquals("[]|[] []", serverUser(userId).getString("workplace") + "|" + serverUser(userId).getString("education"));
        assertEquals(1, stored().getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0));
        assertTrue(stored().getString(ConstantsUtil.USER_BO_STRING, "").contains("meera@example.com"));
    }

    /** The ride OfferRideOneActivity hands on: Koramangala to Hebbal tomorrow at 9:30. */
    static Intent offerStepTwo() throws Exception {
        // The ride is tomorrow at "9:30", in the default-locale "EEE, MMM d, yyyy" date format,
        // with two stops (the second 1800 s on and priced 120) and isReturn "0". The whole JSON
        // goes in as one string under RIDE_JSON_STRING.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        JSONArray stops = new JSONArray()
                .put(new JSONObject().put("city", "Koramangala").put("location", "12.9352|77.6245").put("price", 0))
                .put(new JSONObject().put("city", "Hebbal").put("location", "13.0358|77.597").put("duration", 1800).put("price", 120));
        JSONObject ride = new JSONObject().put("routeData", stops.toString()).put("journeyTime", "9:30")
                .put("journeyDate", new SimpleDateFormat("EEE, MMM d, yyyy").format(tomorrow.getTime())).put("isReturn", "0");
        return new Intent(RuntimeEnvironment.getApplication(), OfferRideTwoActivity.class).putExtra(ConstantsUtil.RIDE_JSON_STRING, ride.toString());
    }

    /**
     * Signed out, offering opens FBActivity with its continue text. After login and verification
     * the login screen starts nothing more, so the user is back on the offer screen, where the
     * offer goes through a confirmation and the next screen receives the server's answer with the
     * rideId. Drawer row 2 then logs out, and the ride page's book button sends the user to
     * FBActivity without the navigation bar. Signed in again without a phone, booking first asks
     * for verification, and only after it does the button open a BottomSheet.
     */
    @Test
    public void offerAndRidePageGatesLeadToSignInAndBack() throws Exception {
        OfferRideTwoActivity offer = Robolectric.buildActivity(OfferRideTwoActivity.class, offerStepTwo()).setup().get();
        ((CheckBox) offer.findViewById(R.id.termsAndConditions)).setChecked(true);
        offer.findViewById(R.id.offerButtonLayout).performClick();
        FBActivity login = next(offer);
        assertEquals(View.VISIBLE, login.findViewById(R.id.continue_text).getVisibility());
        logIn(login, "fb-olga", "olga@example.com");
        await(login::isFinishing);
        verifyByOtp(next(login), null);
        assertNull(shadowOf(login).getNextStartedActivity());
        offer.findViewById(R.id.offerButtonLayout).performClick();
        // The confirmation is reached through SweetAlertDialogUtil's static actionDialog and
        // accepted with its confirm button.
        SweetAlertDialogUtil.actionDialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // peek leaves the intent queued, so getNextStartedActivity on the next line can still take
        // it.
        await(() -> shadowOf(offer).peekNextStartedActivity() != null);
        String rideId = new JSONObject(shadowOf(offer).getNextStartedActivity().getStringExtra(ConstantsUtil.RESULT_STRING)).getString("rideId");

        // Signed in at this point, row 2 logs the offerer out, so the ride page below is seen
        // signed out.
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.navList2)).performItemClick(null, 2, 2);
        Intent page = new Intent(RuntimeEnvironment.getApplication(), RideDetailsActivity.class).putExtra(ConstantsUtil.RIDE_ID_STRING, rideId);
        RideDetailsActivity details = Robolectric.buildActivity(RideDetailsActivity.class, page).setup().get();
        await(() -> details.findViewById(R.id.bookButtonLayout).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.bookButtonLayout).performClick();
        Intent toLogin = shadowOf(details).getNextStartedActivity();
        assertEquals(FBActivity.class.getName(), toLogin.getComponent().getClassName());
        assertFalse(toLogin.getBooleanExtra(ConstantsUtil.HAS_NAVBAR_STRING, true));
        signIn("fb-booker", "Bela", "bela@example.com", null);
        details.findViewById(R.id.bookButtonLayout).performClick();
        verifyByOtp(next(details), null);
        details.findViewById(R.id.bookButtonLayout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);
    }
}
