/*
 * Shows one circle in a screen with a toolbar and a swipeable pager. onCreate reads the circle's
 * name and id from the launching intent before it builds the toolbar, because the title comes from
 * the name. It then hands the id to the pager adapter, which supplies the tabs. The up button
 * behaves exactly like back.
 */
package in.normeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import in.normeto.R;
import in.normeto.adapter.CircleDetailsFragmentPagerAdapter;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.NetworkAvailableUtil;

/**
 * One circle: its members and its rides in two tabs. The extras "circleName" (the title) and
 * "circleId" (handed to both tabs) name the circle.
 */
public class CircleDetailsActivity extends ActionBarActivity {

    String circleName;
    String circleId;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_details);
        Intent circleIntent = getIntent();
        circleName = circleIntent.getStringExtra("circleName");
        // getStringExtra gives null for a missing extra, and nothing here checks for it: circleId
        // then reaches the adapter as null, and circleName becomes a null title.
        circleId = circleIntent.getStringExtra("circleId");
        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);

        // The pager is part of activity_circle_details, so it can only be found after
        // setContentView.
        viewPager = (ViewPager) findViewById(R.id.circleDetailsPager);
        viewPager.setAdapter(new CircleDetailsFragmentPagerAdapter(getSupportFragmentManager(), circleId));
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(circleName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        NetworkAvailableUtil.setDialogActivity(this);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up therefore returns to whichever screen opened this one, not to a fixed parent.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
