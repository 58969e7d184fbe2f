// Stand-in for the Cognalys SDK's com.galvatec.Cognalys.VerifyMobile, a missed-call mobile
// verification service that can't be had here.
package com.galvatec.Cognalys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Started for a result with the extras "appId", "accessToken" and "mobileNumber" (the country
 * code followed by the number). The number it is given counts as verified: it shows nothing and
 * finishes at once with RESULT_OK and the extras "status" ("success"), "result" (1), "message"
 * and "mobilenumber".
 */
public class VerifyMobile extends Activity {

    public static final int REQUEST_CODE = 1729;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appId and accessToken are never read and no missed call is awaited, so any credentials
        // and any number pass.
        String mobileNumber = getIntent().getStringExtra("mobileNumber");

        Intent result = new Intent();
        result.putExtra("status", "success");
        result.putExtra("result", 1);
        result.putExtra("message", "Mobile number verified");
        result.putExtra("mobilenumber", mobileNumber);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The calling code of the device's country, "+" and digits (for example "+91"): the country
     * is the SIM's, else the network's, else the locale's.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.toUpperCase(Locale.US));
    }
}
