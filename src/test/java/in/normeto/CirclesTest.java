/*
 * Drives the circle screens against the running server and checks what they show. Helpers open the
 * user's own circles, open the list of all circles from there, join one circle by filtering the
 * list down to a single row, and fetch a tab fragment from a circle's details pager. Each test
 * signs in first, and some also enrol through the manage-circles endpoint. The test then steps
 * from screen to screen, using next() to take the activity each screen started and await() to wait
 * for background loads before reading any text. The only state shared between steps is the
 * server's data and the Robolectric shadows' latest dialog and latest toast.
 */
package in.normeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import in.normeto.activity.AddCircleActivity;
import in.normeto.activity.CircleDetailsActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.NavRydoCirclesActivity;
import in.normeto.activity.RideDetailsActivity;
import in.normeto.activity.UserPublicProfileActivity;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.SweetAlertDialogUtil;

/**
 * Circles: mine, all (filtered), joining and leaving, and a circle's members and rides. The
 * server's data file has circle 1 (IISc) approve by document and 7 (Manyata) approve at once.
 */
public class CirclesTest extends AppTestBase {

    /**
     * Enrols through the server endpoint instead of the screens, so a test can set up a membership
     * or a pending request before opening any screen. The assertion stops the test at once if the
     * server answers anything other than success.
     */
    private static void join(String userId, String circleId) throws Exception {
        assertEquals("success", call("user/manage-circles", new JSONObject().put("operationName", "add")
                .put("userId", userId).put("circleId", circleId)));
    }

    /**
     * Builds the circles screen and takes it through its whole start-up. It then waits until the
     * add button is visible, which the tests treat as the sign that the user's circles have
     * loaded. Callers should not read the list before this returns.
     */
    private static NavRydoCirclesActivity myCircles() {
        NavRydoCirclesActivity circles = Robolectric.buildActivity(NavRydoCirclesActivity.class).setup().get();
        await(() -> circles.findViewById(R.id.addCirclesButton).getVisibility() == View.VISIBLE);
        return circles;
    }

    /**
     * The button starts the all-circles screen, which is picked up with next(). The wait makes
     * sure the filter box and the list exist before the caller uses them.
     */
    private static AddCircleActivity allCircles(NavRydoCirclesActivity circles) {
        circles.findViewById(R.id.addCirclesButton).performClick();
        AddCircleActivity add = next(circles);
        await(() -> add.findViewById(R.id.addCircleLayout).getVisibility() == View.VISIBLE);
        return add;
    }

