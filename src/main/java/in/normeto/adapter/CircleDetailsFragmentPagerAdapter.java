/*
 * Supplies the two pages of a circle's detail screen, members first and rides second. Each page is
 * a new list fragment that gets the circle id in its arguments under the key "circleId". Titles
 * and page count are fixed, so positions run from 0 to 1.
 */
package in.normeto.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;

import in.normeto.fragment.CircleDetailsRidesFragment;
import in.normeto.fragment.CircleDetailsUsersFragment;

public class CircleDetailsFragmentPagerAdapter extends FragmentStatePagerAdapter {
    final int PAGE_COUNT = 2;
    String circleId;
    final String[] Titles = {"Members", "Rides"};

    public CircleDetailsFragmentPagerAdapter(FragmentManager fm, String circleId) {
        super(fm);
        this.circleId = circleId;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only positions 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
        return Titles[position];
    }

    @Override
    public Fragment getItem(int arg0) {
        Bundle bundle;
        ListFragment fragment = null;
        // Any position other than 0 or 1 leaves fragment null and returns it.
        switch(arg0){
            case 0: //Members
                fragment = new CircleDetailsUsersFragment();
                bundle = new Bundle();
                bundle.putString("circleId", circleId);
                fragment.setArguments(bundle);
                break;
            case 1: //Rides
                fragment = new CircleDetailsRidesFragment();
                bundle = new Bundle();
                bundle.putString("circleId", circleId);
                fragment.setArguments(bundle);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
