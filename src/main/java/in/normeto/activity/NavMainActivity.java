/*
 * Main screen where the user picks a source, a destination and an optional journey date, then
 * searches for or offers a ride. onCreate builds the toolbar and the two drawer lists, fills the
 * fields from any Intent extras, and runs the one-time setup: device registration, the email check
 * and the start dialog. onClick sends each tap to the right flow. Location picks come back through
 * onActivityResult, and dates arrive through the updateDate callback from DatePickerFragment.
 * journeyDateString and displayDate always change together, and searchRides and offerRide reuse
 * the Intent that onClick created.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.adapter.NavBarRowAdapter;
import in.normeto.adapter.NavBarSupportRowAdapter;
import in.normeto.fragment.DatePickerFragment;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Receives the chosen date through DatePickerFragment.DatePickerTaskDone, because this activity
 * registers itself as the fragment's listener.
 */
public class NavMainActivity extends NavBaseActivity implements DatePickerFragment.DatePickerTaskDone {

    TextView journeyDate, fromLocation, toLocation, searchRide, offerRide;
    ImageView clearDate;
    /**
     * journeyDateString holds the bare "d/M/yyyy" value sent to the search screen. displayDate
     * holds the same value with the weekday in front, as shown in journeyDate. Both are empty when
     * no date is chosen.
     */
    String journeyDateString, displayDate;
    /**
     * Length of the content fade-in in onPostCreate, in milliseconds.
     */
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;
    private ListView navDrawerList2;
    private ListView navDrawerList;
    /**
     * Created fresh on each click in onClick, then filled and started by searchRides or offerRide.
     * It is only valid after onClick has run.
     */
    Intent fromMainActivityIntent;
    MenuItem menuItem;
    Bundle mainBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nav_main);
        super.onCreate(savedInstanceState);
        // selectedPosition is a static field, so every adapter instance shares it. Row 0 of the
        // first list matches getSelfNavDrawerItem, and -1 matches no row of the second list.
        NavBarRowAdapter.selectedPosition=0;
        NavBarSupportRowAdapter.selectedPosition=-1;
        initToolbar();
        addDrawerItems();
        CommonFunctionsUtil.setStatusBarColor(this,ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        Intent mainBundleIntent = getIntent();
        toLocation = (TextView) findViewById(R.id.toLocation);
        fromLocation = (TextView) findViewById(R.id.fromLocation);
        journeyDate = (TextView) findViewById(R.id.dateText);
        searchRide = (TextView) findViewById(R.id.searchRide);
        offerRide = (TextView) findViewById(R.id.offerRide);
        clearDate = (ImageView) findViewById(R.id.clearDate);
        clearDate.setVisibility(View.GONE);
        journeyDateString = "";
        displayDate = "";
        journeyDate.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto-condensed/ProximaNova-Regular.otf"));
        fromLocation.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto-condensed/ProximaNova-Regular.otf"));
        toLocation.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto-condensed/ProximaNova-Regular.otf"));
        searchRide.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto-condensed/ProximaNova-Regular.otf"));
        offerRide.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/roboto-condensed/ProximaNova-Regular.otf"));
        // A screen that returns here can pass the previous entries back as extras. Each location
        // is restored on its own.
        if(mainBundleIntent.hasExtra(ConstantsUtil.TO_LOC_STRING)) {
            toLocation.setText(mainBundleIntent.getStringExtra(ConstantsUtil.TO_LOC_STRING));
        }
        if(mainBundleIntent.hasExtra(ConstantsUtil.FROM_LOC_STRING)) {
            fromLocation.setText(mainBundleIntent.getStringExtra(ConstantsUtil.FROM_LOC_STRING));
        }
        // The date is restored only when both date extras are present, which keeps
        // journeyDateString and displayDate in step. Only then is the clear icon shown.
        if(mainBundleIntent.hasExtra(ConstantsUtil.JOURNEY_DATE_STRING) && mainBundleIntent.hasExtra(ConstantsUtil.DISPLAY_DATE_STRING)) {
            journeyDate.setText(mainBundleIntent.getStringExtra(ConstantsUtil.DISPLAY_DATE_STRING));
            journeyDateString = mainBundleIntent.getStringExtra(ConstantsUtil.JOURNEY_DATE_STRING);
            displayDate = mainBundleIntent.getStringExtra(ConstantsUtil.DISPLAY_DATE_STRING);
            clearDate.setVisibility(View.VISIBLE);
        }

        bulkGCMRegistration();

        // Registration runs twice for a logged-in user: once with false only if the bulk flag is
        // missing, and once with true on every create.
        if(isLoggedIn()) {
            GCMRegistrationActivity.registerGCM(true);
            checkIfEmailExist();
        }

        //dialog on start
        SharedPreferences sharedPreferences = getSharedPreferences(ConstantsUtil.PREFERENCE_DIALOG,MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        // The start dialog needs three things: the status flag set to 1, an image status other
        // than "NO_IMAGE", and a bitmap held by MyApplicationUtil. The dialog receives the string
        // stored under "imageString".
        if(sharedPreferences.getInt(ConstantsUtil.DIALOG_STATUS,0)==1 && !sharedPreferences.getString(ConstantsUtil.IMAGE_STATUS,"NO_IMAGE").equals("NO_IMAGE") && MyApplicationUtil.getDialogBitmap()!=null)
        {
            CommonFunctionsUtil.dialogOnStart(this,sharedPreferences.getString("imageString","NO_IMAGE"));
            // Both flags are reset and saved right after the dialog is shown, so the next onCreate
            // skips it until the flags are set again.
            editor.putInt(ConstantsUtil.DIALOG_STATUS,0);
            editor.putString(ConstantsUtil.IMAGE_STATUS,"NO_IMAGE");
            editor.apply();

        }

    }

    private void bulkGCMRegistration() {
        SharedPreferences sharedPreferences = getSharedPreferences(ConstantsUtil.COMMON_PREFERENCES_STRING, MODE_PRIVATE);
        // Only the presence of the key is checked, not its value. Once any value is stored under
        // BULK_GCM_REGISTERED, this registration never runs again.
        if(!sharedPreferences.contains(ConstantsUtil.BULK_GCM_REGISTERED)){
            GCMRegistrationActivity.registerGCM(false);
        }
    }

    @Override
    protected void onResume() {
        // The activity is registered with NetworkAvailableUtil before the status check, so any
        // dialog that the check raises can attach to this screen on every resume.
        NetworkAvailableUtil.setDialogActivity(this);
        NetworkAvailableUtil.handleNetworkStatus(this);
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Fade the content view in:
        View contentView = findViewById(R.id.content_frame);
        if (contentView != null) {
            // The content starts fully transparent and animates to opaque over
            // MAIN_CONTENT_FADEIN_DURATION (250 ms).
            contentView.setAlpha(0f);
            contentView.animate().alpha(1f).setDuration(MAIN_CONTENT_FADEIN_DURATION);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press. Otherwise finishAffinity closes this activity
        // and every activity below it in the task that shares its affinity.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            finishAffinity();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // The home button shows the hamburger icon instead of the up arrow. Taps on it fall to
        // super.onOptionsItemSelected, because onOptionsItemSelected has no branch for it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable hamburgerMenu = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(hamburgerMenu);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    private void addDrawerItems() {
        navDrawerList = (ListView) findViewById(R.id.navList);
        navDrawerList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions in the first list are passed unchanged as the global drawer
                        // index.
                        onNavDrawerItemClicked(position,getSelfNavDrawerItem());
                    }
                }
        );
        navDrawerList2 = (ListView) findViewById(R.id.navList2);
        navDrawerList2.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions in the second list are shifted by the size of the first list,
                        // so both lists share one continuous index. For example, with 5 rows in
                        // the first list, row 0 here is reported as item 5.
                        onNavDrawerItemClicked(position+navListOneSize(), getSelfNavDrawerItem());
                    }
                }
        );
    }

    /**
     * Index of this screen in the drawer: 0, the first row of the first list.
     */
    protected int getSelfNavDrawerItem() {
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode and resultCode are ignored, so any Intent that comes back is treated as a
        // location pick. If the boolean is missing, getBoolean returns false and the text goes to
        // toLocation.
        if (data != null) {
            Bundle locationBundle = data.getExtras();
            if (locationBundle.getBoolean(ConstantsUtil.IS_FROM_LOCATION_STRING)) {
                fromLocation.setText(locationBundle.getString(ConstantsUtil.CURRENT_LOCATION_STRING));
            } else {
                toLocation.setText(locationBundle.getString(ConstantsUtil.CURRENT_LOCATION_STRING));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A new Intent is made for every click, including clicks that never start an activity.
        // This clears any extras left from an earlier click.
        fromMainActivityIntent = new Intent();
        switch (v.getId()) {
            case R.id.fromLayout:
                // The flag and the current text travel to EnterLocationActivity and come back in
                // onActivityResult. There the flag decides which field receives the chosen
                // location.
                fromMainActivityIntent.putExtra(ConstantsUtil.IS_FROM_LOCATION_STRING,true);
                fromMainActivityIntent.putExtra(ConstantsUtil.CURRENT_LOCATION_STRING,fromLocation.getText().toString());
                fromMainActivityIntent.setClass(this,EnterLocationActivity.class);
                startActivityForResult(fromMainActivityIntent,0);
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                break;
            case R.id.toLayout:
                fromMainActivityIntent.putExtra(ConstantsUtil.IS_FROM_LOCATION_STRING,false);
                fromMainActivityIntent.putExtra(ConstantsUtil.CURRENT_LOCATION_STRING,toLocation.getText().toString());
                fromMainActivityIntent.setClass(this,EnterLocationActivity.class);
                startActivityForResult(fromMainActivityIntent,0);
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                break;
            case R.id.swapLocationIcon:
                swapLocations();
                break;
            case R.id.dateText:
                Bundle datePickerBundle = new Bundle();
                // pastDates false is passed so the picker is not meant to offer dates before
                // today. dateShown is reset before each new dialog. The fragment reports the
                // chosen date back to updateDate through listener.
                datePickerBundle.putBoolean("pastDates", false);
                DatePickerFragment.dateShown = false;
                DatePickerFragment dialogFragment = new DatePickerFragment();
                dialogFragment.setArguments(datePickerBundle);
                dialogFragment.listener = this;
                dialogFragment.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.clearDate:
                // Clears the date text and both date strings together. This case has no break, so
                // it falls through to default and also runs super.onClick(v).
                journeyDate.setText("");
                journeyDateString = "";
                displayDate = "";
                clearDate.setVisibility(View.GONE);
            default:
                super.onClick(v);
                break;
            case R.id.searchRideLayout:
                // Both search and offer run only after validate passes. validate shows its own
                // Toast when a check fails.
                if(validate()) {
                    searchRides();
                }
                break;
            case R.id.offerRideLayout:
                if(validate()) {
                    offerRide();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nav_main, menu);
        showGuide(menu);
        return true;
    }

    /**
     * Replaces the menu item with a custom text Button so the item has a concrete view. The
     * showcase targets that view.
     */
    private void showGuide(Menu menu) {
        menuItem = menu.findItem(R.id.rydoCircles);
        Button rydoCircle = new Button(this);
        rydoCircle.setText("RYDO CIRCLES");
        rydoCircle.setTextColor(Color.WHITE);
        rydoCircle.setBackgroundColor(Color.TRANSPARENT);
        rydoCircle.setHeight(getResources().getDimensionPixelSize(R.dimen.height));
        rydoCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent circleIntent;
                // Does the same as the rydoCircles branch of onOptionsItemSelected: it opens
                // AddCircleActivity when hasFbIdExtended is true, and otherwise opens FBActivity
                // with the navbar flag and finishes this screen. finish() does not stop the
                // startActivity call that follows it.
                if (hasFbIdExtended) {
                    circleIntent = new Intent(NavMainActivity.this, AddCircleActivity.class);
                } else {
                    circleIntent = new Intent(NavMainActivity.this, FBActivity.class);
                    circleIntent.putExtra(ConstantsUtil.HAS_NAVBAR_STRING, true);
                    finish();
                }
                startActivity(circleIntent);
            }
        });
        menuItem.setActionView(rydoCircle);

        // The guide overlay appears 2000 ms after the menu is built. singleUse with the id "rydo
        // circles" limits it to one showing per id, and a touch dismisses it.
        new MaterialShowcaseView.Builder(this)
                .setTarget(MenuItemCompat.getActionView(menuItem))
                .setDismissOnTouch(true)
                .setMaskColour(ConstantsUtil.GUIDE_BACKGROUND_COLOR)
                .setUseAutoRadius(true)
                .setContentText(ConstantsUtil.GUIDE_RYDO_CIRCLES)
                .setDelay(2000)
                .singleUse("rydo circles")
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item handled here, and otherwise returns whatever the base class
        // returns.
        boolean flag = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Settings is consumed without further action
        }
        else if(id == R.id.callUs) {
            CommonFunctionsUtil.callUs(this);
        }
        else if(id == R.id.rydoCircles) {
            Intent circleIntent;
            if(hasFbIdExtended) {
                circleIntent = new Intent(NavMainActivity.this,AddCircleActivity.class);
            }
            else {
                circleIntent = new Intent(NavMainActivity.this,FBActivity.class);
                circleIntent.putExtra(ConstantsUtil.HAS_NAVBAR_STRING,true);
                finish();
            }
            startActivity(circleIntent);
        }
        else {
            flag=super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * The checks run in order and stop at the first failure, each with its own Toast. Only trimmed
     * emptiness is checked. The equality test ignores case but does not trim, so "Pune " and
     * "pune" pass as different places.
     */
    private boolean validate(){
        boolean flag = false;
        if (fromLocation.getText().toString().trim().equals(""))
            Toast.makeText(getBaseContext(), "Please enter Source Location", Toast.LENGTH_SHORT)
                    .show();
        else if (toLocation.getText().toString().trim().equals(""))
            Toast.makeText(getBaseContext(), "Please enter Destination Location", Toast.LENGTH_SHORT)
                    .show();
        else if (fromLocation.getText().toString().equalsIgnoreCase(toLocation.getText().toString()))
            Toast.makeText(getBaseContext(), "Source and Destination can not be same",
                    Toast.LENGTH_SHORT).show();
        else {
            flag = true;
        }
        return flag;
    }

    @Override
    public void updateDate(int year, int month, int day) {
        // month comes in 0-based from the picker, so 1 is added. For example, day 4 and month 2
        // give "4/3/<year>".
        journeyDateString = day + "/" + (month + 1) + "/" + year;
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date now = null;
        Date selectedDate = null;

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentMonth = calendar.get(Calendar.MONTH);
        final int currentDate = calendar.get(Calendar.DAY_OF_MONTH);

        // Today is built in the same "d/M/yyyy" form and parsed with the same pattern. Both dates
        // therefore fall at midnight, and only the calendar day is compared.
        String nowDateString = currentDate + "/" + (currentMonth + 1) + "/" + currentYear;
        String selectedDateString = day + "/" + (month + 1) + "/" + year;
        try {
            now = sdf.parse(nowDateString);
            selectedDate = sdf.parse(selectedDateString);
        } catch (ParseException e) {
            if(MyApplicationUtil.isDebugMode())
                e.printStackTrace();
        }
        // A result of 0 or less means the selected day is today or later, so today is accepted and
        // only earlier days get the error Toast.
        if (now.compareTo(selectedDate) <= 0) {
            // "EEEE" yields the full weekday name in English, so displayDate reads like
            // "<weekday>, 5/3/<year>".
            DateFormat sdf1 = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            displayDate = sdf1.format(selectedDate) + ", " + journeyDateString;
            journeyDate.setText(displayDate);
            clearDate.setVisibility(View.VISIBLE);
        } else
            Toast.makeText(getBaseContext(), "Please enter valid journey date", Toast.LENGTH_SHORT).show();
    }

    private void swapLocations() {
        SharedPreferences sharedPreferences;

        // Swaps the stored location, city and address of source and destination so the saved
        // details follow the swapped text. putString with null removes the key, so an unset side
        // stays unset after the swap.
        sharedPreferences = getSharedPreferences(ConstantsUtil.LOCATIONS_STRING, MODE_PRIVATE);
        String tempFromLocation = sharedPreferences.getString(ConstantsUtil.FROM_LOCATION_STRING,null);
        String tempFromCity = sharedPreferences.getString(ConstantsUtil.FROM_CITY_STRING,null);
        String tempFromAddress = sharedPreferences.getString(ConstantsUtil.FROM_ADDRESS_STRING,null);
        String tempToLocation = sharedPreferences.getString(ConstantsUtil.TO_LOCATION_STRING,null);
        String tempToCity = sharedPreferences.getString(ConstantsUtil.TO_CITY_STRING,null);
        String tempToAddress = sharedPreferences.getString(ConstantsUtil.TO_ADDRESS_STRING,null);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ConstantsUtil.FROM_LOCATION_STRING, tempToLocation);
        editor.putString(ConstantsUtil.FROM_CITY_STRING, tempToCity);
        editor.putString(ConstantsUtil.FROM_ADDRESS_STRING, tempToAddress);
        editor.putString(ConstantsUtil.TO_LOCATION_STRING, tempFromLocation);
        editor.putString(ConstantsUtil.TO_CITY_STRING, tempFromCity);
        editor.putString(ConstantsUtil.TO_ADDRESS_STRING, tempFromAddress);
        // commit writes the change synchronously, so the swapped values are stored before the
        // TextViews change.
        editor.commit();

        String tempString = fromLocation.getText().toString();
        String tempStringTo = toLocation.getText().toString();
        fromLocation.setText(tempStringTo);
        toLocation.setText(tempString);

    }

    /**
     * Depends on fromMainActivityIntent from onClick. It passes both locations and both date
     * strings, which may be empty, then finishes, so Back from the search screen does not return
     * here.
     */
    private void searchRides(){
        fromMainActivityIntent.setClass(this,SearchRideActivity.class);
        fromMainActivityIntent.putExtra(ConstantsUtil.FROM_LOC_STRING, fromLocation.getText().toString());
        fromMainActivityIntent.putExtra(ConstantsUtil.TO_LOC_STRING, toLocation.getText().toString());
        fromMainActivityIntent.putExtra(ConstantsUtil.JOURNEY_DATE_STRING, journeyDateString);
        fromMainActivityIntent.putExtra(ConstantsUtil.DISPLAY_DATE_STRING, displayDate);
        startActivity(fromMainActivityIntent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        finish();
    }

    /**
     * Only the two locations are forwarded. The journey date chosen here is not passed to
     * OfferRideOneActivity.
     */
    private void offerRide(){
        fromMainActivityIntent.setClass(this,OfferRideOneActivity.class);
        fromMainActivityIntent.putExtra(ConstantsUtil.FROM_LOC_STRING, fromLocation.getText().toString());
        fromMainActivityIntent.putExtra(ConstantsUtil.TO_LOC_STRING, toLocation.getText().toString());
        startActivity(fromMainActivityIntent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        finish();
    }

    private void checkIfEmailExist() {
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        // If nothing is stored, userInfo is "". new JSONObject("") then throws JSONException,
        // which is caught, so the user stays logged in.
        String userInfo = sharedPreferences.getString(ConstantsUtil.USER_BO_STRING, "");
        JSONObject jObject = new JSONObject();

        try {
            jObject = new JSONObject(userInfo);
            // Logs the user out when the stored user JSON has no email key, or when its email
            // trims to an empty string. For example, an email of "  " causes a logout.
            if(!jObject.has(ConstantsUtil.EMAIL_STRING) || (jObject.has(ConstantsUtil.EMAIL_STRING) && jObject.getString(ConstantsUtil.EMAIL_STRING).trim().isEmpty())) {
                logoutUser();
            }

        } catch (JSONException except) {
            if(MyApplicationUtil.isDebugMode())
                except.printStackTrace();
        }

    }

}
