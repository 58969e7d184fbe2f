/*
 * Confirms an offered ride and routes the user onward. onCreate takes the server response and the
 * ride details string from the intent extras and keeps both as raw text. The OK button parses the
 * response for a ride id and opens RideDetailsActivity, falling back to NavMainActivity on any
 * failure. Back and the toolbar home button go to the main screen, and the toolbar share item and
 * the share button both build a share message from the same two strings.
 */
package in.normeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.normeto.R;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;

import org.json.JSONObject;

public class OfferConfirmationActivity extends ActionBarActivity {

    /**
     * title is the share title for both share paths. response and rideDetailsString are set once
     * in onCreate.
     */
    String title = ConstantsUtil.SHARE_RIDE_TITLE_STRING, response, rideDetailsString;
    Intent rideDetailsBundleIntent;
    Bundle rideDetailsBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer_confirmation);
        overridePendingTransition(0, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Offer Confirmation");
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);

        rideDetailsBundleIntent = getIntent();
        rideDetailsBundle = rideDetailsBundleIntent.getExtras();

        // Nothing is parsed here. The response is parsed only when OK is tapped, and both strings
        // go unchanged to the share-message builder.
        response = rideDetailsBundle.getString(ConstantsUtil.RESULT_STRING);
        rideDetailsString = rideDetailsBundle.getString(ConstantsUtil.RIDE_DETAILS_STRING);

    }


    public void onOfferClick(View view) {

        switch (view.getId()) {

            case R.id.okOffer:
                try {
                    Intent rideDetailsActivityIntent = new Intent();
                    rideDetailsActivityIntent.setClass(this, RideDetailsActivity.class);
                    // Tells RideDetailsActivity which screen started it by passing this class's
                    // simple name as the source extra.
                    rideDetailsActivityIntent.putExtra(ConstantsUtil.SOURCE_ACTIVITY_STRING, "OfferConfirmationActivity");

                    // Any failure is caught by the broad catch below, including a null response,
                    // text that is not JSON, or a missing ride id key. The catch sends the user to
                    // NavMainActivity instead, so OK always finishes this screen.
                    JSONObject responseObject = new JSONObject(response);
                    String rideId = responseObject.getString(ConstantsUtil.RIDE_ID_STRING);
                    rideDetailsActivityIntent.putExtra(ConstantsUtil.RIDE_ID_STRING, rideId);
                    overridePendingTransition(0, 0);
                    startActivity(rideDetailsActivityIntent);
                    finish();

                } catch (Exception e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                    Intent mainActivityIntent = new Intent();
                    mainActivityIntent.setClass(this, NavMainActivity.class);
                    overridePendingTransition(0, 0);
                    startActivity(mainActivityIntent);
                    finish();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The base call finishes this activity. NavMainActivity is then started, so back lands on
        // the main screen rather than on the screen that launched this one.
        super.onBackPressed();
        Intent intent = new Intent(this, NavMainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offer_confirmation_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_settings:
                return true;

            // Home goes through onBackPressed, so it leads to the same main-screen destination as
            // the back key.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.share:

                // The message is built the same way as in the shareRide branch of onClick, so both
                // share paths send identical content.
                String message = CommonFunctionsUtil.processForRideShareButton(response, rideDetailsString);
                CommonFunctionsUtil.shareOnSocialPlatforms(this, title, message);

                break;

            default:
                return super.onOptionsItemSelected(item);

        }


        // The home and share cases break out of the switch to here and report the item as handled.
        return true;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareRide:
                String message = CommonFunctionsUtil.processForRideShareButton(response, rideDetailsString);
                CommonFunctionsUtil.shareOnSocialPlatforms(this, title, message);
                break;
        }
    }

}
