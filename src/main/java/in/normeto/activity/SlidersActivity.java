/*
 * Shows the first-run intro until the user taps the get-started view. That tap records in the
 * common preferences that the intro was seen, then moves on to the home screen. The splash screen
 * reads the same flag to choose its next screen.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.NetworkAvailableUtil;

/**
 * The intro shown on the first run, before the home screen.
 */
public class SlidersActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliders);
    }

    @Override
    protected void onResume() {
        // This screen only records the network status; it shows no dialog.
        NetworkAvailableUtil.setDialogActivity(this);
        NetworkAvailableUtil.handleNetworkStatus(this);
        super.onResume();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getStarted:
                // Once passed, the splash screen goes straight to the home screen.
                SharedPreferences preferences = getSharedPreferences(ConstantsUtil.COMMON_PREFERENCES_STRING, MODE_PRIVATE);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later read by the splash screen in this process already sees
                // true.
                preferences.edit().putBoolean(ConstantsUtil.SLIDERS_SHOWN_STRING, true).apply();
                Intent intent = new Intent(this, NavMainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }
}
