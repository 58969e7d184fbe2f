/*
 * Verifies the user's mobile number, either by a one-time code sent by SMS or through the
 * VerifyMobile activity, then records it as verified locally and on the server. Sending posts the
 * number to verifyMobile, whose reply fills cipher, and starts a 20-second timer that switches the
 * screen to code entry. The code is matched from an incoming SMS caught by receiver_SMS or from
 * what the user types. Every success ends in processMobileVerificationResponse, which saves to
 * preferences, posts to mobile-verify and restores the saved state on an error reply.
 */
package in.normeto.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.galvatec.Cognalys.VerifyMobile;

import in.normeto.R;
import in.normeto.helper.CognalysCheckNetworkConnection;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.NetworkAvailableUtil;
import in.normeto.util.SweetAlertDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CognalysMobileVerificationActivity extends ActionBarActivity {
    Bundle mobileVerifyBundle;

    String sourceActivity = "DEFAULT";
    String mobileNumberString;
    String countryCodeString;
    Button verifyMobile, sendOTP, submit, skipVerification;
    String url, mainWebservice, userWebservice;
    EditText etMobileNumber, otpNumber;
    TextView topText, verifyHint, toolbarTitle,countryCode;
    CountDownTimer countDownTimer;
    SharedPreferences userDetails;
    JSONObject userBO;
    /** The stored user and flag from before a verification, put back if the server refuses it. */
    String previousUserBO;
    int previousPhoneVerified;
    /**
     * Holds the server's verifyMobile reply; characters 4 to 7 are the expected code. Before any
     * reply arrives, the comparison uses characters 4 to 7 of this default, "OTP_", which a
     * four-digit code never equals.
     */
    String cipher = "NO_OTP_RECEIVED";
    boolean isWaitingForOtp = false;
    boolean isOtpTimerFinished = false;

    /**
     * Sent with every OTP request and raised by one each time the timer finishes, so the first
     * request sends "1" and a request after one timeout sends "2".
     */
    int tryCount = 1;

    String topTextSMS = "Please enter your mobile number";

    String topTextOTP = "Please enter the 4 digit OTP we just sent to ";

    String verifyHintSMS = "We will send you an SMS with verification code.";

    String verifyHintOTP = "This might take a minute. Didn't receive it yet?";

    /**
     * True while receiver_SMS is registered; every unregister path checks and clears it first,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    boolean receiverActive =false;

    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Set when the stored user already has a verified phone; sendOTP refuses to send while it is
     * true, and any edit of the number clears it.
     */
    boolean isVerified = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cognalys_mobile_verification);

        Intent mobileVerifyBundleIntent = getIntent();
        mobileVerifyBundle = mobileVerifyBundleIntent.getExtras();
        verifyMobile = (Button) findViewById(R.id.verifyMobile);
        sendOTP = (Button) findViewById(R.id.sendOTP);
        skipVerification = (Button) findViewById(R.id.skipVerification);
        submit = (Button) findViewById(R.id.submit);
        topText = (TextView) findViewById(R.id.topText);
        verifyHint = (TextView) findViewById(R.id.verifyHint);

        topText.setText(topTextSMS);
        verifyHint.setText(verifyHintSMS);
        // Only a launch from FBActivity offers the skip button; without a source extra the
        // layout's own visibility is kept.
        if(mobileVerifyBundleIntent.hasExtra("source")) {
          sourceActivity= mobileVerifyBundle.getString("source");
            if (sourceActivity.equals("FBActivity")){
                skipVerification.setVisibility(View.VISIBLE);
            }
            else{
                skipVerification.setVisibility(View.GONE);
            }
        }
        // Registered for the whole life of the screen, so an SMS is inspected whenever it arrives,
        // and every exit path must unregister it.
        IntentFilter filter = new IntentFilter(SMS_RECEIVED);
        registerReceiver(receiver_SMS, filter);
        receiverActive = true;

        userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
        mainWebservice = getResources().getString(R.string.main_webservice);
        userWebservice = getResources().getString(R.string.user_webservice);


        etMobileNumber = (EditText) findViewById(R.id.mobileNumber);
        otpNumber = (EditText) findViewById(R.id.otpNumber);
        countryCode = (TextView)findViewById(R.id.countryCode);
        verifyMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            mobileNumberString = etMobileNumber.getText().toString();
                countryCodeString = countryCode.getText().toString();
            Intent verifyMobileIntent = new Intent(CognalysMobileVerificationActivity.this, VerifyMobile.class);
            verifyMobileIntent.putExtra(ConstantsUtil.APP_ID_STRING, ConstantsUtil.COGNALYS_APP_ID_STRING);
            verifyMobileIntent.putExtra(ConstantsUtil.ACCESS_TOKEN_STRING, ConstantsUtil.COGNALYS_ACCESS_TOKEN_STRING);
            // The intent is built before validation but only started once the number passes the
            // checks and a country code is present.
            verifyMobileIntent.putExtra(ConstantsUtil.MOBILE_NUMBER_STRING, countryCodeString + mobileNumberString);
            // The trimmed number must have ten characters and begin with 9, 8 or 7; for example,
            // "9876543210" passes, while "6876543210" fails at the next branch.
            if (mobileNumberString.trim().length() != 10) {
                etMobileNumber.setError("Enter valid mobile number");
            } else if((mobileNumberString.trim().length() == 10) && !(mobileNumberString.startsWith("9") || mobileNumberString.startsWith("8")||mobileNumberString.startsWith("7")) ) {
                etMobileNumber.setError("Enter valid mobile number");
            } else if (countryCode.length() == 0) {
                countryCode.setError("Please enter country code");
            } else {
                // Without a connection, only a toast is shown and no verification is started.
                if (CognalysCheckNetworkConnection.isConnectionAvailable(getApplicationContext())) {
                    startActivityForResult(verifyMobileIntent, VerifyMobile.REQUEST_CODE);
                } else {
                    String msg = "No internet connection";
                    Toast.makeText(getApplicationContext(), msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
          }
        });
        initToolbar();

        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);

        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM's own line number is the first guess. A leading prefix equal to the library's
        // country code is removed by dropping exactly three characters; for example,
        // "+919876543210" becomes "9876543210" when that prefix is "+91".
        mobileNumberString = tMgr.getLine1Number();
        if(mobileNumberString == null){
            mobileNumberString = "";
        }
        else if(mobileNumberString.trim().startsWith(VerifyMobile.getCountryCode(getApplicationContext()))){
            mobileNumberString = mobileNumberString.substring(3);
        }

        userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);

        try {
            // A phone stored with the user takes priority over the SIM number; unparseable stored
            // JSON leaves the field empty.
            userBO = new JSONObject(userDetails.getString(ConstantsUtil.USER_BO_STRING, null));
            if(userBO.has(ConstantsUtil.PHONE_STRING)){
                mobileNumberString =  userBO.getString(ConstantsUtil.PHONE_STRING);
                if(userBO.getInt(ConstantsUtil.PHONE_VERIFIED_STRING) == ConstantsUtil.VERIFIED) {
                    isVerified = true;
                }
            }
        } catch (JSONException e) {
            mobileNumberString = "";
        }

        // The text is filled before the watcher is added, so this initial fill does not clear
        // isVerified.
        etMobileNumber.setText(mobileNumberString);
        etMobileNumber.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, even one back to the same number, requires a fresh verification before
                // the send button works again.
                isVerified = false;
            }

        });

    }

    private void initToolbar(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        setSupportActionBar(toolbar);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbarTitle);
        ImageButton crossButton = (ImageButton)toolbar.findViewById(R.id.cross_button);

        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                onBackPressed();

            }
        });

        toolbarTitle.setText("Verify your Mobile");
    }
    @Override
    protected void onResume() {
        NetworkAvailableUtil.setDialogActivity(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A screen closed without back, skip or verification lets go of its SMS receiver too.
        if(receiverActive) {
            receiverActive = false;
            this.unregisterReceiver(this.receiver_SMS);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(receiverActive) {
            receiverActive = false;
            this.unregisterReceiver(this.receiver_SMS);
        }
        // When the screen was opened from UserProfileActivity, a new instance of that screen is
        // started before this one closes.
        if(sourceActivity.equals("UserProfileActivity")) {
            Intent verificationIntent = new Intent(this, UserProfileActivity.class);
            startActivity(verificationIntent);
            overridePendingTransition(0, 0);
        }
        super.onBackPressed();
    }


    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.submit:

                // The trimmed typed code is compared with characters 4 to 7 of cipher; for
                // example, a cipher of "abcd1234xyz" expects "1234".
                String otp = cipher.substring(4, 8);

                if (otpNumber.getText().toString().trim().equals(otp)) {
                    isWaitingForOtp = false;
                    processMobileVerificationResponse();
                } else {
                    Toast.makeText(getBaseContext(), "Wrong OTP, please try again", Toast.LENGTH_SHORT).show();

                }

                break;

            case R.id.skipVerification:
                // Skipping leaves the stored verification state untouched and simply closes the
                // screen.
                if(receiverActive) {
                    receiverActive = false;
                    this.unregisterReceiver(this.receiver_SMS);
                }
                finish();
                break;

            case R.id.sendOTP:

                if(!isVerified) {

                            isWaitingForOtp = true;


                        mobileNumberString = etMobileNumber.getText().toString();
                        countryCodeString = countryCode.getText().toString();
                        // This path checks only the trimmed length of ten, with no test of the
                        // first digit.
                        if (mobileNumberString.trim().length() != 10) {
                            etMobileNumber.setError("Enter valid mobile number");
                        } else if (countryCode.length() == 0) {
                            countryCode.setError("Please enter country code");
                        } else {
                            if (!CommonFunctionsUtil.isOnline()) {
                                Toast.makeText(getBaseContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
                            } else {
                                // The request runs in the background. The processing dialog stays
                                // until an SMS from the expected sender arrives or the timer ends,
                                // whichever comes first.
                                requestOTP();
                                SweetAlertDialogUtil.createProcessingDialog(this, "Verifying your mobile number");
                                startTimer();
                            }

                        }


            }
                else{
                    Toast.makeText(getBaseContext(), "Your mobile is already verified, change the number to update it.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void requestOTP(){

        JSONObject sendOTPObject = new JSONObject();
        try {
            // The body carries the stored user id, the number as typed without the country code,
            // and tryCount as a string.
            sendOTPObject.put(ConstantsUtil.USER_ID_STRING, userDetails.getString(ConstantsUtil.USER_ID_STRING, null));
            sendOTPObject.put(ConstantsUtil.MOBILE_STRING, mobileNumberString);
            sendOTPObject.put(ConstantsUtil.TRY_COUNT_STRING,Integer.toString(tryCount));

            url = mainWebservice + userWebservice + "verifyMobile";
            String[] urls = new String[3];
            urls[0] = AsyncTaskUtil.POST_REQUEST;
            urls[1] = url;
            urls[2] = sendOTPObject.toString();

            AsyncTaskUtil requestOTP = new AsyncTaskUtil() {
                @Override
                protected void onPostExecute(String result) {
                    // Runs on the UI thread once the POST completes; only the "cypher" field of
                    // the reply is kept.
                    processRequestOTPResponse(result);
                }
            };
            requestOTP.execute(urls);
        } catch (JSONException e) {
            if(MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }
    }

    private void processRequestOTPResponse(String response){

        try {
            JSONObject jObject = new JSONObject(response);
            // An unparseable reply, or one without "cypher", leaves the previous cipher in place.
            cipher = jObject.getString("cypher");
        }catch(JSONException e){
            if(MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }
    }

    private void startTimer() {
        // Twenty seconds in one-second ticks; nothing happens on a tick, only the finish matters.
        countDownTimer = new CountDownTimer(20000, 1000) {


            public void onTick(long millisUntilFinished) {

            }

            // Switches the screen from number entry to code entry, hides the resend button and
            // offers VERIFY BY MISS CALL through the VerifyMobile button.
            public void onFinish() {
                SweetAlertDialogUtil.dismissProcessingDialog();
                countryCode.setVisibility(View.INVISIBLE);
                etMobileNumber.setVisibility(View.INVISIBLE);
                otpNumber.setVisibility(View.VISIBLE);
                submit.setVisibility(View.VISIBLE);
                topText.setText(topTextOTP+" "+countryCodeString+mobileNumberString);
                verifyHint.setText(verifyHintOTP);
                sendOTP.setText("RESEND OTP");
                sendOTP.setVisibility(View.INVISIBLE);
                verifyMobile.setVisibility(View.VISIBLE);
                verifyMobile.setText("VERIFY BY MISS CALL");
                // Counted even if the code has already arrived, so any later request reports the
                // higher count.
                tryCount++;
                if(isWaitingForOtp)
                {
                    isWaitingForOtp = false;

                }
                isOtpTimerFinished = true;
            }

        };
        countDownTimer.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VerifyMobile.REQUEST_CODE) {
            // Handles the VerifyMobile activity's result. Only a status equal to RESPONSE_SUCCESS,
            // ignoring case, takes the verification path; its message is shown either way.
            String message = data.getStringExtra(ConstantsUtil.MESSAGE_STRING);
            int result = data.getIntExtra(ConstantsUtil.RESULT_STRING, 0);
            String status = data.getStringExtra(ConstantsUtil.STATUS_STRING);
            if(status.equalsIgnoreCase(ConstantsUtil.RESPONSE_SUCCESS)){
                            processMobileVerificationResponse();
            }

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
                    .show();

        }
    }

    private void processMobileVerificationResponse(){

        try {
            // The success dialog appears at once, before the server confirms, and is dismissed
            // when the POST completes.
            final SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
            sDialog.setTitleText("Done Dana Done...");
            sDialog.setContentText("Mobile verified!");
            sDialog.showCancelButton(false);
            sDialog.show();

            // The stored user and flag are captured before they are overwritten, so
            // processMobileStatusUpdateResponse can put them back on an error reply.
            previousUserBO = userDetails.getString(ConstantsUtil.USER_BO_STRING, null);
            previousPhoneVerified = userDetails.getInt(ConstantsUtil.PHONE_VERIFIED_STRING, 0);
            userBO = new JSONObject(previousUserBO);

            // The local copy is marked verified ahead of the server call; onCreate reads these
            // values the next time the screen opens.
            userBO.put(ConstantsUtil.PHONE_VERIFIED_STRING, ConstantsUtil.VERIFIED);
            userBO.put(ConstantsUtil.PHONE_STRING,mobileNumberString);

            SharedPreferences sp = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putString(ConstantsUtil.USER_BO_STRING,userBO.toString());
            editor.putInt(ConstantsUtil.PHONE_VERIFIED_STRING,ConstantsUtil.VERIFIED);
            // commit writes synchronously, so the verified state is stored before the POST starts.
            editor.commit();

            JSONObject setVerificationObject = new JSONObject();
            setVerificationObject.put(ConstantsUtil.USER_ID_STRING, userDetails.getString(ConstantsUtil.USER_ID_STRING, null));
            setVerificationObject.put(ConstantsUtil.MOBILE_NUMBER_STRING, mobileNumberString);

            url = mainWebservice + userWebservice + "mobile-verify";
            String[] urls = new String[3];
            urls[0] = AsyncTaskUtil.POST_REQUEST;
            urls[1] = url;
            urls[2] = setVerificationObject.toString();

            AsyncTaskUtil getUserVerified = new AsyncTaskUtil() {
                @Override
                protected void onPostExecute(String result) {
                    sDialog.dismissWithAnimation();
                    processMobileStatusUpdateResponse(result);
                }
            };
            getUserVerified.execute(urls);
        } catch (JSONException e) {
            if(MyApplicationUtil.isDebugMode())
            e.printStackTrace();
        }
    }

    private void processMobileStatusUpdateResponse(String result){
        // The server did not record the number: it is not kept as verified, and the screen stays.
        if(result.startsWith(ConstantsUtil.RESPONSE_ERROR)) {
            userDetails.edit().putString(ConstantsUtil.USER_BO_STRING, previousUserBO)
                    .putInt(ConstantsUtil.PHONE_VERIFIED_STRING, previousPhoneVerified).commit();
            Toast.makeText(getBaseContext(), "Mobile verification failed. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a non-error reply releases the receiver and closes the screen, returning to
        // UserProfileActivity when that was the source.
        if(receiverActive) {
            receiverActive = false;
            this.unregisterReceiver(this.receiver_SMS);
        }
        if(sourceActivity.equals("UserProfileActivity")) {
            Intent verificationIntent = new Intent(this, UserProfileActivity.class);
            startActivity(verificationIntent);
            overridePendingTransition(0, 0);
        }
        finish();
    }



    BroadcastReceiver receiver_SMS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             Bundle bundle = intent.getExtras();
            try{
                if (bundle != null) {
                    // Each PDU is one part of an incoming SMS. The loop stops at the first part
                    // whose sender does not contain the expected identifier, ignoring case.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    for (Object aPdusObj : pdusObj) {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                        String senderAddress = currentMessage.getDisplayOriginatingAddress().trim();
                        String message = currentMessage.getDisplayMessageBody();

                        if(!senderAddress.toLowerCase().contains("RYDOVF".toLowerCase())) {
                            break;
                        }
                        else{
                            // A message from the expected sender ends the waiting dialog even if
                            // its code then fails to match.
                            SweetAlertDialogUtil.dismissProcessingDialog();
                        }
                        String verificationCode = getVerificationCode(message);

                           // The SMS code must equal characters 4 to 7 of cipher; if the server
                           // reply has not arrived yet, the match fails and this message is not
                           // checked again.
                           String otp = cipher.substring(4, 8);
                        if(verificationCode.equals(otp)){
                            // The receiver is unregistered before verifying, so a second matching
                            // SMS cannot run the verification again.
                            if(receiverActive) {
                                receiverActive = false;
                                CognalysMobileVerificationActivity.this.unregisterReceiver(CognalysMobileVerificationActivity.this.receiver_SMS);
                            }
                            isWaitingForOtp = false;
                            processMobileVerificationResponse();


                        }
                    }
                }
            }catch(Exception e) {
            }
        }

        // Returns everything from two characters after the first colon to the end; for example,
        // "Your code: 4821" gives "4821". With no colon it returns null, and the equals call on
        // null throws into the catch above.
        private String getVerificationCode(String message) {
            String code = null;
            int index = message.indexOf(":");

            if (index != -1) {
                int start = index + 2;
                int end = message.length();
                code = message.substring(start, end);
            }

            return code;
        }
    };
}