    /** Taps the first row's icon (join or leave) and says yes. */
    private static void tapFirstRowAndConfirm(ListView list) {
        // Asks the adapter to build row 0 itself instead of looking for a laid-out child. It then
        // clicks that row's manage icon, which is what opens the dialog confirmed on the next
        // line.
        list.getAdapter().getView(0, null, list).findViewById(R.id.manageCircle).performClick();
        // The icon's handler leaves its dialog in the static SweetAlertDialogUtil.actionDialog
        // field. Pressing confirm there sends the join or leave request, so this line must run
        // after the click above.
        SweetAlertDialogUtil.actionDialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    /**
     * Narrows the list to exactly one circle so that row 0 is the intended one. A filter that
     * matches several rows would leave the wait below spinning until it gives up.
     */
    private static void join(AddCircleActivity add, String filter) {
        ListView list = (ListView) add.findViewById(R.id.allCirclesListView);
        ((EditText) add.findViewById(R.id.etCircleFilter)).setText(filter);
        await(() -> list.getCount() == 1);
        // Keeps the dialog that was showing before the tap so the wait can tell a new success
        // dialog from an old one with the same title. For example, on the second join the first
        // join's dismissed dialog would otherwise satisfy the check at once.
        Dialog before = ShadowDialog.getLatestDialog();
        tapFirstRowAndConfirm(list);
        await(() -> ShadowDialog.getLatestDialog() != before && "Request Submitted!".equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString()));
        // Dismissed so that the next join, or the back press, does not act on a screen that is
        // still covered.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Asks the pager's adapter for the fragment at the given position. The tests pass 0 for the
     * members tab and 1 for the rides tab.
     */
    private static ListFragment tab(CircleDetailsActivity details, int position) {
        ViewPager pager = (ViewPager) details.findViewById(R.id.circleDetailsPager);
        return (ListFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    @Test
    public void listFilterJoinTwoSeeThemPendingAndLeaveOne() throws Exception {
        // A new account, so the user starts with no circles.
        signIn("501", "Asha", "asha@example.com", null);
        NavMainActivity home = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.navList)).performItemClick(null, 4, 4);
        // Row 4 of the navigation list, clicked just above, opens the circles screen.
        NavRydoCirclesActivity circles = next(home);
        await(() -> circles.findViewById(R.id.addCirclesButton).getVisibility() == View.VISIBLE);
        // With no circles yet, the empty message is shown in place of a list.
        assertTrue(shownText(circles.findViewById(R.id.tvNoCircles)).contains("not in any circle"));
        assertEquals("View All Circles", ((TextView) circles.findViewById(R.id.addCirclesButton)).getText().toString());

        AddCircleActivity add = allCircles(circles);
        ListView list = (ListView) add.findViewById(R.id.allCirclesListView);
        // Unfiltered, the list holds all ten circles from the server's data.
        assertEquals(10, list.getCount());
        ((EditText) add.findViewById(R.id.etCircleFilter)).setText("tech park");
        // The filter narrows the list to the three circles whose rows match the typed text.
        await(() -> list.getCount() == 3);
        assertEquals("Electronic City\nManyata\nWhitefield\n", shownText(list));
        // While any row matches, the call-us prompt stays hidden. Once nothing matches, the
        // assertion below finds it shown.
        assertFalse(shownText(add.findViewById(R.id.addCircleLayout)).contains("Call Us"));
        ((EditText) add.findViewById(R.id.etCircleFilter)).setText("Nowhere College");
        await(() -> list.getCount() == 0);
        assertTrue(shownText(add.findViewById(R.id.addCircleLayout)).contains("Call us to add your circle.\nCall Us\n"));
        add.findViewById(R.id.callUs).performClick();
        // The call button starts an activity whose data is a tel: URI for the support number.
        assertEquals("tel:" + ConstantsUtil.SUPPORT_PHONE_NUMBER, shadowOf(add).getNextStartedActivity().getDataString());

        // "science" narrows the list to circle 1 and "manyata" to circle 7. The first joins by
        // request and the second joins at once.
        join(add, "science");
        join(add, "manyata");
        // Going back from the all-circles screen starts a fresh own-circles screen, which is taken
        // with next().
        add.onBackPressed();
        NavRydoCirclesActivity mine = next(add);
        ListView myList = (ListView) mine.findViewById(R.id.myCirclesListView);
        await(() -> myList.getAdapter() != null);
        // The document circle waits for approval; the open one is approved at once.
        assertEquals("IISc Bangalore\nPENDING APPROVAL\nManyata\n", shownText(myList));

        // Row 0 is the pending circle 1. Its leave toast uses the circle's full name, while the
        // row shows its short name.
        tapFirstRowAndConfirm(myList);
        await(() -> "Removed Indian Institute of Science from your circles successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Manyata\n", shownText(myList));
        // A newly built circles screen shows the same single circle, so the removal reached the
        // server and was not only dropped from the list in memory.
        assertEquals("Manyata\n", shownText(myCircles().findViewById(R.id.myCirclesListView)));
    }

    @Test
    public void joinRefusedWhenAlreadyMemberOrAlreadyRequested() throws Exception {
        // Circle 7 makes the user a member at once, while circle 1 leaves only a pending request.
        // Together they cover both refusals tested below.
        String userId = signIn("502", "Bela", "bela@example.com", null);
        join(userId, "7");
        join(userId, "1");
        AddCircleActivity add = allCircles(myCircles());
        ListView list = (ListView) add.findViewById(R.id.allCirclesListView);

        ((EditText) add.findViewById(R.id.etCircleFilter)).setText("manyata");
        await(() -> list.getCount() == 1);
        tapFirstRowAndConfirm(list);
        // The member refusal is read with no wait, so the screen decides it before any answer
        // comes back. The pending refusal below is awaited because its toast arrives later.
        assertEquals("You are already a member of Manyata Tech Park, Please try some other circle.", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.etCircleFilter)).setText("IISc");
        await(() -> list.getCount() == 1);
        tapFirstRowAndConfirm(list);
        await(() -> "It seems you have already sent a request for adding yourself to this circle.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailsListApprovedMembersAndTheirRides() throws Exception {
        // Circle 7 approves this user at once, while the request to circle 1 stays pending.
        String userId = signIn("503", "Chitra", "chitra@example.com", null);
        join(userId, "7");
        join(userId, "1");
        // She turns 30 tomorrow.
        String dob = LocalDate.now().plusDays(1).minusYears(30).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        call("user/update-profile", new JSONObject().put("id", userId).put("dob", dob));
        // The journey date is tomorrow, written in US month words as this endpoint is sent it
        // here.
        String date = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
        // Only the second stop carries a price. That 80 is what the ride row shows.
        JSONArray stops = new JSONArray()
                .put(new JSONObject().put("address", "Manyata Tech Park").put("city", "Bengaluru").put("location", "13.045|77.62"))
                .put(new JSONObject().put("address", "Koramangala").put("city", "Bengaluru").put("location", "12.935|77.624").put("price", 80));
        String rideId = new JSONObject(call("ride/offer-ride", new JSONObject().put("userId", userId).put("routeData", stops.toString())
                .put("seatsAvailable", "3").put("journeyDate", date).put("journeyTime", "09:00"))).getString("rideId");

        NavRydoCirclesActivity circles = myCircles();
        ((ListView) circles.findViewById(R.id.myCirclesListView)).performItemClick(null, 0, 0);
        // Row 0 of the user's own circles opens circle 7, as the title check confirms.
        CircleDetailsActivity details = next(circles);
        assertEquals("Manyata", details.getSupportActionBar().getTitle());
        ListFragment members = tab(details, 0);
        ListFragment rides = tab(details, 1);
        // Both tabs load in the background, so the test waits until each tab has an adapter before
        // reading either list.
        await(() -> members.getListAdapter() != null && rides.getListAdapter() != null);
        // Only approved members are listed, with the age of 29 worked out from the birthday above.
        assertEquals("Chitra\n29 yr\n", shownText(members.getListView()));
        String ride = shownText(rides.getListView());
        // The ride row starts with the offerer and their age, then "Tomorrow" from the journey
        // date, and further on lists the stops and the 80 price.
        assertTrue(ride, ride.startsWith("Chitra\n29 yr\nTomorrow\n") && ride.contains("Manyata Tech Park\nKoramangala\n₹ 80\n"));

        members.getListView().performItemClick(null, 0, 0);
        UserPublicProfileActivity profile = next(details);
        // Her public profile names the circle she is approved in, not the one she asked for.
        await(() -> shownText(profile.getWindow().getDecorView()).contains("Chitra's circles\nManyata\nChitra's reviews"));
        rides.getListView().performItemClick(null, 0, 0);
        RideDetailsActivity rideDetails = next(details);
        // The ride reaches the details screen as a JSON string extra. Its id must be the one
        // returned when the ride was offered.
        assertEquals(rideId, new JSONObject(rideDetails.getIntent().getStringExtra(ConstantsUtil.RIDE_DETAILS_STRING)).getString("id"));
        assertTrue(shownText(rideDetails.getWindow().getDecorView()).startsWith("Chitra's ride\n"));

        // Her request to the document circle waits, so that circle has no members and no rides yet.
        AddCircleActivity add = allCircles(circles);
        ((ListView) add.findViewById(R.id.allCirclesListView)).performItemClick(null, 0, 0);
        // Row 0 of the unfiltered all-circles list is circle 1, where the request is still
        // pending.
        CircleDetailsActivity iisc = next(add);
        assertEquals("IISc Bangalore", iisc.getSupportActionBar().getTitle());
        // Both tabs show their empty messages because a pending request adds no member and no
        // ride.
        await(() -> shownText(tab(iisc, 0).getView()).contains("The Circle is building up. Studied or worked here? Add yourself!")
                && shownText(tab(iisc, 1).getView()).contains("Currently there are no rides offered by the members of this circle."));

        // She leaves the circle's screen before its answers come, once with them and once with the
        // server unreachable: they find the screen gone.
        for (boolean reachable : new boolean[] {true, false}) {
            // Collects the background tasks instead of running them, so the requests the new
            // screen starts are held back until after it is destroyed.
            List<Runnable> held = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            ((ListView) add.findViewById(R.id.allCirclesListView)).performItemClick(null, 0, 0);
            ActivityController<CircleDetailsActivity> left = Robolectric.buildActivity(CircleDetailsActivity.class,
                    shadowOf(add).getNextStartedActivity()).setup();
            // The tab views are captured now, while the screen is alive, so their loading
            // indicators can still be checked after it is destroyed.
            View membersView = tab(left.get(), 0).getView();
            View ridesView = tab(left.get(), 1).getView();
            // Takes the screen through its whole shutdown before any answer exists, so every
            // callback below runs against a destroyed screen.
            left.pause().stop().destroy();
            if (!reachable) {
                // On the second pass the held requests fail, which covers the error path as well.
                // The server stays stopped, as this is the last step of the test.
                stopServer();
            }
            for (Runnable task : held) {
                // Each held task runs on its own thread, so the answers arrive off the test
                // thread, as background work does.
                new Thread(task).start();
            }
            // In both passes, both loading indicators end up hidden. This shows the callbacks
            // finish their work even though the screen is gone.
            await(() -> membersView.findViewById(R.id.loadView).getVisibility() == View.GONE
                    && ridesView.findViewById(R.id.loadView).getVisibility() == View.GONE);
        }
    }
}
