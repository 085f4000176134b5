/*
 * Supplies a two-page pager. Position 0 builds a new DashBoardFragment and position 1 a new
 * HomeFragment. FragmentStatePagerAdapter calls getItem only when it has no saved fragment for
 * that page.
 */
package com.example.pgbleex.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashMap;

public class PagerAdapter extends FragmentStatePagerAdapter {
    private FragmentManager fragmentManager;
    private HashMap<Integer, String> pageTitles;

    public PagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        pageTitles = new HashMap<Integer, String>();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Any position other than 0 or 1 returns null. getCount keeps the pager to those two
        // positions.
        switch (position) {

            case 0:
                fragment = new DashBoardFragment();
                break;
            case 1:
                fragment = new HomeFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
