/*
 * Waits SPLASH_DELAY on a handler, then picks the next screen from the intro flag in the common
 * preferences and closes itself. onDestroy removes the delayed runnable, so it cannot start a
 * screen after the splash screen is destroyed.
 */
package in.normeto.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import in.normeto.R;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.NetworkAvailableUtil;

/**
 * The launcher. After a short pause it opens the intro screen on the first run and the home
 * screen after that.
 */
public class SplashActivity extends ActionBarActivity {

    /**
     * Milliseconds for postDelayed, so the pause lasts 1.5 seconds.
     */
    private static final int SPLASH_DELAY = 1500;
    private Handler mHandler;

    private Runnable openNextScreen = new Runnable() {
        @Override
        public void run() {
            SharedPreferences preferences = getSharedPreferences(ConstantsUtil.COMMON_PREFERENCES_STRING, MODE_PRIVATE);
            Intent intent = new Intent();
            // The flag defaults to false, so a first run, or preferences that were cleared, lead
            // to the intro.
            if (preferences.getBoolean(ConstantsUtil.SLIDERS_SHOWN_STRING, false)) {
                intent.setClass(SplashActivity.this, NavMainActivity.class);
            } else {
                intent.setClass(SplashActivity.this, SlidersActivity.class);
            }
            startActivity(intent);
            // Finishing here means that back from the next screen does not return to the splash
            // screen.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Created in onCreate on the main thread, so the runnable is posted to the main thread's
        // looper.
        mHandler = new Handler();
        mHandler.postDelayed(openNextScreen, SPLASH_DELAY);
    }

    @Override
    protected void onResume() {
        // This screen only records the network status; it shows no dialog.
        NetworkAvailableUtil.setDialogActivity(this);
        NetworkAvailableUtil.handleNetworkStatus(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Leaving by back opens nothing afterwards.
        mHandler.removeCallbacks(openNextScreen);
        super.onDestroy();
    }
}
