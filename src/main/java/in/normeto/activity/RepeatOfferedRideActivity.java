/*
 * Lets a driver offer an earlier ride again. The ride JSON arrives in the intent extras and
 * prefills the form, the stopover list and the editable per-leg prices. The driver picks a new
 * journey date and time, and optionally a return date and time. Each pick goes through a
 * DatePickerFragment and then a TimePickerFragment, which call back into updateDate and
 * updateTime; the isReturnDateCase flag decides which fields those calls fill. After validate and
 * a confirmation dialog, the form is posted as JSON to the offer-ride endpoint through
 * AsyncTaskUtil, and the reply goes to OfferConfirmationActivity. The stopovers array and
 * mainJourneyPriceValue are shared state: the price adapter edits them and the posted request
 * reads them.
 */
package in.normeto.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import in.normeto.R;
import in.normeto.adapter.StopoverRepeatRowAdapter;
import in.normeto.adapter.SuggestedPriceRepeatRowAdapter;
import in.normeto.fragment.DatePickerFragment;
import in.normeto.fragment.TimePickerFragment;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepeatOfferedRideActivity extends ActionBarActivity implements DatePickerFragment.DatePickerTaskDone, TimePickerFragment.TimePickerTaskDone {
    /**
     * Mirrors the return switch. Return dates are validated and added to the request only while
     * this is true.
     */
    boolean isReturnJourney = false;
    /**
     * Set by onClick before a date picker opens. Both updateDate and updateTime read it, because
     * this activity is the listener for the journey pickers and the return pickers alike.
     */
    boolean isReturnDateCase = false;

    /**
     * Main Objects
     */
    SharedPreferences userDetails;
    ListView stopoverList;
    ListView priceViewList;
    /**
     * Midnight of the picked journey day, parsed with MM/dd/yyyy, so day-level comparisons ignore
     * the time. It stays null until a journey date is accepted.
     */
    Date journeyDateObj;
    Date returnJourneyDateObj;

    Intent toAddRideActivityTwo;

    CheckBox termsAndConditions;

    String routeData;
    String fromAddress, fromCity, fromLocation;
    String toAddress, toCity, toLocation;
    /**
     * Holds "M/d/yyyy" text after updateDate. updateTime then replaces it with the "EEE, MMM d,
     * yyyy" display form, and that display form is what gets sent.
     */
    String datePicked;
    String returnDatePicked;
    /**
     * Sent as the literal "1" or "0". It is seeded from the ride JSON and then follows the
     * automatic booking switch.
     */
    String automaticAccept = "0";

    String mainWebservice;
    String rideWebservice;

    /**
     * Journey time in 24-hour "H:mm" form, written by updateTime.
     */
    String timePicked;
    String returnTimePicked;
    String todayString;

    /**
     * Ordered stops, where the first is the origin and the last is the destination. The element at
     * index i+1 carries the price of the leg from stop i to stop i+1, so index 0 has no leg price.
     */
    JSONArray stopovers;
    JSONObject rideDetailsObject;
    JSONObject offerRideDetails;

    /**
     * Running total of the rounded leg prices. setSuggestedPrice builds it, the price adapter
     * adjusts it, and it is sent as the ride price.
     */
    int mainJourneyPriceValue = 0;

    LinearLayout returnDateAndTimeLayout;
    RelativeLayout mainJourneyCitiesLayout;

    /**
     * Main TextView objects
     */
    TextView journeyDate;
    TextView returnJourneyDate;
    TextView seatsAvailable;
    TextView luggage;
    TextView flexibility;
    TextView detour;
    TextView mainJourneyCities;
    TextView mainJourneyPrice;

    EditText comments;
    Switch returnSwitch;
    Switch automaticAcceptSwitch;

    Bundle fromRidesOfferedActivityBundle;
    GoogleMap map;
    ArrayList<LatLng> markerPoints;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat_offered);

        setTheme(R.style.StyleTheme);

        initToolbar();

        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_BLUE_THEME);

        flexibility = (TextView) findViewById(R.id.flexibility);
        detour = (TextView) findViewById(R.id.detour);
        journeyDate = (TextView) findViewById(R.id.journeyDate);
        returnJourneyDate = (TextView) findViewById(R.id.returnJourneyDate);
        returnDateAndTimeLayout = (LinearLayout) findViewById(R.id.returnDateAndTimeLayout);

        returnSwitch = (Switch) findViewById(R.id.isReturnJourney);
        // Only shows or hides the return fields and flips the flag. Return values picked earlier
        // are kept, but they are ignored while the switch is off.
        returnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    returnDateAndTimeLayout.setVisibility(View.VISIBLE);
                    isReturnJourney = true;
                } else {
                    returnDateAndTimeLayout.setVisibility(View.GONE);
                    isReturnJourney = false;
                }
            }
        });

        seatsAvailable = (TextView) findViewById(R.id.seatsAvailable);
        luggage = (TextView) findViewById(R.id.luggage);
        comments = (EditText) findViewById(R.id.comments);
        priceViewList = (ListView) findViewById(R.id.priceView);
        stopoverList = (ListView) findViewById(R.id.stopoverList);
        mainJourneyPrice = (TextView) findViewById(R.id.mainJourneyPrice);
        mainJourneyCities = (TextView) findViewById(R.id.mainJourneyCities);

        automaticAcceptSwitch = (Switch) findViewById(R.id.automaticBooking);
        // The listener also fires when assignValuesFromJson checks the switch programmatically,
        // and it sets the same "1" again.
        automaticAcceptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    automaticAccept = "1";
                } else {
                    automaticAccept = "0";
                }
            }
        });

        Intent fromRidesOfferedActivityBundleIntent = getIntent();
        // The extras must hold the ride as JSON text under RIDE_DETAILS_STRING. Its stopovers are
        // themselves stored as a JSON string, so they are parsed a second time.
        fromRidesOfferedActivityBundle = fromRidesOfferedActivityBundleIntent.getExtras();

        try {
            rideDetailsObject = new JSONObject(fromRidesOfferedActivityBundle.getString(ConstantsUtil.RIDE_DETAILS_STRING));

            stopovers = new JSONArray(rideDetailsObject.getString(ConstantsUtil.STOPOVERS_STRING));

            // Must run after the views above are looked up, because it writes into them.
            // termsAndConditions and the preferences are set up later, and it uses neither of
            // them.
            assignValuesFromJson();
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }


        termsAndConditions = (CheckBox) findViewById(R.id.termsAndConditions);

        CommonFunctionsUtil.setCheckBoxPadding(termsAndConditions);

        termsAndConditions.setText("I have read and accept the Terms & Conditions.");

        // Read only when the request is built, to take the user id.
        userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
        // The endpoint URL is the main webservice string, then the ride webservice string, then
        // "offer-ride", joined directly.
        mainWebservice = getResources().getString(R.string.main_webservice);
        rideWebservice = getResources().getString(R.string.ride_webservice);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Done on every resume, so the network utility always points at this activity while it is
        // in front.
        NetworkAvailableUtil.setDialogActivity(this);
    }

    /**
     * Fills the form in a fixed order: stopover list, locations, option labels, switch, comments,
     * then the price rows. Any missing key throws, which stops the fill at that point and leaves
     * the remaining fields untouched.
     */
    private void assignValuesFromJson() {
        try {
            displayStopovers();

            // These locals shadow the fromCity and toCity fields, so those fields stay null.
            String fromCity = stopovers.getJSONObject(0).getString(ConstantsUtil.CITY_STRING);
            String toCity = stopovers.getJSONObject(stopovers.length() - 1).getString(ConstantsUtil.CITY_STRING);

            // Each location is sent as "lat|lng", built from the separate latitude and longitude
            // strings.
            fromLocation = rideDetailsObject.getString(ConstantsUtil.FROM_LAT_STRING) + "|" + rideDetailsObject.getString(ConstantsUtil.FROM_LNG_STRING);
            toLocation = rideDetailsObject.getString(ConstantsUtil.TO_LAT_STRING) + "|" + rideDetailsObject.getString(ConstantsUtil.TO_LNG_STRING);

            flexibility.setText(rideDetailsObject.getString(ConstantsUtil.OFFSET_STRING));

            detour.setText(rideDetailsObject.getString(ConstantsUtil.DETOUR_STRING));

            seatsAvailable.setText(rideDetailsObject.getString(ConstantsUtil.TOTAL_SEATS_STRING));

            automaticAccept = rideDetailsObject.getString(ConstantsUtil.AUTOMATIC_ACCEPT_STRING);

            // The switch is only ever checked here. For any value other than "1" it stays at its
            // unchecked default.
            if (automaticAccept.equals("1")) {
                automaticAcceptSwitch.setChecked(true);
            }

            luggage.setText(rideDetailsObject.getString(ConstantsUtil.LUGGAGE_SIZE_STRING));

            comments.setText(rideDetailsObject.getString(ConstantsUtil.DESCRIPTION_STRING));

            // setSuggestedPrice parses stopovers again from rideDetailsObject, replacing the array
            // from onCreate; no edits exist yet at this point. It also adds the leg prices into
            // mainJourneyPriceValue.
            setSuggestedPrice();

            mainJourneyCities.setText(fromCity + " >> " + toCity);
            // This runs after setSuggestedPrice, so the label shows the stored seat price while
            // mainJourneyPriceValue holds the leg sum. The first leg price edit replaces the label
            // with the sum.
            mainJourneyPrice.setText(rideDetailsObject.getString(ConstantsUtil.SEAT_PRICE_STRING));
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each row receives its stop serialized back to JSON text. For an empty array,
     * getJSONObject(0) throws, which is caught, so no adapter is set.
     */
    public void displayStopovers() {
        String[] values = new String[stopovers.length()];

        try {
            for (int i = 0; i < stopovers.length(); i++) {
                values[i] = stopovers.getJSONObject(i).toString();
            }

            // A ride counts as intra-city when its first and last cities match case-insensitively;
            // for example "Pune" and "pune" are equal.
            boolean isIntraCity = stopovers.getJSONObject(0).getString(ConstantsUtil.CITY_STRING).equalsIgnoreCase(stopovers.getJSONObject(stopovers.length() - 1).getString(ConstantsUtil.CITY_STRING));

            StopoverRepeatRowAdapter adapter = new StopoverRepeatRowAdapter(getBaseContext(), values, isIntraCity);

            stopoverList.setAdapter(adapter);
            // Called after setAdapter because the height is computed from the adapter's rows.
            setListViewHeightBasedOnItems(stopoverList);
            stopoverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            });
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // Up navigation arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle("Repeat your ride");
    }

    /**
     * One click handler for the whole form, switching on the view id. The same bundle, with
     * pastDates set to false, goes to both date pickers.
     */
    public void onClick(View view) {
        toAddRideActivityTwo = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("pastDates", false);

        switch (view.getId()) {
            case R.id.flexibilityLayout:
                // The chosen label text is what gets sent as the flexibility value. An id not
                // listed leaves the text as it is.
                new BottomSheet.Builder(this).sheet(R.menu.flexibility_menu).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.mins0:
                                flexibility.setText(Html.fromHtml("I need to leave on time").toString());
                                break;
                            case R.id.mins15:
                                flexibility.setText(Html.fromHtml("+/- 15 mins").toString());
                                break;
                            case R.id.mins30:
                                flexibility.setText(Html.fromHtml("+/- 30 mins").toString());
                                break;
                            case R.id.mins60:
                                flexibility.setText(Html.fromHtml("+/- one hour").toString());
                                break;
                        }
                    }
                }).show();
                break;

            case R.id.dateAndTimeLayout:
                isReturnDateCase = false;
                // The static flag on the fragment class is reset before each new picker is shown.
                DatePickerFragment.dateShown = false;
                DialogFragment dateDialogFragment = new DatePickerFragment();
                dateDialogFragment.setArguments(bundle);
                ((DatePickerFragment) dateDialogFragment).listener = RepeatOfferedRideActivity.this;
                // The listener is set before show, so the chosen date comes back to updateDate
                // with isReturnDateCase still false.
                dateDialogFragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.returnDateAndTimeLayout:
                isReturnDateCase = true;
                DatePickerFragment.dateShown = false;
                DialogFragment returnDateDialogFragment = new DatePickerFragment();
                returnDateDialogFragment.setArguments(bundle);
                ((DatePickerFragment) returnDateDialogFragment).listener = RepeatOfferedRideActivity.this;
                // Same path as the journey picker, but with isReturnDateCase set to true, so
                // updateDate and updateTime fill the return fields.
                returnDateDialogFragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.detourLayout:
                // As with flexibility, the label text itself becomes the detour value in the
                // request.
                new BottomSheet.Builder(this).sheet(R.menu.detour_menu).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.mins0:
                                detour.setText("I can not take any detour");
                                break;
                            case R.id.mins15:
                                detour.setText("15 mins");
                                break;
                            case R.id.mins30:
                                detour.setText("30 mins");
                                break;
                            case R.id.mins60:
                                detour.setText("45 mins");
                                break;
                        }
                    }
                }).show();
                break;

            case R.id.seatsLayout:
                // The row and its edit icon both open the same seat sheet.
                editSeats();
                break;

            case R.id.editSeats:
                editSeats();
                break;

            case R.id.luggageLayout:
                // The row and its edit icon both open the same luggage sheet.
                editLuggage();
                break;

            case R.id.editLuggage:
                editLuggage();
                break;

            case R.id.offerButtonLayout:
                // Nothing is sent unless validate passes. validate shows its own toast for the
                // first rule that fails.
                if (validate()) {
                    // A fresh object for each attempt, so fields from an earlier attempt do not
                    // carry over.
                    offerRideDetails = new JSONObject();

                    new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("Offer the ride?")
                            .setConfirmText("Yes, Offer :)")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            // The confirm dialog is closed first, then the
                                            // processing dialog opens. processOfferRideResponse
                                            // dismisses that processing dialog on every path.
                                            sDialog.dismissWithAnimation();

                                            String processingString = "Processing your Request...";

                                            SweetAlertDialogUtil.createProcessingDialog(RepeatOfferedRideActivity.this, processingString);

                                            try {
                                                offerRideDetails.put(ConstantsUtil.SOURCE_CITY_STRING, stopovers.getJSONObject(0).getString("city"));
                                                offerRideDetails.put(ConstantsUtil.SOURCE_LOCATION_STRING, fromLocation);
                                                offerRideDetails.put(ConstantsUtil.DESTINATION_CITY_STRING, stopovers.getJSONObject(stopovers.length() - 1).getString("city"));
                                                offerRideDetails.put(ConstantsUtil.DESTINATION_LOCATION_STRING, toLocation);
                                                // Route data carries the stopovers with any leg
                                                // prices edited through the price rows.
                                                offerRideDetails.put(ConstantsUtil.ROUTE_DATA_STRING, stopovers.toString());
                                                offerRideDetails.put(ConstantsUtil.JOURNEY_TIME_STRING, timePicked);
                                                // By now datePicked holds the "EEE, MMM d, yyyy"
                                                // form written by updateTime, not the M/d/yyyy form.
                                                offerRideDetails.put(ConstantsUtil.JOURNEY_DATE_STRING, datePicked);

                                                offerRideDetails.put(ConstantsUtil.IS_RETURN_STRING, (isReturnJourney ? "1" : "0"));

                                                if (isReturnJourney) {
                                                    // Return date and time are written only for round
                                                    // trips; a one-way request has no such keys.
                                                    offerRideDetails.put(ConstantsUtil.RETURN_JOURNEY_DATE_STRING, returnDatePicked);
                                                    offerRideDetails.put(ConstantsUtil.RETURN_JOURNEY_TIME_STRING, returnTimePicked);
                                                }

                                                offerRideDetails.put(ConstantsUtil.FLEXIBILITY_STRING, flexibility.getText().toString());
                                                offerRideDetails.put(ConstantsUtil.DETOUR_STRING, detour.getText().toString());
                                                offerRideDetails.put(ConstantsUtil.SEATS_AVAILABLE_STRING, seatsAvailable.getText().toString());
                                                offerRideDetails.put(ConstantsUtil.LUGGAGE_STRING, luggage.getText().toString());
                                                // The price is the integer leg total, not the text
                                                // shown in the price label.
                                                offerRideDetails.put(ConstantsUtil.PRICE_STRING, Integer.toString(mainJourneyPriceValue));
                                                offerRideDetails.put(ConstantsUtil.AUTOMATIC_ACCEPT_STRING, automaticAccept);
                                                // Android's JSONObject.put removes the key when the
                                                // value is null, so without a stored user id the key
                                                // is left out.
                                                offerRideDetails.put(ConstantsUtil.USER_ID_STRING, userDetails.getString(ConstantsUtil.USER_ID_STRING, null));

                                                offerRideDetails.put(ConstantsUtil.CAR_ID_STRING, "1");

                                                offerRideDetails.put(ConstantsUtil.COMMENTS_STRING, comments.getText().toString());
                                            } catch (JSONException e) {
                                                SweetAlertDialogUtil.dismissProcessingDialog();
                                                String contentText = "Error while submitting request. Please try again in sometime.";

                                                SweetAlertDialogUtil.createInfoDialog(RepeatOfferedRideActivity.this, "Oops...", contentText);
                                            }

                                            String url = mainWebservice + rideWebservice + "offer-ride";

                                            // The request method, the URL and the JSON body are
                                            // passed to execute in that order.
                                            String[] urls = new String[]{AsyncTaskUtil.POST_REQUEST, url, offerRideDetails.toString()};

                                            new AsyncTaskUtil() {
                                                @Override
                                                protected void onPostExecute(String result) {
                                                    // AsyncTask runs onPostExecute on the main thread,
                                                    // so the dialogs and activity start inside it may
                                                    // touch the UI.
                                                    processOfferRideResponse(result, offerRideDetails.toString());
                                                }
                                            }.execute(urls);
                                        }
                                    })
                            .show();
                }
                break;

            case R.id.minusButton:
                // The row's price field is found through the button's parent view. The price goes
                // down by 10 and is refused when empty, negative or below zero after the step; for
                // example 15 becomes 5, while 5 shows the toast.
                View parentRow = (View) view.getParent();
                EditText priceField = (EditText) parentRow.findViewById(R.id.routePrice);

                if (priceField.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getBaseContext(), "Route price can not be negative", Toast.LENGTH_SHORT).show();
                } else {
                    if (Integer.parseInt(priceField.getText().toString()) < 0) {
                        Toast.makeText(getBaseContext(), "Route price can not be negative", Toast.LENGTH_SHORT).show();
                    } else {
                        int currentValue = Integer.parseInt(priceField.getText().toString());

                        if ((currentValue - 10) < 0) {
                            Toast.makeText(getBaseContext(), "Route price can not be negative", Toast.LENGTH_SHORT).show();
                        } else {
                            priceField.setText(Integer.toString(currentValue - 10));
                        }
                    }
                }
                break;

            case R.id.plusButton:
                // An empty field counts as 0, so the first tap gives 10, and 30 becomes 40.
                parentRow = (View) view.getParent();
                priceField = (EditText) parentRow.findViewById(R.id.routePrice);

                int currentValue = 0;

                if (!priceField.getText().toString().trim().isEmpty()) {
                    currentValue = Integer.parseInt(priceField.getText().toString());
                }

                priceField.setText(Integer.toString(currentValue + 10));
                break;
        }
    }

    private void processOfferRideResponse(String result, String rideDetailsString) {
        // RESPONSE_ERROR is the sentinel returned for a failed request. Any other text is treated
        // as a server reply.
        if (result.equals(ConstantsUtil.RESPONSE_ERROR)) {
            SweetAlertDialogUtil.dismissProcessingDialog();
            String contentText = "Error while submitting request. Please try again in sometime.";
            SweetAlertDialogUtil.createInfoDialog(this, "Oops...", contentText);
        } else {
            try {
                SweetAlertDialogUtil.dismissProcessingDialog();
                // Parsed only to check that the response is valid JSON
                new JSONObject(result);

                // Both the raw reply and the JSON that was sent are handed on. finish removes this
                // screen, so back does not return to the filled form.
                Intent offerConfirmationActivity = new Intent(this, OfferConfirmationActivity.class);

                offerConfirmationActivity.putExtra(ConstantsUtil.RESULT_STRING, result);
                offerConfirmationActivity.putExtra(ConstantsUtil.RIDE_DETAILS_STRING, rideDetailsString);

                startActivity(offerConfirmationActivity);
                finish();
            } catch (JSONException e) {
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
                // The processing dialog was already dismissed above, so only this toast remains,
                // and the user stays on the form.
                Toast.makeText(getBaseContext(), "Error contacting our servers. Please check internet connection or give us a call to offer your ride.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the menu shows only the toolbar's Up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up behaves exactly like the back key.
                onBackPressed();
                break;

            case R.id.action_settings:
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        // Both today and the pick are formatted without leading zeros and parsed with this
        // pattern, so each becomes midnight of its day.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

        Date todayObj = null;
        if (!isReturnDateCase) {
            Calendar now = Calendar.getInstance(TimeZone.getDefault());

            int todayYear = now.get(Calendar.YEAR);
            int todayMonth = now.get(Calendar.MONTH);
            int todayDate = now.get(Calendar.DAY_OF_MONTH);

            todayString = (todayMonth + 1) + "/" + todayDate + "/" + todayYear;

            String picked = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
            Date pickedObj = null;

            try {
                todayObj = df.parse(todayString);
                pickedObj = df.parse(picked);
            } catch (ParseException e) {
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }

            // Both dates parse to midnight, so only the day is compared. Today is accepted, and
            // any earlier day is refused without opening the time picker, and the earlier pick stays.
            if (todayObj.compareTo(pickedObj) <= 0) {
                datePicked = picked;
                journeyDateObj = pickedObj;
                TimePickerFragment timeDialogFragment = new TimePickerFragment();
                timeDialogFragment.listener = RepeatOfferedRideActivity.this;
                timeDialogFragment.show(getSupportFragmentManager(), "timepicker");
            } else {
                Toast.makeText(getBaseContext(), "Please enter valid journey date", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The return date is stored and parsed before the check. A refused pick therefore
            // still leaves these fields set, and validate checks the order again before sending.
            returnDatePicked = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;

            try {
                returnJourneyDateObj = df.parse(returnDatePicked);
            } catch (ParseException e) {
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }

            // The journey date may not have been picked yet
            if (isReturnJourney && journeyDateObj != null && journeyDateObj.compareTo(returnJourneyDateObj) > 0) {
                Toast.makeText(getBaseContext(), "Error: Return journey date and time should be later than journey date.", Toast.LENGTH_SHORT).show();
            } else {
                TimePickerFragment returnTimeDialogFragment = new TimePickerFragment();
                returnTimeDialogFragment.listener = RepeatOfferedRideActivity.this;
                returnTimeDialogFragment.show(getSupportFragmentManager(), "timepicker");
            }
        }
    }

    @Override
    public void updateTime(int hourOfDay, int minute) {
        SimpleDateFormat sdf;
        Date timeObj;
        Date dateObj;

        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

            sdf = new SimpleDateFormat("H:mm");

            // The picker values are joined without zero padding and normalized by parsing; for
            // example 9 and 5 give "9:5", which becomes "9:05" and displays as "9:05 AM", while 21
            // and 30 display as "9:30 PM".
            timeObj = sdf.parse(hourOfDay + ":" + minute);

            if (!isReturnDateCase) {
                timePicked = new SimpleDateFormat("H:mm").format(timeObj);
                dateObj = df.parse(datePicked);


                // The stored date object stays at midnight; the picked time is kept only in the
                // text fields. The order checks therefore compare whole days.
                journeyDateObj = df.parse(datePicked);

                // Locale.ENGLISH keeps the day and month names in English whatever the device
                // language is.
                datePicked = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH).format(dateObj);

                journeyDate.setText(datePicked + " - " + new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(timeObj));
            } else {
                returnTimePicked = new SimpleDateFormat("H:mm").format(timeObj);
                dateObj = df.parse(returnDatePicked);

                returnJourneyDateObj = df.parse(returnDatePicked);

                returnDatePicked = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH).format(dateObj);

                returnJourneyDate.setText(returnDatePicked + " - " + new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(timeObj));
            }
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one row per leg between consecutive stops. For stops A, B and C the rows are A to B
     * and B to C, and the leg prices stored on B and C are rounded and summed, so 49.6 and 50.4
     * give 50 + 50 = 100.
     */
    public void setSuggestedPrice() {
        String[] values = null;

        try {
            stopovers = new JSONArray(rideDetailsObject.getString(ConstantsUtil.STOPOVERS_STRING));

            if (stopovers.length() < 3) {
                // With fewer than three stops there is at most one leg, so the total row is
                // collapsed by setting its height to 0.
                mainJourneyCitiesLayout = (RelativeLayout) findViewById(R.id.mainJourneyCitiesLayout);
                mainJourneyCitiesLayout.getLayoutParams().height = 0;
            }

            // n stops give n - 1 legs. An empty array makes this size -1, which throws and ends up
            // in the catch below.
            values = new String[stopovers.length() - 1];

            for (int i = 0; i < stopovers.length() - 1; i++) {
                JSONObject routeObject = new JSONObject();

                routeObject.put(ConstantsUtil.FROM_OBJECT_STRING, stopovers.getJSONObject(i).toString());
                routeObject.put(ConstantsUtil.TO_OBJECT_STRING, stopovers.getJSONObject(i + 1).toString());

                values[i] = routeObject.toString();

                // Adds to the current value instead of resetting it, so the total is only correct
                // when this runs once, starting from 0.
                mainJourneyPriceValue += (int) Math.round(stopovers.getJSONObject(i + 1).getDouble(ConstantsUtil.PRICE_STRING));
            }

            String fromCity = stopovers.getJSONObject(0).getString(ConstantsUtil.CITY_STRING);
            String toCity = stopovers.getJSONObject(stopovers.length() - 1).getString(ConstantsUtil.CITY_STRING);

            mainJourneyPrice.setText(Integer.toString(mainJourneyPriceValue));

            mainJourneyCities.setText(fromCity + " >> " + toCity);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }

        // values is still null if parsing failed above, and it is handed to the adapter as it is.
        SuggestedPriceRepeatRowAdapter adapter = new SuggestedPriceRepeatRowAdapter(getBaseContext(), values) {
            @Override
            public void updatePriceChange(int position, int newPrice) {
                try {
                    mainJourneyPriceValue = mainJourneyPriceValue - (int) Math.round(stopovers.getJSONObject(position + 1).getDouble(ConstantsUtil.PRICE_STRING)) + newPrice;
                } catch (JSONException e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
                mainJourneyPrice.setText(Integer.toString(mainJourneyPriceValue));

                try {
                    // Storing the new price in stopovers is what makes it reach the request and
                    // the zero-price check in validate.
                    stopovers.getJSONObject(position + 1).put("price", newPrice);
                } catch (JSONException e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }
        };

        priceViewList.setAdapter(adapter);
        setListViewHeightBasedOnItems(priceViewList);
        priceViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    /**
     * Measures every row with unspecified size, adds a divider between each pair of rows, and
     * fixes the list height to that sum so all rows show at once. For example, three rows of 48 px
     * with 2 px dividers give 148. Returns false and changes nothing when the list has no adapter.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        boolean hasAdapter = false;

        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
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
            listView.requestLayout();

            hasAdapter = true;
        }

        return hasAdapter;
    }

    private boolean validate() {
        boolean valid = false;

        // The layout placeholder "(click to pick)" is still showing until updateTime writes a date
        // and time.
        if (journeyDate.getText().toString().trim().equals("(click to pick)")) {
            Toast.makeText(getBaseContext(), "Error: Please enter journey date and time.", Toast.LENGTH_SHORT).show();
        } else if (isReturnJourney && returnJourneyDate.getText().toString().trim().equals("(click to pick)")) {
            Toast.makeText(getBaseContext(), "Error: Return journey date and time is required for round trip.", Toast.LENGTH_SHORT).show();
        } else if (isReturnJourney && journeyDateObj.compareTo(returnJourneyDateObj) > 0) {
            Toast.makeText(getBaseContext(), "Error: Return journey date and time should be greater than journey date and time.", Toast.LENGTH_SHORT).show();
        } else {
            // Starts at 1 because the origin stop has no leg. The first leg whose price reads "0"
            // stops validation.
            for (int i = 1; i < stopovers.length(); i++) {
                try {
                    if (stopovers.getJSONObject(i).getString(ConstantsUtil.PRICE_STRING).equals("0")) {
                        Toast.makeText(getBaseContext(), "Please set the seat price for the sub-route properly.", Toast.LENGTH_SHORT).show();
                        return valid;
                    }
                } catch (JSONException e) {
                    if (MyApplicationUtil.isDebugMode()) {
                        e.printStackTrace();
                    }
                }
            }

            // The terms box is checked last, so its toast appears only once every date and price
            // rule has passed.
            if (!termsAndConditions.isChecked()) {
                Toast.makeText(getBaseContext(), "Please accept the terms & conditions", Toast.LENGTH_SHORT).show();
            } else {
                valid = true;
            }
        }

        return valid;
    }

    private void editSeats() {
        // The chosen count is written as text, and that text is sent as the seats available value.
        new BottomSheet.Builder(this).sheet(R.menu.seats_menu).listener(new DialogInterface.OnClickListener() {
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
                }
            }
        }).show();
    }

    /**
     * Lets the user pick the luggage size for the ride
     */
    private void editLuggage() {
        new BottomSheet.Builder(this).sheet(R.menu.luggage_menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label is sent unchanged as the luggage value. Any id not listed
                // leaves the current text in place.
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
                }
            }
        }).show();
    }
}
