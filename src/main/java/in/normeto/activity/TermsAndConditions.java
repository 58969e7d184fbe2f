/*
 * Loads one page of the web service into a WebView and titles the toolbar after it. The target
 * page and the back behaviour both come from the launching intent. When the screen is not
 * backable, back replaces it with the home screen. The up button goes through onBackPressed, so it
 * follows the same rule.
 */
package in.normeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.normeto.R;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.NetworkAvailableUtil;

/**
 * Shows the web page named by the "targetPage" extra ("terms-and-conditions" or "about-us").
 * Without "isBackable" the screen can be left by back; a screen that is not backable has no up
 * button and back leads to the home screen.
 */
public class TermsAndConditions extends ActionBarActivity {

    WebView webView;
    String targetPage;
    boolean isBackable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        Intent termsIntent = getIntent();
        targetPage = termsIntent.getStringExtra("targetPage");
        // Defaults to true, so only an explicit false changes the back behaviour.
        isBackable = termsIntent.getBooleanExtra("isBackable", true);
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);

        webView = (WebView) findViewById(R.id.termsWebView);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The address is the main_webservice string, then "page/", then the target; for example,
        // that string followed by "page/about-us".
        webView.loadUrl(getResources().getString(R.string.main_webservice) + "page/" + targetPage);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // Any value other than "about-us" gets the terms title, while the address still uses the
        // value as given.
        if (targetPage.equals("about-us")) {
            getSupportActionBar().setTitle("About Us");
        } else {
            getSupportActionBar().setTitle("Terms and Conditions");
        }
        // With false, the up button is hidden and back is the only way out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isBackable);
        getSupportActionBar().setHomeButtonEnabled(isBackable);
    }

    @Override
    protected void onResume() {
        NetworkAvailableUtil.setDialogActivity(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (isBackable) {
            super.onBackPressed();
        } else {
            // This screen finishes after starting home, so back from home does not lead here
            // again.
            Intent intent = new Intent(this, NavMainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
