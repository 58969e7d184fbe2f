/*
 * Shows a fixed booking-request confirmation and sends the user to NavMainActivity when they
 * leave. The OK button, the toolbar home button and the system back key all go through
 * onBackPressed, so every exit opens NavMainActivity without animation and finishes this screen.
 */
package in.normeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;

public class BookingSubmittedActivity extends ActionBarActivity {

    TextView confirmationMessage;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_submitted);

        // Zero enter and exit animations make the switch into this screen instant, matching the
        // way onBackPressed leaves it.
        overridePendingTransition(0,0);
        confirmationMessage = (TextView) findViewById(R.id.confirmationMessage);

        // The string resource holds HTML markup, so it is parsed into styled text rather than
        // shown raw.
        confirmationMessage.setText(Html.fromHtml(getResources().getString(R.string.booking_request_string)));

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Booking Requested");


        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);


    }

    public void onBookingClick(View v){

        switch(v.getId()){
            case R.id.okBooking:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // After the default back handling, NavMainActivity is started explicitly, so leaving this
        // screen always lands there.
        super.onBackPressed();
       Intent intent = new Intent(this,NavMainActivity.class);
        startActivity(intent);
        overridePendingTransition(0,0);

        finish();

    }

    /**
     * No menu is inflated, so the options menu has no items; returning true only allows it to be
     * shown.
     */
    @Override

        public boolean onCreateOptionsMenu(Menu menu) {
            return true;
        }

        @Override

        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            switch (id) {
                case R.id.action_settings:
                    return true;
                // The toolbar's home button takes the same exit path as the back key.
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }

            return super.onOptionsItemSelected(item);
        }

}
