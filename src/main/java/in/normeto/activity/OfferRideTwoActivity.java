/*
 * Second step of offering a ride: it takes the ride JSON passed in the launching intent, shows
 * each leg between consecutive stopovers with an editable price, and keeps a running total for the
 * whole journey. Seat count, luggage size, comments and the automatic-accept switch are gathered
 * from the screen and merged into a copy of the original ride JSON when the offer button is
 * confirmed. Before sending, the user must pass validation, have a stored Facebook and user id,
 * and have a verified phone; otherwise they are sent to the matching login or verification screen.
 * The merged JSON is POSTed to the offer-ride endpoint, and a JSON reply opens the confirmation
 * screen while this activity's task stack is finished.
 */
package in.normeto.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.cocosw.bottomsheet.BottomSheet;
import com.software.shell.viewmover.configuration.MovingParams;
import com.software.shell.viewmover.movers.ViewMover;
import com.software.shell.viewmover.movers.ViewMoverFactory;

import in.normeto.R;
import in.normeto.adapter.SuggestedPriceRowAdapter;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.view.InteractiveScrollView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferRideTwoActivity extends ActionBarActivity {

    //Global Variables
    TextView seatsAvailable, luggage, mainJourneyPrice, mainJourneyCities;
    ListView priceViewList;
    /**
     * automaticAccept holds the string "1" or "0" exactly as it is sent in the request; it starts
     * at "0" and only the switch listener changes it.
     */
    String mainWebservice, rideWebservice, automaticAccept = "0";
    SharedPreferences userDetails;
    EditText comments;
    /**
     * stopovers is parsed once in setSuggestedPrice and then shared: the price adapter edits its
     * entries in place, validate reads them, and the request serialises the edited array.
     */
    JSONArray stopovers;
    Switch automaticAcceptSwitch;
    RelativeLayout mainJourneyCitiesLayout, offerButtonLayout;
    InteractiveScrollView scrollOfferView;
    CheckBox termsAndConditions;
    Bundle addRideBundle;
    TextView tvTermsConditions;
    /**
     * Screen size in density-independent units, filled in onCreate and used to size the offer
     * button's slide.
     */
    float dpHeight, dpWidth;
    JSONObject rideDetailsObject;
    /**
     * Running total of the leg prices: summed once in setSuggestedPrice from its default of 0,
     * then adjusted by the adapter callback on every leg price change.
     */
    int mainJourneyPriceValue;
    protected ViewMover mover;
    /**
     * Stays null until the user confirms the offer; the response handler reads it again to pass
     * the submitted details on.
     */
    JSONObject rideDetails = null;
    List<Boolean> priceSetList = null;
    boolean isPriceSet = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer_ride_two);
        seatsAvailable = (TextView)findViewById(R.id.seatsAvailable);
        luggage = (TextView)findViewById(R.id.luggage);
        mainJourneyPrice = (TextView)findViewById(R.id.mainJourneyPrice);
        mainJourneyCities = (TextView)findViewById(R.id.mainJourneyCities);
        comments = (EditText)findViewById(R.id.comments);
        priceViewList = (ListView)findViewById(R.id.priceView);
        scrollOfferView = (InteractiveScrollView)findViewById(R.id.scrollOfferView);
        offerButtonLayout = (RelativeLayout)findViewById(R.id.offerButtonLayout);
        mover = ViewMoverFactory.createInstance( offerButtonLayout );
        termsAndConditions = (CheckBox)findViewById(R.id.termsAndConditions);
        tvTermsConditions = (TextView)findViewById(R.id.tvTermsConditions);

        //Set Theme
        setTheme(R.style.StyleTheme);

        //Set Terms & Conditions TextView
        CommonFunctionsUtil.termsAndConditionsTextView(this, "I have read and accept the ", tvTermsConditions);

        //Set CheckBox padding
        CommonFunctionsUtil.setCheckBoxPadding(termsAndConditions);

        //Initialize Toolbar
        initToolbar();

        //Set StatusBar Color
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);

        //Get Intent Bundle Data
        Intent addRideBundleIntent= getIntent();
        // The extras must contain RIDE_JSON_STRING; every later step, including the request body,
        // is built from that string.
        addRideBundle= addRideBundleIntent.getExtras();

        //Get rideDetails Object
        try {
            rideDetailsObject = new JSONObject(addRideBundle.getString(ConstantsUtil.RIDE_JSON_STRING));
            // setSuggestedPrice must run after rideDetailsObject is parsed, because it reads the
            // route data from it; if parsing fails, stopovers stays unset.
            setSuggestedPrice();
        } catch (JSONException e) {
            if( MyApplicationUtil.isDebugMode() ){
                e.printStackTrace();
            }
        }

        //Set Automatic Booking Switch
        automaticAcceptSwitch = (Switch)findViewById(R.id.automaticBooking);
        automaticAcceptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    automaticAccept = "1";
                } else {
                    automaticAccept = "0";
                }
            }
        });

        //Mainwebservice URL
        mainWebservice = getResources().getString(R.string.main_webservice);
        rideWebservice = getResources().getString(R.string.ride_webservice);

        //Get User Details
        userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);

        //Get Device Resolution
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels divided by density gives dp, e.g. 1080 px at density 3.0 is 360 dp.
        dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        dpWidth  = displayMetrics.widthPixels / displayMetrics.density;

        //Move "Offer Ride" Button when the Bottom of the Screen is Reached
        scrollOfferView.setOnBottomReachedListener(
                new InteractiveScrollView.OnBottomReachedListener() {
                    @Override
                    public void onBottomReached(boolean hasReached) {

                        if (hasReached) {
                            // Slides the offer button by half the screen width minus 48 dp, e.g.
                            // 360 / 2 - 48 = 132 on a 360 dp screen; leaving the bottom slides it
                            // back by the same amount, so the two moves cancel out.
                            moveLeft((dpWidth / 2) - 48);
                        } else{
                            moveRight((dpWidth / 2) - 48);
                        }

                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Set Dialog Activity
        NetworkAvailableUtil.setDialogActivity(this);
    }

    /**
     * The single ViewMover is tied to offerButtonLayout in onCreate, so every move here shifts
     * that layout.
     */
    public void move(MovingParams movingParams) {
        mover.move(movingParams);
    }

    public void moveRight(float distance) {
        MovingParams moveParams = new MovingParams(getApplicationContext(), distance, 0);
        move(moveParams);
    }

    public void moveLeft(float distance) {
        // Negates the distance so a positive input moves the button left along x, with no vertical
        // change.
        MovingParams moveParams = new MovingParams(getApplicationContext(), -distance, 0);
        move(moveParams);
    }

    //Initialize ActionBar
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Create your ride");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offer_ride_two, menu);
        return true;
    }

    /**
     * Dispatches clicks by view id; the seat and luggage rows and their edit icons open the same
     * pickers, and the plus and minus buttons act on the price field of the row that contains
     * them.
     */
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.seatsLayout:
                editSeats();
                break;
            case R.id.editSeats:
                editSeats();
                break;
            case R.id.luggageLayout:
                editLuggage();
                break;
            case R.id.editLuggage:
                editLuggage();
                break;
            case R.id.offerButtonLayout:
                if(validate()){
                    // Both the Facebook id and the user id keys must be present; one without the
                    // other sends the user to the Facebook screen.
                    boolean hasFbId = (userDetails.contains(ConstantsUtil.FB_ID_STRING) && userDetails.contains(ConstantsUtil.USER_ID_STRING)) ? true : false;
                    if (hasFbId) {
                        // A missing verification flag reads as 0, so only a stored value equal to
                        // ConstantsUtil.VERIFIED allows the confirm dialog.
                        if( userDetails.getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0) == ConstantsUtil.VERIFIED ){
                            String contentText = "Offer the ride?";
                            SweetAlertDialogUtil.createActionDialog(this, SweetAlertDialog.SUCCESS_TYPE, "Are you sure?", contentText
                                    , "Yes, :)")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            SweetAlertDialogUtil.dismissActionDialog();
                                            SweetAlertDialogUtil.createProcessingDialog(OfferRideTwoActivity.this, "Processing your Request...");

                                            //Build Ride Details for the Offer Request
                                            try {
                                                // Starts again from the unedited bundle JSON on each
                                                // confirm, then overwrites route, seats, luggage,
                                                // total price, auto-accept, user id, car id and
                                                // comments with the current screen values.
                                                rideDetails = new JSONObject(addRideBundle.getString(ConstantsUtil.RIDE_JSON_STRING));
                                                // stopovers carries any leg prices edited in the
                                                // list, so the route data sent can differ from the
                                                // route data received.
                                                rideDetails.put(ConstantsUtil.ROUTE_DATA_STRING, stopovers.toString());
                                                rideDetails.put(ConstantsUtil.SEATS_AVAILABLE_STRING, seatsAvailable.getText().toString());
                                                rideDetails.put(ConstantsUtil.LUGGAGE_STRING, luggage.getText().toString());
                                                rideDetails.put(ConstantsUtil.PRICE_STRING, Integer.toString(mainJourneyPriceValue));
                                                rideDetails.put(ConstantsUtil.AUTOMATIC_ACCEPT_STRING, automaticAccept);
                                                rideDetails.put(ConstantsUtil.USER_ID_STRING, userDetails.getString(ConstantsUtil.USER_ID_STRING, null));
                                                rideDetails.put(ConstantsUtil.CAR_ID_STRING, "1");
                                                rideDetails.put(ConstantsUtil.COMMENTS_STRING, comments.getText().toString());
                                            } catch (JSONException e) {
                                                SweetAlertDialogUtil.dismissProcessingDialog();
                                                String contentText = "Error while submitting request. Please try again in sometime";
                                                SweetAlertDialogUtil.createInfoDialog(OfferRideTwoActivity.this, "Oops...", contentText);
                                            }

                                            //Get URL
                                            String url = mainWebservice + rideWebservice + "offer-ride";
                                            // The three execute arguments are the request method,
                                            // the endpoint URL and the JSON body, in that order.
                                            String[] urls = new String[]{AsyncTaskUtil.POST_REQUEST, url, rideDetails.toString()};
                                            new AsyncTaskUtil() {
                                                @Override
                                                protected void onPostExecute(String result) {
                                                    // The error constant is compared before any parsing,
                                                    // so a failed request shows the retry dialog instead
                                                    // of a parse error.
                                                    if (result.equals(ConstantsUtil.RESPONSE_ERROR)) {
                                                        SweetAlertDialogUtil.dismissProcessingDialog();
                                                        String contentText = "Error while submitting request. Please try again in sometime.";
                                                        SweetAlertDialogUtil.createInfoDialog(OfferRideTwoActivity.this, "Oops...", contentText);

                                                    } else {
                                                        SweetAlertDialogUtil.dismissProcessingDialog();
                                                        try {
                                                            // Parses the reply only to check that it is JSON;
                                                            // the object is discarded and the raw string is
                                                            // forwarded.
                                                            new JSONObject(result);
                                                            processOfferResponse(result, rideDetails.toString());
                                                        } catch (JSONException e) {
                                                            if (MyApplicationUtil.isDebugMode()) {
                                                                e.printStackTrace();
                                                            }
                                                            Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection. or ", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            }.execute(urls);
                                        }
                                    })
                                    .show();
                        }
                        else{
                            // A logged-in user without a verified phone goes to phone verification
                            // first; no dialog is shown and nothing is sent.
                            Intent intent = new Intent(this, CognalysMobileVerificationActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        SweetAlertDialogUtil.dismissProcessingDialog();
                        Intent verificationIntent = new Intent(OfferRideTwoActivity.this, FBActivity.class);
                        // The extras tell the Facebook screen which activity sent the user there
                        // and that it should appear without the navigation bar.
                        verificationIntent.putExtra("source","OfferRideTwoActivity");
                        verificationIntent.putExtra(ConstantsUtil.HAS_NAVBAR_STRING, false);
                        startActivity(verificationIntent);
                    }
                }
                break;
            case R.id.minusButton:
                // The button's parent is its list row, so findViewById there finds that row's own
                // price field and not the first one on screen.
                View minusButtonParentRow = (View) view.getParent();
                EditText minustv = (EditText) minusButtonParentRow.findViewById(R.id.routePrice);
                if(minustv.getText().toString().trim().isEmpty()){
                    Toast.makeText(getBaseContext(), "Route price can not be negative", Toast.LENGTH_SHORT).show();
                    break;
                }

                if( Integer.parseInt(minustv.getText().toString())<0){
                    Toast.makeText(getBaseContext(), "Route price can not be negative", Toast.LENGTH_SHORT).show();
                    break;
                }
                int val = Integer.parseInt(minustv.getText().toString());
                // Each press lowers the price by 10 but refuses to go below 0, e.g. 30 becomes 20
                // while 5 shows the toast and stays 5.
                if( (val - 10) < 0){
                    Toast.makeText(getBaseContext(), "Route price can not be negative", Toast.LENGTH_SHORT).show();
                    break;
                }
                minustv.setText(Integer.toString(val-10));
                break;
            case R.id.plusButton:
                View plusButtonParentRow = (View) view.getParent();
                EditText plustv = (EditText) plusButtonParentRow.findViewById(R.id.routePrice);
                int num=0;
                // An empty price field counts as 0, so the first press writes 10.
                if( plustv.getText().toString().trim().isEmpty()){num=0;}
                else{num = Integer.parseInt(plustv.getText().toString());}
                plustv.setText(Integer.toString(num+10));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                //Back Button in ToolBar
                onBackPressed();
                break;
            case R.id.callUs:
                CommonFunctionsUtil.callUs(this);
                break;
            case R.id.action_settings:
                // Settings is consumed with no action, so it never reaches the superclass handler.
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Turns the stopover list into one list row per leg, and totals the legs' prices for the whole
     * journey.
     */
    public void setSuggestedPrice() {
        //Get All Cities from Stopovers and Set Each to ListView
        String values[] = null;
        try {
            stopovers = new JSONArray(rideDetailsObject.getString(ConstantsUtil.ROUTE_DATA_STRING));

            // With fewer than three stopovers there is only one leg, so the separate whole-journey
            // row is set to zero height.
            if(stopovers.length()<3){
                //Hide Main Journey Price Layout
                mainJourneyCitiesLayout = (RelativeLayout)findViewById(R.id.mainJourneyCitiesLayout);
                ViewGroup.LayoutParams params2 = mainJourneyCitiesLayout.getLayoutParams();
                params2.height = 0;
            }

            // N stopovers make N - 1 legs; each row gets a JSON string holding the leg's start and
            // end stopover objects.
            values = new String[stopovers.length()-1];
            for(int i=0; i<stopovers.length()-1; i++){
                JSONObject routeObject = new JSONObject();
                routeObject.put(ConstantsUtil.FROM_OBJECT_STRING, stopovers.getJSONObject(i).toString());
                routeObject.put(ConstantsUtil.TO_OBJECT_STRING, stopovers.getJSONObject(i+1).toString());
                values[i] = routeObject.toString();
                // Only the destination stop of each leg adds its rounded price, so stop 0's price
                // is never counted; e.g. prices 0, 120.4 and 79.6 total 120 + 80 = 200.
                mainJourneyPriceValue = mainJourneyPriceValue + (int) Math.round(stopovers.getJSONObject(i+1).getDouble(ConstantsUtil.PRICE_STRING));
            }

            String fromCity = stopovers.getJSONObject(0).getString(ConstantsUtil.CITY_STRING);
            // The title spans the first and last stopovers, such as "A >> C", whatever stops lie
            // between them.
            String toCity = stopovers.getJSONObject(stopovers.length()-1).getString(ConstantsUtil.CITY_STRING);
            mainJourneyPrice.setText(Integer.toString(mainJourneyPriceValue));
            mainJourneyCities.setText(fromCity + " >> " + toCity);
        } catch (JSONException e) {
            if( MyApplicationUtil.isDebugMode() ){
                e.printStackTrace();
            }
        }

        SuggestedPriceRowAdapter adapter = new SuggestedPriceRowAdapter(getBaseContext(), values) {
            @Override
            public void updatePriceChange(int position, int newPrice) {
                try {
                    // Swaps the leg's old rounded price for the new one in the total, e.g. 200 -
                    // 120 + 150 = 230 for leg 0; this has to happen before the stored price is
                    // overwritten below.
                    mainJourneyPriceValue=mainJourneyPriceValue-(int) Math.round(stopovers.getJSONObject(position+1).getDouble(ConstantsUtil.PRICE_STRING))+newPrice;
                } catch (JSONException e) {
                    if( MyApplicationUtil.isDebugMode() ){
                        e.printStackTrace();
                    }
                }
                mainJourneyPrice.setText(Integer.toString(mainJourneyPriceValue));
                try {
                    // Saves the new price on the leg's destination stop under "price", so the next
                    // change subtracts this value and validate and the request see it.
                    stopovers.getJSONObject(position + 1).put("price", newPrice);
                } catch (JSONException e) {
                    if( MyApplicationUtil.isDebugMode() ){
                        e.printStackTrace();
                    }
                }
            }
        };
        priceViewList.setAdapter(adapter);
        // The list is sized to fit all its rows, so all of them show inside the scroll view with
        // no scrolling of their own.
        setListViewHeightBasedOnItems(priceViewList);
        priceViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }

    /**
     * Adds up the measured height of every row plus the dividers between them and sets that as the
     * list's height; it returns false and changes nothing when there is no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row is built afresh without a recycled view and measured with unspecified
                // size specs (0, 0), giving its natural height.
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            // requestLayout makes the new height take effect in the next layout pass.
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    private void editLuggage() {
        // Opens a bottom sheet from the luggage menu resource; which is the chosen item's id, and
        // the label written here is the exact text later sent as the luggage value.
        new BottomSheet.Builder(this).sheet( R.menu.luggage_menu ).listener(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.noLuggage:
                                luggage.setText("No Luggage");
                                break;
                            case R.id.sLuggage:
                                luggage.setText("Small Luggage");
                                break;
                            case R.id.mLuggage:
                                luggage.setText("Medium Luggage");
                                break;
                            case R.id.lLuggage:
                                luggage.setText("Large Luggage");
                                break;
                            default:
                                break;
                        }
                    }
                }
        ).show();
    }

    private void editSeats() {
        // Works like editLuggage; the number shown is the text sent as seats available, and only
        // the three listed ids change it.
        new BottomSheet.Builder(this).sheet( R.menu.seats_menu ).listener(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.oneseat:
                                seatsAvailable.setText("1");
                                break;
                            case R.id.twoseats:
                                seatsAvailable.setText("2");
                                break;
                            case R.id.threeseats:
                                seatsAvailable.setText("3");
                                break;
                            default:
                                break;
                        }
                    }
                }
        ).show();
    }

    private boolean validate() {
        // Checks every stop from index 1, the legs' destination stops; the first leg whose price
        // reads as the string "0" stops the check with a toast.
        for(int i=1; i<stopovers.length(); i++){
            try {
                if( stopovers.getJSONObject(i).getString(ConstantsUtil.PRICE_STRING).equals("0") ){
                    Toast.makeText(getBaseContext(), "Please set the seat price for the sub-route properly.", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached only after all leg prices pass, so an unchecked terms box fails after the price
        // checks.
        if(!termsAndConditions.isChecked()){
            Toast.makeText(getBaseContext(), "Please accept the terms & conditions", Toast.LENGTH_SHORT).show();
        }
        else{
            return true;
        }
        return false;
    }

    private void processOfferResponse(String result, String rideDetailsString){
        Intent intent = new Intent(OfferRideTwoActivity.this, OfferConfirmationActivity.class);
        intent.putExtra(ConstantsUtil.RESULT_STRING, result);
        intent.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideDetailsString);
        startActivity(intent);
        // finishAffinity closes this activity and those below it in the same task, so back from
        // the confirmation screen does not return to the ride forms.
        finishAffinity();
    }
}
