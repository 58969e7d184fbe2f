package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.galvatec.Cognalys.VerifyMobile;

import in.normeto.activity.CircleDetailsActivity;
import in.normeto.activity.CognalysMobileVerificationActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.NavRydoCirclesActivity;
import in.normeto.activity.UploadImageActivity;
import in.normeto.activity.UserProfileActivity;
import in.normeto.activity.UserPublicProfileActivity;
import in.normeto.fragment.DatePickerFragment;
import in.normeto.util.ConstantsUtil;

import stubserver.StandInServer;

/** The signed-in user's profile, identity documents, and a user's public profile. */
public class ProfileTest extends AppTestBase {

    /** Leaves unstarted what sign-in went on to (mobile verification without a phone). */
    static void dropStarted() {
        // getNextStartedActivity removes each intent as it returns it, so this loop empties the
        // queue; otherwise a later next(...) would pick up the screen that sign-in opened instead
        // of the one the test asked for.
        while (shadowOf(getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The profile, from the drawer's header on the home screen. */
    static UserProfileActivity openProfile() {
        // setup() runs the home activity through create, start and resume, so its drawer header
        // exists and is clickable before the tap.
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        home.findViewById(R.id.navHeader).performClick();
        return next(home);
    }

    /**
     * The asserts below treat the result as every visible text joined in layout order, each
     * followed by a newline, so their expected strings are written with "\n" separators.
     */
    static String shown(Activity activity) {
        return shownText(activity.getWindow().getDecorView());
    }

    /**
     * Writes a small 40 by 30 JPEG at quality 90 into the cache directory, giving tests a real
     * image file to return from a gallery pick or to place among stored user pictures.
     */
    static File picture(String name) throws Exception {
        File file = new File(getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The preference lines in display order, each ending in a newline; both the edited profile and
     * a profile saved with smoking 1 and food 0 must show exactly this block.
     */
    static final String PREFERENCES = ConstantsUtil.CHAT_OK + "\n" + ConstantsUtil.MUSIC_OK + "\n" + ConstantsUtil.SMOKING_OK
            + "\n" + ConstantsUtil.PETS_NOT_OK + "\n" + ConstantsUtil.FOOD_NOT_OK + "\n";

    @Test
    public void editedProfileIsSavedAndShownOnReopening() throws Exception {
        signIn("fb-asha", "Asha", "asha@example.com", "9876543210");
        UserProfileActivity profile = openProfile();
        ((EditText) profile.findViewById(R.id.userBiodata)).setText("Teacher, early riser");
        profile.findViewById(R.id.dob).performClick();
        // The date picker fragment is added asynchronously, so the test waits for the tag to
        // appear before reaching its dialog.
        await(() -> profile.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // The month argument is zero-based, so 0 is the first month; the reopened profile shows
        // the date as day/month/year.
        picker.updateDate(1990, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date-set callback and dialog dismissal run before the
        // next taps touch the profile.
        shadowOf(Looper.getMainLooper()).idle();
        // Each tap toggles one preference; the expected PREFERENCES text shows smoking ending as
        // allowed and food as not allowed.
        profile.findViewById(R.id.smokingPreference).performClick();
        profile.findViewById(R.id.foodPreference).performClick();
        ((CheckBox) profile.findViewById(R.id.showPhone)).setChecked(true);
        ((CheckBox) profile.findViewById(R.id.receiveNewsletter)).setChecked(false);
        profile.findViewById(R.id.updateProfile).performClick();
        await(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));

        // Going back leaves the profile for the home screen, and next(profile) receives that
        // started home activity.
        profile.onBackPressed();
        NavMainActivity home = next(profile);
        home.findViewById(R.id.navHeader).performClick();
        UserProfileActivity reopened = next(home);
        String text = shown(reopened);
        // The expected text pins the order of name, biodata, birth date, phone and email as
        // rendered on the reopened profile.
        assertTrue(text, text.contains("Asha Test\nTeacher, early riser\n5/1/1990\n9876543210\nasha@example.com\n"));
        assertTrue(text, text.contains(PREFERENCES));
        assertTrue(((CheckBox) reopened.findViewById(R.id.showPhone)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.receiveNewsletter)).isChecked());

        // The server's refusal is shown as such.
        StandInServer.reset();
        // The same save is repeated against the freshly reset server.
        reopened.findViewById(R.id.updateProfile).performClick();
        await(() -> "Error updating profile. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emailDialogRefusesEmptyAndMalformedAddressesThenUpdates() throws Exception {
        // Facebook gave no address: the one typed at sign-in is not verified.
        signIn("fb-kiran", "Kiran", null, null);
        // With no email from sign-in, sign-in leaves a dialog asking for one; its positive button
        // saves the typed address.
        AlertDialog signInDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) signInDialog.findViewById(R.id.notifyEmail)).setText("kiran@example.com");
        signInDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Email updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        dropStarted();
        UserProfileActivity profile = openProfile();
        // The email verification label still reads VERIFY because a typed address is not treated
        // as verified.
        assertEquals("VERIFY\n", shownText(profile.findViewById(R.id.verifiedEmailTextView)));
        profile.findViewById(R.id.emailId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = dialog.findViewById(R.id.notifyEmail);
        assertEquals("kiran@example.com", email.getText().toString());
        // Each pair is the typed text and the toast expected for it: a lone space counts as empty,
        // and an address with no dot after the @ is refused as malformed.
        String[][] refused = {{" ", "Email field can't be empty."}, {"kiran@mail", "Please enter a valid email address."}};
        for (String[] typed : refused) {
            email.setText(typed[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(typed[1], ShadowToast.getTextOfLatestToast());
            // A refused address keeps the dialog open so the user can correct it.
            assertTrue(dialog.isShowing());
        }
        email.setText("kiran.r@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Email updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(openProfile()).contains("kiran.r@example.com"));
        // Asking the server for the same account by its id returns the stored record, proving the
        // new address was saved server-side and not only on the device.
        assertEquals("kiran.r@example.com", new JSONObject(call("user/add-user-new", new JSONObject().put("fbId", "fb-kiran"))).getString("email"));
    }

    @Test
    public void phoneLeadsToMobileVerificationAndBackToTheVerifiedProfile() throws Exception {
        signIn("fb-ravi", "Ravi", "ravi@example.com", null);
        dropStarted();
        UserProfileActivity profile = openProfile();
        profile.findViewById(R.id.mobileNumber).performClick();
        // Leaving for verification saves the profile first; its answer comes back well before a person verifies.
        await(() -> profile.getSharedPreferences("userDetails", 0).getString("userBO", "").contains("\"biodata\""));
        CognalysMobileVerificationActivity verify = next(profile);
        ((EditText) verify.findViewById(R.id.mobileNumber)).setText("9812345678");
        ((TextView) verify.findViewById(R.id.countryCode)).setText("+91");
        // First the server cannot record the verified number, so it is not kept as verified; then it can.
        for (boolean reachable : new boolean[] {false, true}) {
            // The first pass stops the server so recording the verified number fails; the second
            // pass runs with it restarted.
            if (!reachable) {
                stopServer();
            }
            verify.findViewById(R.id.verifyMobile).performClick();
            // The verify button starts the verification activity for a result; the test builds
            // that activity from the same intent and hands its result code and data back to the
            // screen.
            Intent asked = shadowOf(verify).getNextStartedActivityForResult().intent;
            VerifyMobile service = Robolectric.buildActivity(VerifyMobile.class, asked).setup().get();
            shadowOf(verify).receiveResult(asked, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
            if (!reachable) {
                await(() -> "Mobile verification failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
                // A failed server call must leave the phoneVerified preference at 0 and the
                // verification screen open.
                assertEquals(0, verify.getSharedPreferences("userDetails", 0).getInt("phoneVerified", 0));
                assertFalse(verify.isFinishing());
                StandInServer.start();
            }
        }
        // Once the server records the number, the verification screen finishes and opens the
        // profile again.
        await(() -> verify.isFinishing());
        UserProfileActivity verified = next(verify);
        assertTrue(shown(verified).contains("9812345678"));
        // A verified number shows the verified icon and hides the prompt to verify.
        assertEquals(View.VISIBLE, verified.findViewById(R.id.mobileNumberVerificationIcon).getVisibility());
        assertEquals(View.GONE, verified.findViewById(R.id.verifiedMobileTextView).getVisibility());
    }

    @Test
    public void circleChipsOpenTheirCircleAndEditCirclesOpensMyCircles() throws Exception {
        String userId = signIn("fb-asha", "Asha", "asha@example.com", "9876543210");
        // Adds the user to circle 7 on the server directly, so the profile has one circle chip to
        // show.
        call("user/manage-circles", new JSONObject().put("operationName", "add").put("userId", userId).put("circleId", "7"));
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.navList)).performItemClick(null, 4, 4);
        NavRydoCirclesActivity circles = next(home);
        // The add button appears only after the circles load, so waiting for it ensures the
        // profile is opened after that load.
        await(() -> circles.findViewById(R.id.addCirclesButton).getVisibility() == View.VISIBLE);
        circles.findViewById(R.id.navHeader).performClick();
        UserProfileActivity profile = next(circles);
        ViewGroup chips = profile.findViewById(R.id.text_chip_default);
        assertEquals("Manyata\n", shownText(chips));
        chips.getChildAt(0).performClick();
        // A chip opens circle details carrying its circle id as the circleId extra.
        Intent details = shadowOf(profile).getNextStartedActivity();
        assertEquals(CircleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("7", details.getStringExtra("circleId"));
        profile.findViewById(R.id.editCircles).performClick();
        assertEquals(NavRydoCirclesActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Editing circles opens the circles screen and finishes the profile.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void documentsUploadFromGalleryAndCameraAndShowPending() throws Exception {
        signIn("fb-asha", "Asha", "asha@example.com", "9876543210");
        UserProfileActivity profile = openProfile();
        profile.findViewById(R.id.uploadDL).performClick();
        UploadImageActivity upload = next(profile);
        // Uploading with no image is refused before the document number is checked.
        upload.findViewById(R.id.buttonUpload).performClick();
        assertEquals("Please select the document image.", ShadowToast.getTextOfLatestToast());
        upload.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery result carries a file URI to the generated picture, as a picker would
        // return.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("licence.jpg"))));
        upload.findViewById(R.id.buttonUpload).performClick();
        assertEquals("Please enter Driving License number.", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.documentNumber)).setText("KA0120110012345");
        upload.findViewById(R.id.buttonUpload).performClick();
        // A successful upload finishes the upload screen and returns to the profile.
        await(() -> upload.isFinishing());
        assertEquals("Driving License uploaded successfully.", ShadowToast.getTextOfLatestToast());
        UserProfileActivity pending = next(upload);
        // The licence shows its number and a pending state, while the identity proof still invites
        // an upload.
        assertTrue(shown(pending).contains("Driving License\nKA0120110012345\nPending Verification\nIdentity proof\nTap to upload\n"));
        assertNotNull(((ImageView) pending.findViewById(R.id.dlImage)).getDrawable());
        // The kept picture is shown again when the licence screen is reopened.
        pending.findViewById(R.id.uploadDL).performClick();
        assertNotNull(((ImageView) next(pending).findViewById(R.id.documentImage)).getDrawable());

        pending.findViewById(R.id.uploadID).performClick();
        UploadImageActivity id = next(pending);
        // Declaring a camera feature lets the take-photo button start a capture request.
        shadowOf(getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        id.findViewById(R.id.takePhoto).performClick();
        Intent camera = shadowOf(id).getNextStartedActivityForResult().intent;
        // The capture result carries the photo as a bitmap in the "data" extra.
        shadowOf(id).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        ((EditText) id.findViewById(R.id.documentNumber)).setText("ABCDE1234F");
        id.findViewById(R.id.buttonUpload).performClick();
        // The identity screen also needs a document type from the spinner before it accepts an
        // upload.
        assertEquals("Please select the document type.", ShadowToast.getTextOfLatestToast());
        ((Spinner) id.findViewById(R.id.spinner)).setSelection(1);
        // Idling lets the spinner's selection callback run before the upload is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        id.findViewById(R.id.buttonUpload).performClick();
        await(() -> id.isFinishing());
        assertEquals("PAN Card uploaded successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(next(id)).contains("PAN Card\nABCDE1234F\nPending Verification\n"));
        // The documents' pictures stay in the app's own storage, out of other apps' reach.
        File[] shared = Environment.getExternalStorageDirectory().listFiles();
        // listFiles returns null when the directory is missing, so both null and empty count as
        // nothing written to shared storage.
        assertEquals(0, shared == null ? 0 : shared.length);
    }

    @Test
    public void anotherUserSeesThePublicProfileByIdOrFromAUserObject() throws Exception {
        // Asha's saved profile, circle, pending licence and a ride today that Ravi took and reviewed.
        String asha = signIn("fb-asha", "Asha", "asha@example.com", "9876543210");
        // The profile is set straight on the server so the public profile can show biodata, age
        // and preferences.
        call("user/update-profile", new JSONObject().put("id", asha).put("biodata", "Teacher").put("dob", "5/1/1990")
                .put("smoking", 1).put("food", 0));
        call("user/manage-circles", new JSONObject().put("operationName", "add").put("userId", asha).put("circleId", "7"));
        // The document number is sent as the type label and the number joined by a bar.
        call("user/upload-id", new JSONObject().put("userId", asha).put("documentType", "dl").put("documentNumber", "Driving License|KA01"));
        // Clearing stored user details makes the next sign-in start as a different user.
        getApplication().getSharedPreferences("userDetails", 0).edit().clear().commit();
        String ravi = signIn("fb-ravi", "Ravi", "ravi@example.com", "9812345678");
        // Each stop has an address, a location as latitude and longitude joined by a bar, and a
        // price.
        JSONArray stops = new JSONArray().put(new JSONObject().put("address", "Koramangala").put("location", "12.9352|77.6245").put("price", 0))
                .put(new JSONObject().put("address", "Hebbal").put("location", "13.0358|77.597").put("price", 120));
        // The ride is dated today in the format the offer expects, so the review's date below is
        // today's day and month.
        String rideId = new JSONObject(call("ride/offer-ride", new JSONObject().put("routeData", stops.toString()).put("journeyTime", "0:00")
                .put("journeyDate", new SimpleDateFormat("EEE, MMM d, yyyy").format(new Date())).put("isReturn", "0").put("seatsAvailable", "3")
                .put("price", "120").put("automaticAccept", "1").put("userId", asha).put("carId", "1").put("comments", ""))).getString("rideId");
        // One seat is booked from stop index 0 to stop index 1, which makes the review's route the
        // first stop to the second.
        call("ride/add-booking", new JSONObject().put("rideId", rideId).put("userId", ravi).put("seatsBooked", "1").put("fromCount", "0").put("toCount", "1"));
        // The booking id is read back from the ride's bookings, since the review must name it.
        String bookingId = new JSONArray(call("ride/bookings/ri/" + rideId, null)).getJSONObject(0).getString("id");
        assertEquals("success", call("user/add-review", new JSONObject().put("bookingId", bookingId).put("byUserId", ravi).put("forUserId", asha)
                .put("rating", 5).put("comments", "Safe driver").put("fromLocation", "Koramangala").put("toLocation", "Hebbal")));
        // Her picture, once downloaded, is kept on the device.
        File pictures = new File(getApplication().getFilesDir(), "userImages");
        // The picture is placed where the app keeps downloaded user pictures, named by the
        // Facebook id, so no download is needed for the image to show.
        pictures.mkdirs();
        picture("fb-asha.jpg").renameTo(new File(pictures, "fb-asha.jpg"));

        Intent byId = new Intent(getApplication(), UserPublicProfileActivity.class).putExtra(ConstantsUtil.USER_ID_STRING, asha);
        UserPublicProfileActivity profile = Robolectric.buildActivity(UserPublicProfileActivity.class, byId).setup().get();
        // The loading animation hides once the profile data has been shown.
        await(() -> profile.findViewById(R.id.loadingGif).getVisibility() == View.GONE);
        String text = shown(profile);
        // The age is the current year minus the birth year saved above, so this check holds in any
        // year.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        // After the name come the age, the rating of 5 from the one review and the count of one
        // ride.
        assertTrue(text, text.startsWith("Asha's profile\n" + age + " yr,\n5\n1 rides\n"));
        assertTrue(text, text.contains("Teacher\n"));
        assertTrue(text, text.contains("Asha's preferences\n" + PREFERENCES + "Asha's circles\nManyata\nAsha's reviews (1)\nRavi\n"));
        String day = new SimpleDateFormat("dd MMM").format(new Date());
        assertTrue(text, text.endsWith("Koramangala >> Hebbal (" + day + ")\n\"Safe driver\"\n"));
        assertNotNull(((ImageView) profile.findViewById(R.id.userImage)).getDrawable());
        // The licence waits for verification, so it is not shown.
        assertEquals(0, profile.findViewById(R.id.drivingLicenseLayout).getLayoutParams().height);

        // From a user object (a ride's or a booking's user), here one whose licence is verified.
        JSONObject user = new JSONObject(call("user/get-public-profile/" + asha, null)).put("drivingLicenseVerified", 1);
        Intent fromObject = new Intent(getApplication(), UserPublicProfileActivity.class)
                .putExtra(ConstantsUtil.USER_DETAILS_STRING, user.toString());
        UserPublicProfileActivity shownUser = Robolectric.buildActivity(UserPublicProfileActivity.class, fromObject).setup().get();
        await(() -> shownUser.findViewById(R.id.loadingGif).getVisibility() == View.GONE);
        // Both ways of opening must render identical text.
        assertEquals(text, shown(shownUser));
        // A verified licence gets a nonzero height while the unuploaded government id stays
        // collapsed at 0.
        assertTrue(shownUser.findViewById(R.id.drivingLicenseLayout).getLayoutParams().height != 0);
        assertEquals(0, shownUser.findViewById(R.id.govtIdLayout).getLayoutParams().height);
    }
}
