/*
 * Screen with a today's-comments page and, for chat users, a dialogs page, whose layout depends on
 * a server check. onCreate shows a progress bar and calls loadChatInfo, which fetches check.php
 * with Ion, stores the user id, unread count, user flag and verify flag, and then calls
 * updateInterface. updateInterface rebuilds the ViewPager2 adapter and tabs from those fields and
 * the allow-messages preference; the block menu item also calls it. While the activity is started,
 * a local "Events" broadcast reloads the dialogs, and onResume either repeats the check or
 * refreshes the dialogs.
 */
package com.calnovia.gigiprikol.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.dialogs.DialogsFragment;
import app.dialogs.TodayCommentsFragment;

import com.koushikdutta.async.future.FutureCallback;

import com.google.android.material.tabs.TabLayout;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.BaseActivity;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.UserSearchDialog;

import java.util.ArrayList;
import java.util.List;

import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class LastInfoActivity extends BaseActivity
{
    ViewPager2 viewPager;
    TabLayout tabLayout;
    com.google.android.material.tabs.TabLayoutMediator tabMediator;
    TabLayout.OnTabSelectedListener tabSelectedListener;
    DialogsFragment chatFragment;

    SharedPreferences prefs;

    /**
     * Tab title ids, indexed by page position. There are two entries, matching the two pages
     * updateInterface adds when tabs are shown.
     */
    private final int[] tabTitles = new int[]{R.string.tab_today_comments, R.string.messages_of_the_day};

    ProgressBar progressBar;
    private BroadcastReceiver eventReceiver;

    /**
     * Filled from the check response. A field keeps its previous value when its key is missing or
     * parsing fails.
     */
    int userId = 0;
    boolean isUser = false;
    int unreadCount = 0;
    /**
     * Value of keySetAllowMessages read by the last updateInterface. onResume compares it with the
     * stored preference to detect a change made elsewhere.
     */
    int allowSetting = 0;
    /**
     * Set once updateInterface has run, so onResume doesn't start a second check while the first
     * is still pending.
     */
    boolean ready=false;
    boolean verified = false;
    /**
     * Lets the verification prompt appear at most once per activity instance.
     */
    boolean verifyPromptPending = true;

    /**
     * createFragment returns the stored instances, not new ones, so the activity keeps references
     * such as chatFragment to call loadDialogs on. The title argument isn't stored; tab texts come
     * from tabTitles through setTabText.
     */
    class TabsAdapter extends FragmentStateAdapter
    {
        private final List fragments = new ArrayList<>();
        private final List titles = new ArrayList<>();

        public TabsAdapter(FragmentActivity fragmentActivity)
        {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position)
        {
            return (Fragment) fragments.get(position);
        }

        @Override
        public int getItemCount()
        {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
        }
    }

    private void openVerification()
    {
        AppUtils.openVerifyPage(LastInfoActivity.this);
    }

    private void setTabText(TabLayout.Tab tab, int position)
    {
        tab.setText(tabTitles[position]);
    }

    /**
     * Requests check.php under chatBaseUrl as a string. The callback hands the result to onResult,
     * which updates the fields and rebuilds the pages.
     */
    void loadChatInfo()
    {
        String strURL = AppUtils.chatBaseUrl+"/check.php";
        if (AppUtils.debug)
        {
            Log.i("***CHAT CHECK", "URL:" + strURL);
        }

        Ion
                .with(this)
                .load(strURL)
                .asString()
                .setCallback(new FutureCallback()
                {
                    @Override
                    public void onCompleted(Exception exx, final Object oresult)
                    {
                        onResult(exx, (String) oresult);
                    }

                    public void onResult(Exception exx, String result)
                    {
                        // The progress bar is hidden, and updateInterface runs below, whether or
                        // not the request or parsing succeeded.
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                        try
                        {
                            if (AppUtils.debug)
                            {
                                Log.i("***CHAT CHECK", "RES:" + result);
                            }

                            // A null result from a failed request, text that isn't JSON, or a
                            // missing uid throws here and lands in the catch. In that case the
                            // unread count isn't saved and the earlier values stay. Example:
                            // {"uid":5} sets userId to 5, saves the old unreadCount, and leaves
                            // isUser and verified unchanged.
                            JSONObject js = new JSONObject(result);

                            userId = js.getInt("uid");
                            if(js.has("cnt"))
                                unreadCount = js.getInt("cnt");

                            SharedPreferences.Editor edt = prefs.edit();
                            edt.putInt(AppUtils.keyUnreadMessageCount, unreadCount);
                            edt.commit();

                            if(js.has("is_user"))
                                isUser = js.getBoolean("is_user");
                            if(js.has("verify"))
                                verified = js.getBoolean("verify");

                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        updateInterface();

                    }
                });

    }

    public int getPrefInt(String name, int def)
    {
        return prefs.getInt(name,def);
    }

    /**
     * Runs on both select and reselect. Position 0 reloads chatFragment's dialogs. Position 1
     * shows the verification prompt only if the server reported verify true and the prompt hasn't
     * been shown yet. chatFragment exists here, because the listener is only added when the chat
     * page was created.
     */
    void onTabSelected(TabLayout.Tab tab)
    {
        int pos = tab.getPosition();
        if(pos==0) chatFragment.loadDialogs(false,0);
        if(pos==1 && verified && verifyPromptPending)
        {
            verifyPromptPending = false;
            AppUtils.showConfirmWithMessage(this, R.string.chat_verify_available, R.string.open, () -> { openVerification(); });
        }
    }

    /**
     * The slide-down animation is set after super.finish, so it replaces the default close
     * transition.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, R.anim.slide_down);
    }

    /**
     * commit writes the value synchronously before returning.
     */
    public void setPrefInt(String name, int val)
    {
        SharedPreferences.Editor edt = prefs.edit();
        edt.putInt(name,val);
        edt.commit();
    }

    /**
     * Can run more than once. The previous mediator is detached, the adapter cleared and the old
     * tab listener removed before new ones are made, so tabs and listeners don't pile up.
     */
    void updateInterface()
    {
        if(tabMediator != null){
            viewPager.setAdapter(null);
            tabMediator.detach();
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }

        // The setting defaults to 1; a stored 0 drops the chat page even for a user. Example:
        // is_user true with setting 0 gives one page and a hidden tab strip.
        allowSetting =  prefs.getInt(AppUtils.keySetAllowMessages,1);
        if(allowSetting==0) isUser=false;

        if(AppUtils.debug) Log.i("***UPDATE INTERFACE", "ALLOW:"+allowSetting+"  isUser:"+isUser);

        TabsAdapter adapter = new TabsAdapter(this);

        adapter.addFragment(new TodayCommentsFragment(), "");
        if(isUser)
        {
            chatFragment = new DialogsFragment();
            chatFragment.setUserId(userId);
            adapter.addFragment(chatFragment, "");
        }
        viewPager.setAdapter(adapter);

        // Tabs are shown only when there are two pages. With unread messages, for example cnt 3,
        // the pager opens on position 1. Because the listener is already attached, that selection
        // also runs onTabSelected for position 1.
        if (isUser)
        {
            tabLayout.setVisibility(View.VISIBLE);

            tabMediator = new com.google.android.material.tabs.TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabText(tab, position));
            tabMediator.attach();
            tabSelectedListener = new TabLayout.OnTabSelectedListener()
            {
                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {
                    LastInfoActivity.this.onTabSelected(tab);
                }
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    LastInfoActivity.this.onTabSelected(tab);
                }
            };
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
            if(AppUtils.debug)
            {
                Log.i("***UNREAD MESSAGES---","CNT:"+unreadCount);
            }
            if(unreadCount>0)
            {
                viewPager.setCurrentItem(1);
            }
        }
        else
        {
            tabLayout.setVisibility(View.GONE);
        }
        ready = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialogs);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.loadProgress);
        progressBar.setVisibility(View.VISIBLE);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager2) findViewById(R.id.viewPager);

        loadChatInfo();

        AppUtils.cancelNotifications(this);

        // Created here but registered only between onStart and onStop. It reloads the dialogs only
        // when the chat page exists.
        eventReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (isUser && chatFragment != null) chatFragment.loadDialogs(false,0); ;
            }
        };


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only home and clear return early; the other items run their action and then return the
        // superclass result.
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_item_clear)
        {
            // After clearing, the check runs again so the unread count and pages are rebuilt.
            AppUtils.clearMessages(this);
            loadChatInfo();
            return true;
        }
        if (id == R.id.action_item_user_info)
        {
            if(AppUtils.debug)
            {
                Log.i("***OPEN SETTTINGS", "OPEN:");
            }
            // Settings open with 0 for a chat user and 1 otherwise.
            AppUtils.openSettings(this, isUser?0:1);
        }


        if (id == R.id.action_item_block)
        {
            // Blocking stores 0 under keySetAllowMessages, tells the server through
            // sendMessagesBlocked and rebuilds the pages without the chat page. updateInterface
            // also records 0 in allowSetting, so the next onResume sees no change.
            SharedPreferences.Editor edt = prefs.edit();
            edt.putInt(AppUtils.keySetAllowMessages,0);
            edt.commit();

            AppUtils.sendMessagesBlocked(this,1);

            updateInterface();
        }

        if (id == R.id.action_item_chat)
        {
            if(AppUtils.debug)
            {
                Log.i("***OPEN USER SEARCH", "OPEN:");
            }
            // The listener's userId parameter hides the field, so the profile opened is the one
            // picked in the dialog.
            UserSearchDialog.create3(this, getString(R.string.chat_birthdays_7_days_ahead),new UserSearchDialog.UserSelectListener(){
                @Override
                public void onUserSelected(int userId)
                {
                    AppUtils.openProfile(LastInfoActivity.this,userId);
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The check runs again only when the allow setting changed since the last rebuild, for
        // example in settings, and the first rebuild has finished. Otherwise an existing chat page
        // just reloads its dialogs.
        if (allowSetting != prefs.getInt(AppUtils.keySetAllowMessages,1) && ready)
        {
                loadChatInfo();
        }
        else if(chatFragment != null){
            chatFragment.loadDialogs(false,0);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // onStop unregisters the same receiver instance, which keeps registrations paired with
        // each start.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("Events"));
    }

    @Override
    protected void onStop()
    {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        super.onStop();
    }
}
