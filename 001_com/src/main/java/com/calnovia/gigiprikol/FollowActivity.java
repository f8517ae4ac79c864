/*
 * Shows a user's followers and followings as two tabs of FollowListFragment pages. onCreate reads
 * the user id, both counts, the name, the follow state and the own-profile flag from the intent
 * extras, then builds the pager, and the counts go into the tab titles. Each onResume asks every
 * page to reload its list, so returning to this screen refreshes both tabs.
 */
package com.calnovia.gigiprikol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FollowActivity extends BaseActivity {

    private CustomViewPager viewPager;
    private TabLayout tabLayout;

    SharedPreferences prefs;
    Handler handler;
    FollowPagerAdapter pagerAdapter;

    String userName;

    /**
     * A value of 2 opens the screen on the second tab; any other value leaves the first tab
     * selected.
     */
    int followState;
    int userId;
    int followingCount = 0;
    int followerCount = 0;

    boolean autoRefresh = true;
    boolean isOwnProfile = false;

    /**
     * Keeps the pages in the order they were added; onResume reads the fragments list directly to
     * reload each page.
     */
    class FollowPagerAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList();

        public FollowPagerAdapter(FragmentManager manager, int behavior) {
            super(manager, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        public void addFragment(Fragment f)
        {
            fragments.add(f);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    private void setupPages(ViewPager viewPager) {
        // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page is
        // resumed.
        pagerAdapter = new FollowPagerAdapter(getSupportFragmentManager(), 1);
        // Page 0 uses list type 1 and is titled with the follower count; page 1 uses type 2 and is
        // titled with the following count.
        pagerAdapter.addFragment(new FollowListFragment(userId, 1, isOwnProfile));
        pagerAdapter.addFragment(new FollowListFragment(userId, 2, isOwnProfile));

        viewPager.setAdapter(pagerAdapter);
        // The tabs exist only after setAdapter, because setupWithViewPager builds them from the
        // adapter's pages.
        tabLayout.getTabAt(0).setText(followerCount+" "+getString(R.string.followers));
        tabLayout.getTabAt(1).setText(followingCount+" "+getString(R.string.following));
        if(followState==2)
            tabLayout.getTabAt(1).select();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_follow);

        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            Intent src = getIntent();
            if(src!=null)
            {
                Bundle b = src.getExtras();
                // Each key is optional; a missing key keeps the field's default, such as id 0 or a
                // null title.
                if(b!=null) {
                    if (b.containsKey("UID"))
                        userId = b.getInt("UID");
                    if (b.containsKey("FOLLOWINGS"))
                        followingCount = b.getInt("FOLLOWINGS");
                    if (b.containsKey("FOLLOWERS"))
                        followerCount = b.getInt("FOLLOWERS");
                    if (b.containsKey("NAME"))
                        userName = b.getString("NAME");
                    if(b.containsKey("STATE"))
                        followState = b.getInt("STATE");
                    if(b.containsKey("ME"))
                        isOwnProfile = b.getBoolean("ME");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finish();
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(userName);

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        setupPages(viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so the adapter and both pages already exist here.
        for(int i =0; i< pagerAdapter.fragments.size(); i++)
            ((FollowListFragment)pagerAdapter.fragments.get(i)).loadUsers(true);
    }


}
