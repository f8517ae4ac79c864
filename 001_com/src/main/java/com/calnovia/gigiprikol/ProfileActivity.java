/*
 * Shows a user's profile screen. It loads the profile from the server for userId, fills the
 * header, info rows and a tabbed pager of fragments, and offers popup menus for blocking,
 * reporting, moderation, avatar or background changes and logout. loadProfile drives the screen:
 * its response sets isOwnProfile, userId, the token and which buttons show, then ends in
 * refreshViews, which pushes userId into every pager fragment and forces each one to reload.
 * Changing an image runs picker, crop and upload in that order through onActivityResult request
 * codes, and imageState carries the avatar (2) or background (3) target across those steps. Media
 * handed in by the starting intent waits in hasIncomingMedia, mediaType and mediaUri until the own
 * profile has loaded, then goes to CreateActivity through openCreate.
 */
package com.calnovia.gigiprikol;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.future.ResponseFuture;
import com.koushikdutta.ion.Ion;
import moderation.GraphicsDialogs;
import app.same.SameImagesDialog;
import app.dialogs.DialogsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * Set just before starting SettingsActivity or FollowActivity; onResume reads it and clears
     * it, so the profile reloads once on return instead of only reselecting the current tab.
     */
    boolean returningFromSettings = false;
    /**
     * Holds the "ban" object of an own-profile response. While it is non-null, loadProfile does
     * not forward incoming media to openCreate or loadLink.
     */
    JSONObject banInfo = null;
    /**
     * 1 means the shown user is blocked. It is read from the profile response's "blocked" key and
     * replaced by blockUser when bt is 1, and it decides between block and unblock wording in
     * showBlockDialog and showUserMenu. ignoredState works the same way with "ignored" and bt 2.
     */
    int blockedState = 0;
    int ignoredState = 0;
    /**
     * Guard for loadProfile, set and cleared by showLoading; while true, further loadProfile calls
     * return at once.
     */
    boolean loading = false;
    boolean isMe = false;
    private FirebaseAnalytics analytics;
    /**
     * Id of the shown profile. It stays 0 unless the intent carries "UID" or an own-profile
     * response supplies "user_id". It goes into every server URL here and into the finish
     * animation choice.
     */
    int userId;
    /**
     * Filled from the "followings" and "followers" info values in fillProfileInfo and passed to
     * FollowActivity by openFollowList.
     */
    int followingsCount;
    int followersCount;
    FragmentAdapter pagerAdapter;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    CircularImageView avatarImage;
    ImageView backgroundImage;
    ImageButton backButton;
    String userName;
    String userLogin;
    String userMail;
    int notifyState;
    /**
     * Comes from the response's "ava_tm" and is set to the current time after an upload or delete.
     * It is passed to the avatar and background loaders and used as the tm value of the fullscreen
     * avatar URL, so changing it changes those requests.
     */
    long avatarTime;
    ImageButton avatarEditButton;
    Button shareButton;
    Button moreButton;
    Button reportButton;
    ImageButton settingsButton;
    /**
     * Tracks whether the app bar is fully expanded. The offset listener keeps it current, and the
     * back button reads it to choose between leaving the screen and expanding the bar.
     */
    boolean appBarExpanded = true;
    AppBarLayout appBar;
    /**
     * True only after a response with "me" equal to 1. It gates the avatar, background and name
     * click actions and hides the send-message button.
     */
    boolean isOwnProfile = false;
    TextView nameText;
    Handler handler;
    SharedPreferences prefs;
    ProgressBar progressBar;
    /**
     * The starting intent fills these when "ADD_FG" is true. hasIncomingMedia stays set until
     * openCreate consumes it, and mediaUri is later replaced by picked, cropped or downloaded
     * files.
     */
    boolean hasIncomingMedia;
    int mediaType;
    Uri mediaUri;
    /**
     * Target of the current image flow, set by showAvatarMenu: 2 for the avatar, 3 for the
     * background. It picks the scaling in onActivityResult, the upload endpoint in uploadFile and
     * the type sent by the delete item.
     */
    int imageState = 0;
    /**
     * Written by confirmDevSet only.
     */
    int devState = 0;

    AppCompatDialog activeDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires every view listener first, then builds the pager, then reads the intent. The order
        // matters because the tab-hiding code below indexes tab views created by setupPager, and
        // the pagerAdapter call needs the adapter to exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        analytics = FirebaseAnalytics.getInstance(this);

        handler = new Handler();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        appBar = this.findViewById(R.id.app_bar);
        // Swaps the back button icon when the header collapses or expands. The listener uses
        // backButton, which is assigned a few lines below; offset callbacks arrive during layout,
        // after onCreate has returned.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int scrollRange = appBarLayout.getTotalScrollRange();
                // Collapsed means the absolute offset equals the full scroll range. For example,
                // with a range of 300 an offset of -300 counts as collapsed and -120 as expanded.
                // The icon changes only on a transition, not on every scroll step.
                if (Math.abs(verticalOffset) - scrollRange == 0) {
                    //Collapsed
                    if(appBarExpanded) {
                        backButton.setImageResource(R.drawable.ic_round_ent);
                    }
                    appBarExpanded = false;
                } else {
                    //Expanded
                    if(!appBarExpanded) {
                        backButton.setImageResource(R.drawable.ic_baseline_arrow_back_24);
                    }
                    appBarExpanded = true;
                }
            }
        });

        backButton = this.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the header is collapsed, the first press expands it instead of leaving the
                // screen; only a press while expanded calls onBackPressed.
                if(appBarExpanded)
                {
                    onBackPressed();
                }
                else
                {
                    appBarExpanded = true;
                    appBar.setExpanded(appBarExpanded);
                }
            }
        });

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        // Links the tabs to the pager before setupPager sets the adapter. The tabs are generated
        // when the adapter is attached, and addTab then looks them up by index.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        setupPager(viewPager);

        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the image menu with state 3, meaning background, and only on the caller's
                // own profile.
                if(isOwnProfile) showAvatarMenu(backgroundImage, 3);
            }});

        avatarImage = (CircularImageView) findViewById(R.id.avatarImage);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                {
                    Intent intent = new Intent(ProfileActivity.this, FullscreenImageActivity.class);
                    // The URL is built from the current fields. For example, userId 42 and
                    // avatarTime 1700 give ".../ava.php?uid=42&full=1&tm=1700".
                    intent.putExtra("GOURL", AppUtils.baseUrl + "/ava.php?uid=" + userId + "&full=1&tm="+avatarTime );
                    startActivity(intent);
                }
            }});

        avatarEditButton = (ImageButton) findViewById(R.id.profileEditButton);
        // Stays hidden until loadProfile confirms the profile is the caller's own.
        avatarEditButton.setVisibility(View.GONE);
        avatarEditButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(isOwnProfile) showAvatarMenu(avatarImage, 2);
            }});

        nameText = findViewById(R.id.profile_name);
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // On the own profile, tapping the name opens the logout dialog.
                if(isOwnProfile) showLogoutDialog();
            }});

        settingsButton = (ImageButton)findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(AppUtils.debug) Log.i("***OPEN SETTTINGS", "OPEN:");
                Intent intent = new Intent(ProfileActivity.this, SettingsActivity.class);
                startActivity(intent);
                returningFromSettings = true;
            }});

        View helpButton = findViewById(R.id.btnHelp);
        helpButton.setVisibility(View.INVISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                logSelectContent("PROFILE", "HELP");
                AppUtils.openHelp(ProfileActivity.this);
            }});

        moreButton = (Button)findViewById(R.id.btnMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Debug builds get the moderation menu; other builds get the block and report
                // menu.
                if(AppUtils.debug) showMoreMenu(moreButton);
                else showUserMenu(moreButton);
            }});

        reportButton = (Button)findViewById(R.id.btnReport);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(AppUtils.debug) showOverflowMenu(reportButton);
                else openReports();
            }});

        shareButton = (Button)findViewById(R.id.btnShare);
        shareButton.setVisibility(View.INVISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A stored allow-messages value of 0 blocks opening a chat. A missing value
                // defaults to 1, which allows it.
                if(prefs.getInt(AppUtils.keySetAllowMessages, 1) == 0) {
                    showSnackbar(getString(R.string.cannot_start_new_dialog));
                    return;
                }

                AppUtils.openChat(ProfileActivity.this, userId, userName, (int)avatarTime, new AppUtils.StringCallback() {
                    @Override public void onResult(String message) {
                        showSnackbar(message);
                    }
                });
            }});

        userId = 0;
        Intent starting = getIntent();
        if (starting != null) {
            Bundle extras = starting.getExtras();
            if(extras != null) {
                userId = extras.getInt("UID", 0);
                // A non-zero "UID" means another user's profile. Debug builds then hide tab views
                // 5 and 6, and other builds hide views 3 and 4, which setupPager fills with the
                // dialogs and blocked-users pages.
                if(userId != 0) {
                    if(AppUtils.debug) {
                        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(5).setVisibility(View.GONE);
                        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(6).setVisibility(View.GONE);
                    }
                    else
                    {
                        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(3).setVisibility(View.GONE);
                        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(4).setVisibility(View.GONE);
                    }
                }
                // Clears the user id in every fragment. The real id is pushed later by
                // refreshViews, once loadProfile succeeds.
                if(pagerAdapter != null) pagerAdapter.setFragmentUserId(0);

                // "ADD_FG" marks media handed to this screen. "BOOM" becomes mediaType and "IMG"
                // the media Uri; both are used once the own profile has loaded.
                hasIncomingMedia = extras.getBoolean("ADD_FG", false);
                if(hasIncomingMedia) {
                    mediaType = extras.getInt("BOOM", 0);
                    mediaUri = (Uri)extras.get("IMG");
                }
            }
        }

        // Starts as a non-own profile with the settings button hidden; loadProfile reveals the
        // own-profile controls if the response says so.
        settingsButton.setVisibility(View.INVISIBLE);
        isOwnProfile = false;
        loadProfile();

        // When MyApplication.isActive is false, every tab view from index 2 up is hidden, which
        // leaves only the first two pages reachable.
        if(!MyApplication.isActive(this))
        {
            int max = tabLayout.getTabCount();
            for(int i=2;i<max;i++)
            {
                ((ViewGroup)tabLayout.getChildAt(0)).getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens FollowActivity with state 1 for followers or 2 for followings, as passed by
     * setInfoRow. It also sets returningFromSettings, so the profile reloads when the user comes
     * back. Any exception while starting the activity is only logged in debug builds.
     */
    public void openFollowList(int state)
    {
        try
        {
            returningFromSettings=true;
            Intent intent = new Intent(ProfileActivity.this, FollowActivity.class);
            intent.putExtra("UID", userId);
            intent.putExtra("FOLLOWINGS", followingsCount);
            intent.putExtra("FOLLOWERS", followersCount);
            intent.putExtra("NAME", userName);
            intent.putExtra("STATE", state);
            intent.putExtra("ME", isOwnProfile);
            startActivity(intent);
        }
        catch (Exception e)
        {
            if(AppUtils.debug) e.printStackTrace();
        }
    }

    void openErrorPosts() {
        // Opens ImagesActivity on the fixed "list.php" source from position 0, with ads turned
        // off.
        Intent intent = new Intent(this, ImagesActivity.class);
        intent.putExtra("TITLE", "LAST ERRORS POSTS");
        intent.putExtra("URL", "list.php");
        intent.putExtra("POS", 0);
        intent.putExtra("ADS", false);
        startActivity(intent);
    }
    void openReports()
    {
        Intent intent = new Intent(this, ReportsActivity.class);
        startActivity(intent);
    }

    void showFindPostDialog() {
        // Asks for a post id and opens ImagesActivity on "find.php" for that id.
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.find_post_dialog, null);

        TextView idText = dialogView.findViewById(R.id.idText);

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();

        View btnOK = dialogView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    // The dialog is dismissed before parsing, so text that is not a number is only
                    // logged and the dialog still closes. For example, "123" opens the title
                    // "#123" with "find.php?post_id=123".
                    int post_id = Integer.parseInt(idText.getText().toString());
                    Log.i("***FIND POST", "POST ID:"+post_id);
                    Intent intent = new Intent(ProfileActivity.this, ImagesActivity.class);
                    intent.putExtra("TITLE", "#"+post_id);
                    intent.putExtra("URL", "find.php?post_id="+post_id);
                    intent.putExtra("POS", 0);
                    intent.putExtra("ADS", false);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    void toggleHelpPref()
    {
        // Flips the stored help flag. commit writes it synchronously before the method returns.
        boolean b = prefs.getBoolean(AppUtils.PREF_HELP, false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppUtils.PREF_HELP, !b);
        editor.commit();
    }

    void showBlockDialog(int mode)
    {
        // The dialog always offers the opposite of the current state. With blockedState 1 the new
        // state is 0 and the unblock strings are used; any other value leads to blocking with
        // state 1.
        int new_state = 1;
        if(blockedState == 1)
        {
            new_state = 0;
        }

        int res_id = R.string.action_block;
        int label_id = R.string.block_user_label;
        if(new_state == 1)
        {
            res_id = R.string.action_block;
            label_id = R.string.block_user_label;
        }
        else
        {
            res_id = R.string.action_unblock;
            label_id = R.string.unblock_user_label;
        }
        // Builds HTML with the user name after "@" in a colored font tag, then the label on a new
        // paragraph. The API 24 and later branch uses the flagged fromHtml overload.
        String msg = getString(res_id) + " <font color=\"#0287D0\">@" + userName + "</font>  ?<br><br>";
        msg += getString(label_id);

        final int action = new_state;
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(msg);
        }

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setMessage(result);


        // The confirm button uses the same string as the action and sends the chosen state along
        // with the caller's mode to blockUser.
        dialogBuilder.setPositiveButton(res_id, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                blockUser(action, mode);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.btx_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    void updateSnowVisibility()
    {
        try
        {
            final View snow = this.findViewById(R.id.snow);
            if(snow != null)
            {
                // The snow view is shown when MyApplication.isWifiOnly is true and hidden
                // otherwise; a layout without that view is skipped.
                if(MyApplication.isWifiOnly(this)) {
                    snow.setVisibility(View.VISIBLE);
                }
                else
                {
                    snow.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //***SHOW MESSAGE
    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    void showSnackbar(String msg) {
        // Anchored to the pager, so it is used only after setContentView has run.
        Snackbar sBar = Snackbar.make(viewPager, msg, Snackbar.LENGTH_SHORT);
        sBar.show();
    }


    /**
     * Expects the custom view built by addTab with its tab_icon and tab_title children. The icon
     * and text get the same tint.
     */
    void tintTab(View tab, int color)
    {
        ImageView icon = (ImageView)tab.findViewById(R.id.tab_icon);
        icon.setColorFilter(color);
        TextView title = (TextView)tab.findViewById(R.id.tab_title);
        title.setTextColor(color);
    }

    private void startImagePicker(int code) {
        // When permissions are missing this returns without opening the picker. The permission
        // callback resumes only the incoming-media flow, so the user has to choose the menu item
        // again.
        if(!checkStoragePermission()) return;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");
        startActivityForResult(intent, code);
        if (AppUtils.debug) Log.i("***IMAGE PICKER", "START");
    }

    void onImagePicked(int code, int res, Intent data)
    {
        // Copies the picked content to a cached file and keeps its file Uri in mediaUri. Any
        // result other than RESULT_OK, including a user cancel, is reported through
        // reportPostError.
        if(AppUtils.debug) Log.i("***IMAGE PICKER", "PROCESSS:" + res + "  DATA:" + data);

        if (res == RESULT_OK) {
            String file = AppUtils.cacheUriToFile(ProfileActivity.this, data.getData());
            if (AppUtils.debug) Log.i("***IMAGE PICKER", "FILE:" + file);
            mediaUri = Uri.fromFile(new File(file));

            if(AppUtils.debug) Log.i("***RESULT IMAGE", "IMG_STATE:"+imageState+"  PATH:"+mediaUri);
            // Request 2233 sends the picked image straight to CreateActivity. Request 2244, used
            // by the avatar menu, first opens the cropper, whose result comes back as request
            // 2255.
            if(code == 2233)
            {
                    openCreate();
            }
            else if(code == 2244)
            {

                Intent intent = new Intent(ProfileActivity.this, CropImageActivity.class);
                intent.putExtra("URI", mediaUri);
                startActivityForResult(intent, 2255);
            }

        }
        else
        {
            AppUtils.reportPostError(this, null, "ERR_PICK_IMAGE", res);
        }
    }


    void onVideoPicked(int res, Intent data)
    {
        // Same copy-to-cache step as onImagePicked, but a picked video always continues to
        // openCreate.
        if(AppUtils.debug) Log.i("***VIDEO PICKER", "PROCESSS:" + res + "  DATA:" + data);

        if (res == RESULT_OK) {
            String file = AppUtils.cacheUriToFile(ProfileActivity.this, data.getData());
            if (AppUtils.debug) Log.i("***VIDEO PICKER", "FILE:" + file);
            mediaUri = Uri.fromFile(new File(file));

            if(AppUtils.debug) Log.i("***RESULT VIDEO", "PATH:"+mediaUri);
            openCreate();
        }
        else
        {
            AppUtils.reportPostError(this, null, "ERR_PICK_VIDEO", res);
        }
    }

    void onTabSelected(TabLayout.Tab tab, boolean force)
    {
        if(AppUtils.debug) Log.i("***TAB", "POS:"+tab.getPosition());
        // Selecting a tab passes force false and reselecting passes true; FragmentAdapter decides
        // per fragment type whether that triggers a reload.
        pagerAdapter.setFragmentVisibility(tab.getPosition(), force);
    }


    void blockUser(int act, int bt)
    {
        // For example, userId 42 with act 1 and bt 1 requests
        // ".../doblock.php?blocked_id=42&act=1&bt=1".
        String url = AppUtils.baseUrl + "/doblock.php?blocked_id=" + userId;
        url += "&act="+act+"&bt="+bt;

        if (AppUtils.debug) Log.i("***BLOCK PROC", "URL:" + url);

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        try {

                            if (AppUtils.debug) Log.i("***BLOCK PROC", "RESL:" + result);
                            JSONObject obj = new JSONObject(result);
                            String status = obj.getString("status");
                            // Only an "OK" status updates local state, using the server's "state"
                            // value. bt 1 updates the blocked state and bt 2 the ignored state.
                            // Network and parse failures are only logged.
                            if (status.equalsIgnoreCase("OK")) {
                                int new_state = obj.getInt("state");
                                if(bt == 1)
                                    blockedState = new_state;
                                if(bt == 2)
                                    ignoredState = new_state;
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                });
    }


    void sendReport(int act, int type, int uid) {

        // The id parameter is always 0 here, and the target user travels as uid. The snackbar text
        // depends on act: 1 shows report_ok and 0 shows report_remove.
        String url = AppUtils.baseUrl + "/doreport.php?id=0&act=" + act + "&type=" + type + "&uid=" + uid;
        if (AppUtils.debug) Log.i("***REPORT PROC", "URL:" + url);

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            showSnackbar(getString(R.string.report_failed));
                            e.printStackTrace();
                            return;
                        }

                        if (AppUtils.debug) Log.i("***doReport", "RESULT:" + result);
                        if (act == 1) {
                            showSnackbar(getString(R.string.report_ok));
                        }
                        if (act == 0) {
                            showSnackbar(getString(R.string.report_remove));
                        }
                    }
                });
    }

    Uri saveBitmapToFile(Bitmap bitmap)
    {
        try
        {
            File outputDir = this.getFilesDir();
            // The file name comes from the current time in milliseconds, for example "1700.jpg",
            // inside the app's private files directory. A file that already has that name is
            // deleted first.
            File outputFile = new File(outputDir, "" + System.currentTimeMillis() + ".jpg");
            if(outputFile.exists())
            {
                outputFile.delete();
                if(AppUtils.debug) Log.i("***SAVE BMP", "DELETE");
            }

            FileOutputStream out = new FileOutputStream (outputFile);
            // Writes JPEG at quality 100, then schedules the file for later deletion and recycles
            // the bitmap, so the caller must not use the bitmap afterwards. Any failure returns
            // null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            MyApplication.deleteFileLater(this, outputFile);
            bitmap.recycle();
            return Uri.fromFile(outputFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    void uploadBitmap(Bitmap bitmap)
    {
        // Shows a modal progress dialog that can't be cancelled by touch or back, then hands it to
        // uploadFile, which dismisses it when the upload ends.
        MyProgressDialog popupDialog = new MyProgressDialog(this);
        popupDialog.setProgressStyle(1);
        popupDialog.setShowPercent(false);
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        popupDialog.show();

        uploadFile(popupDialog, saveBitmapToFile(bitmap));
    }

    void uploadFile(MyProgressDialog popupDialog, Uri file)
    {
        String url;
        // imageState 3 uploads to the background endpoint; any other value uploads to the avatar
        // endpoint.
        if(imageState == 3)
            url = AppUtils.baseUrl + "/user_data/up_bg.php";
        else url = AppUtils.baseUrl + "/user_data/up_ava.php";

        if(AppUtils.debug) Log.i("***UPLOAD", "URL:" + url);
        if(AppUtils.debug) Log.i("***UPLOAD", "FILE:" + file);

        try
        {
            // The file goes up as the multipart field "filename", with the dialog receiving upload
            // progress.
            File image_file = new File(AppUtils.cacheUriToFile(this, file));
            Ion.with(this).load(url)
                    .uploadProgressHandler(popupDialog)
                    .setMultipartFile("filename", "image/*", image_file)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            if(popupDialog != null) popupDialog.dismiss();

                            if(e != null)
                            {
                                e.printStackTrace();
                                return;
                            }
                            if(AppUtils.debug) Log.i("***DONE", "RESULT:"+result);
                            // Success is judged only by "DONE" appearing in the response text.
                            // Success bumps avatarTime and refreshes the views; anything else
                            // shows unable_to_save_file.
                            if(result.contains("DONE"))
                            {
                                avatarTime = System.currentTimeMillis();
                                refreshViews(true);
                            }
                            else
                            {
                                showToast(getString(R.string.unable_to_save_file));
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // An exception thrown before the request starts, such as while resolving the file,
            // closes the dialog here.
            popupDialog.dismiss();
        }
    }



    void showAvatarMenu(View v, int state) {
        // The state is stored before the menu shows because the later crop result and upload read
        // imageState to know which image they handle. "New" starts the picker with request 2244,
        // and "delete" sends imageState as the delete type.
        imageState = state;
        PopupMenu popup = new PopupMenu(this, v, Gravity.NO_GRAVITY);
        popup.inflate(R.menu.avatar_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mnuNew) {
                    startImagePicker(2244);
                    return true;
                }
                if (item.getItemId() == R.id.mnuDel) {

                    deleteProfileImage(imageState);
                    return true;
                }
                return false;
            }
        });
    }

    void showPostMenu(View v, int boom) {
        // Last step of the reason menu. Hide sends reason 1 and delete sends reason 2. For
        // example, choosing the mnuPorn reason and then delete calls banUser(4, 1, 2).
        PopupMenu popup = new PopupMenu(this, v, Gravity.END);
        popup.inflate(R.menu.post_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mnuHide) banUser(4, boom, 1);
                if (item.getItemId() == R.id.mnuDelete) banUser(4, boom, 2);
                return true;
            }
        });
    }

    void showReasonMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v, Gravity.END);
        popup.inflate(R.menu.reason_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps the chosen reason to a code: mnuPorn 1, mnuSex 3, mnuViolate 5, mnuPublic
                // 14, and any other item 0. The code is then passed on to showPostMenu.
                int boom = 0;
                if (item.getItemId() == R.id.mnuPorn) boom = 1;
                if (item.getItemId() == R.id.mnuSex) boom = 3;
                if (item.getItemId() == R.id.mnuViolate) boom = 5;
                if (item.getItemId() == R.id.mnuPublic) boom = 14;
                showPostMenu(v, boom);
                return true;
            }
        });
    }

    //****USER MENU
    void showUserMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v, Gravity.END);
        popup.inflate(R.menu.user_menu);

        MenuItem mnuBl = popup.getMenu().findItem(R.id.mnuBlocked);
        // The block item's title follows the current state: "unblock" when blockedState is 1,
        // "block" otherwise.
        mnuBl.setTitle(blockedState==1?R.string.action_unblock:R.string.action_block);

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Blocking from this menu uses mode 1, so blockUser's reply updates blockedState.
                if (item.getItemId() == R.id.mnuBlocked) showBlockDialog(1);
                if (item.getItemId() == R.id.mnuReport)  showReportMenu(v, userId);
                return true;
            }
        });
    }

    void showReportMenu(final View view, final int user_id) {
        // Each item key doubles as the report type sent to the server. The no-argument item sits
        // between the types and the close entry, which has key -1.
        ActionPopup actionMenu = new ActionPopup(ProfileActivity.this);
        actionMenu
                .addItem(new ActionPopup.ActionItem(8, R.string.report_type_lgbt, 0))
                .addItem(new ActionPopup.ActionItem(1, R.string.report_type_nude, 0))
                .addItem(new ActionPopup.ActionItem(2, R.string.report_type_porn, 0))
                .addItem(new ActionPopup.ActionItem(3, R.string.report_type_sex, 0))
                .addItem(new ActionPopup.ActionItem(4, R.string.report_type_violence, 0))
                .addItem(new ActionPopup.ActionItem(5, R.string.report_type_invalid, 0))
                .addItem(new ActionPopup.ActionItem(6, R.string.report_type_nazi, 0))
                .addItem(new ActionPopup.ActionItem())
                .addItem(new ActionPopup.ActionItem(-1, R.string.btx_close, 0));

        actionMenu.setOnItemClickListener(new ActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(int key) {
                if(AppUtils.debug) Log.i("***MENU REPORT", "TYPE:"+key);
                // Only positive keys send a report, always with act 1 for the given user.
                if(key>0) {
                    int user_act = 1;
                    int type = key;
                    sendReport(user_act, type, user_id);
                }
            }
        });

        actionMenu.show(view);
    }

    void showMoreMenu(View v) {
        // Debug-build menu for the shown user. Most items call a helper and return; the rest fall
        // through to banUser.
        PopupMenu popup = new PopupMenu(this, v, Gravity.END);
        popup.inflate(R.menu.more_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.mnuShare) {
                    AppUtils.shareProfile(ProfileActivity.this, userId);
                    return true;
                }
                if (item.getItemId() == R.id.mnuSame) {
                    SameImagesDialog d = new SameImagesDialog(ProfileActivity.this, userId);
                    d.show(getSupportFragmentManager(), "same");
                    return true;
                }
                if (item.getItemId() == R.id.mnuGraphics) {
                    GraphicsDialogs.PostGraphicsDialog(ProfileActivity.this, userId);
                    return true;
                }
                if (item.getItemId() == R.id.mnuDeleteAccount) {
                    confirmDeleteAccount();
                    return true;
                }
                if (item.getItemId() == R.id.mnuDelProfile) {
                    deleteProfileImage(4);
                    return true;
                }
                if (item.getItemId() == R.id.mnuShowInfo) {
                    AppUtils.showUserInfo(ProfileActivity.this, userId);
                    return true;
                }
                if (item.getItemId() == R.id.mnuUserMenu) {
                    showUserMenu(v);
                    return true;
                }
                // Items not handled above reach banUser. mnuBan sends 1, mnuIgnore 2 and mnuOK 5,
                // while mnuUnban and any other unmatched item send 0. mnuSettings opens the reason
                // menu instead.
                int mode=0;
                if (item.getItemId() == R.id.mnuBan) mode=1;
                if (item.getItemId() == R.id.mnuIgnore) mode=2;

                if (item.getItemId() == R.id.mnuSettings) {
                    showReasonMenu(v);
                    return true;
                }
                if (item.getItemId() == R.id.mnuUnban) mode=0;
                if (item.getItemId() == R.id.mnuOK) mode=5;
                banUser(mode, 0, 0);
                return true;
            }
        });
    }

    //***MAIN MENU
    void showOverflowMenu(View v) {
        // Debug-build menu opened from the report button. Every branch returns true, so any item
        // counts as consumed.
        PopupMenu popup = new PopupMenu(this, v, Gravity.END);
        popup.inflate(R.menu.profile_main_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mnuReports) {
                    openReports();
                    return true;
                }
                if (item.getItemId() == R.id.mnuCommentsDialog) {
                    // Constructing the dialog object is the whole action here; the reference is
                    // not kept.
                    ReportsDialog rd = new ReportsDialog(ProfileActivity.this, "Жалобы на комментарии");
                    return true;
                }
                if (item.getItemId() == R.id.mnuPostsDialog) {
                    ReportsDialog2 rd = new ReportsDialog2(ProfileActivity.this, "Жалобы на посты");
                    return true;
                }
                if (item.getItemId() == R.id.mnuReportDialog) {
                    ReportDialog rd = new ReportDialog(ProfileActivity.this, "Жалобы на Пользователей");
                    return true;
                }
                if (item.getItemId() == R.id.mnuHelpPref) {
                    toggleHelpPref();
                    return true;
                }

                if (item.getItemId() == R.id.mnuLogin) {
                    showLoginMenu(v);
                    return true;
                }
                if (item.getItemId() == R.id.mnuClearCache) {
                    // Clears the cache, sets both reload flags so other screens reload, and marks
                    // the hints as shown.
                    AppUtils.clearCache(ProfileActivity.this);
                    AppUtils.setBooleanPref(prefs, AppUtils.PREF_RELOAD_MAIN, true);
                    AppUtils.setBooleanPref(prefs, AppUtils.PREF_RELOAD_FRESH, true);
                    AppUtils.setHintsShown(prefs);
                    return true;
                }
                if (item.getItemId() == R.id.mnuErrorPosts) {
                    openErrorPosts();
                    return true;
                }
                if (item.getItemId() == R.id.mnuFindPost) {
                    showFindPostDialog();
                    return true;
                }
                return true;
            }
        });
    }

    void showLoginMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v, Gravity.END);
        popup.inflate(R.menu.profile_login_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mnuLoginAs) {
                    // Login-as continues only while the shown profile's userId is one of these
                    // three fixed ids; for any other profile the item does nothing.
                    if( (userId != 151) && (userId!=883) && (userId != 8613) )  return true;

                    if(AppUtils.debug) Log.i("***NICE", "NICE");
                    UserSearchDialog.create3(ProfileActivity.this, ProfileActivity.this.getString(R.string.login_as), new UserSearchDialog.UserSelectListener() {
                        @Override
                        public void onUserSelected(int selected_user_id) {
                            if(AppUtils.debug) Log.i("***LOGIN", "AS:" + selected_user_id);
                            loginAs(selected_user_id);
                        }
                    });
                    return true;
                }

                if (item.getItemId() == R.id.mnuSelectProdile) {
                    // Clears the stored token, resets to userId 0 and reloads, so the next
                    // response decides which profile is shown.
                    AppUtils.setToken(ProfileActivity.this, "");
                    userId = 0;
                    isOwnProfile = false;
                    loadProfile();
                }

                return true;
            }
        });
    }

    void showLogoutDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.logout_dialog, null);

        ImageView imgZip = (ImageView)dialogView.findViewById(R.id.img_dialog_logout);
        // On small screens the dialog's image is hidden. The logout card runs logout with this
        // dialog so it can be closed once the server answers.
        if(AppUtils.isSmallScreen(this))
        {
            imgZip.setVisibility(View.GONE);
        }
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();

        CardView btnLogout = (CardView)dialogView.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout(dialog);
            }
        });

        dialog.show();
    }

    void confirmLogout(final int user_id)
    {
            // The confirm button calls favorite with the given id; the cancel button only
            // dismisses.
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
            dialogBuilder.setMessage(getString(R.string.confirm_logout));
            dialogBuilder.setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    favorite(user_id);
                    dialog.dismiss();
                }
            });

            dialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });


            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
    }

    void confirmDevSet(final int post_id, int state)
    {
        // Stores the requested state in devState, but the confirm button always sends state 2 to
        // setImageState.
        devState = state;
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setMessage(getString(R.string.confirm_set_dev_post));
        dialogBuilder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setImageState(post_id, 2);
                dialog.dismiss();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Afterwards page 2 is refreshed. In setupPager that page is the UserPostsFragment with mode 2.
     */
    void setImageState(int post_id, int state)
    {
        // For example, post 77 with state 2 requests ".../dev.php?img=77&act=2".
        String url = AppUtils.baseUrl + "/dev.php?img="+ post_id + "&act="+state;

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(AppUtils.debug) Log.i("***SET IMAGE STATE", "RES:" + result);
                        try {
                            // Page 2 is force-reloaded whatever the result was, including on
                            // network errors.
                            pagerAdapter.setFragmentVisibility(2, true);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                });
    }

    //***SET FAVORITE
    void favorite(int mode)
    {
        // The id goes into the URL with a fixed act of 6. For example, id 77 gives
        // ".../dolike.php?id=77&act=6". On success it shows del_favorite and refreshes the views.
        String url = AppUtils.baseUrl + "/dolike.php?id=" + mode + "&act=6";

        if (AppUtils.debug) Log.i("***FAVORITE PROC", "URL:" + url);

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }

                        showSnackbar(getString(R.string.del_favorite));
                        refreshViews(false);
                    }
                });
    }

    void banUser(int act, int free, int delete)
    {
        // For example, userId 42 with act 4, free 1 and delete 2 gives
        // "ban_user.php?uid=42&ban=4&free=1&reason=2". The response text is shown as a toast.
        String url = AppUtils.baseUrl + "/ban_user.php?uid=" + userId + "&ban=" + act + "&free="+free+"&reason="+delete;

        if (AppUtils.debug) Log.i("***BAN PROC", "URL:" + url);

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Toast.makeText(ProfileActivity.this, result, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    boolean checkStoragePermission()
    {
        // From API 33 both media permissions are required; if either is missing they are requested
        // with code 2200 and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
                return true;
            else {
                requestPermissions(AppUtils.mediaPermissions, 2200);
                return false;
            }
        }
        // Below API 33, having both storage permissions returns true.
        if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        // If the system reports that a rationale should be shown for either permission, this
        // returns true without requesting anything.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(AppUtils.debug) Log.v("***PERMISSION", "SHOULD SHOW");
            return true;
        }

        if(AppUtils.debug) Log.v("***PERMISSION", "no permission");
        // Otherwise the storage permissions are requested with code 2200 and the caller is told to
        // stop for now.
        requestPermissions(AppUtils.storagePermissions, 2200);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if(AppUtils.debug) Log.i("***onPermission", "CODE:"+requestCode);
            if (requestCode == 2200) {
                // Only the first grant result is checked, and only incoming media resumes through
                // openCreate. The array access sits in the try, so an empty result array is caught
                // and logged.
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    if(hasIncomingMedia) openCreate();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();

        if(AppUtils.debug) Log.i("***PROFILE", "RESUME");
        try
        {

            // Coming back from settings or the follow list reloads the whole profile once.
            if (returningFromSettings) {
                returningFromSettings = false;
                loadProfile();
            }
            else {
                //***SELECT THE CURRENT TAB AGAIN IF IT IS NOT SELECTED
                int pos = tabLayout.getSelectedTabPosition();
                TabLayout.Tab tab = tabLayout.getTabAt(pos);
                if(tab.isSelected() == false) tab.select();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //LOAD IMAGE RESULT
        try
        {
            // Routes by request code: 2222 for a video, 2233 or 2244 for an image, and 2255 for a
            // cropper result with RESULT_OK. The picker branches return before the super call.
            if(requestCode == 2222) {
                onVideoPicked(resultCode, data);
                return;
            }
            else if(requestCode == 2244 || requestCode == 2233) {
                onImagePicked(requestCode, resultCode, data);
                return;
            }
            else if (requestCode == 2255 && resultCode == RESULT_OK)
            {
                try
                {
                    if(AppUtils.debug) Log.i("***RESULT IMG", "IMG_STATE:"+imageState);

                    // The avatar (state 2) and the background (state 3) pass different limits to
                    // AppUtils.scaleBitmap before upload. The source bitmap is recycled after
                    // uploadBitmap has consumed the scaled copy.
                    if(imageState == 2) {
                        Uri resultUri = CropImage.getActivityResult(data).getUri();
                        try {
                            Bitmap bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                            uploadBitmap(AppUtils.scaleBitmap(bmp, 640000, 40000));
                            bmp.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if(imageState == 3) {
                        Uri resultUri = CropImage.getActivityResult(data).getUri();
                        try {
                            Bitmap bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                            uploadBitmap(AppUtils.scaleBitmap(bmp, 1000000, 100000));
                            bmp.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            // A failure in the routing itself is reported with the request code and skips the
            // super call.
            AppUtils.reportPostError(this, e, "PICKER", requestCode);
            e.printStackTrace();
            return;
        }

        // Reached for the crop request and for codes this screen does not handle.
        super.onActivityResult(requestCode,resultCode,data);

    }

    /**
     * Keeps the pager fragments in the order setupPager adds them and dispatches reloads and user
     * ids to each by its concrete type. Positions line up with the tab indexes set up in
     * setupPager.
     */
    class FragmentAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList();


        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment at that position; the list is filled once in setupPager and not
            // changed afterwards.
            return (Fragment) fragments.get(position);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        public void setFragmentVisibility(int pos, boolean force)
        {
            // Dialogs, posts and bad-users pages reload only when force is true. Blocked-users,
            // events and moderation pages reload on every call, including a plain tab selection.
            Fragment f = (Fragment)fragments.get(pos);
            if(f instanceof DialogsFragment)
            {
                if(force)
                {
                    DialogsFragment pg = (DialogsFragment)f;
                    pg.refresh(force);
                }
            }
            else
            if(f instanceof UserPostsFragment)
            {
                if(force)
                {
                    UserPostsFragment pg = (UserPostsFragment)f;
                    pg.loadPosts(force);
                }
            }
            else
            if(f instanceof UserPostsFragment)
            {
                if(force)
                {
                    UserPostsFragment pg = (UserPostsFragment)f;
                    pg.loadPosts(force);
                }
            }
            else if(f instanceof BlockedUsersFragment)
            {
                BlockedUsersFragment pg = (BlockedUsersFragment)f;
                pg.loadBlocked();
            }
            else if(f instanceof BadUsersFragment)
            {
                if(force)
                {
                    BadUsersFragment pg = (BadUsersFragment)f;
                    pg.loadUsers();
                }
            }
            else if(f instanceof UserEventsFragment)
            {
                UserEventsFragment pg = (UserEventsFragment)f;
                pg.loadEvents(true);
            }
            else if(f instanceof UserModerationFragment)
            {
                UserModerationFragment pg = (UserModerationFragment)f;
                pg.loadPosts(true);
            }
        }

        public void setAllVisible()
        {
            // Forces a reload of every page, in list order.
            for(int i=0;i<fragments.size(); i++) {
                setFragmentVisibility(i, true);
            }
        }

        /**
         * UserModerationFragment takes the id only as its "user set" gate; the moderator it lists
         * is picked in its own menu.
         */
        public void setFragmentUserId(int id)
        {
            // Writes the id into each fragment's userId field by type, without triggering a load;
            // refreshViews calls setAllVisible right after.
            for(int i=0;i<fragments.size(); i++){
                Fragment f = (Fragment)fragments.get(i);
                if(f instanceof DialogsFragment)
                {
                    DialogsFragment pg = (DialogsFragment)f;
                    pg.userId = id;
                }
                else
                if(f instanceof UserPostsFragment)
                {
                    UserPostsFragment pg = (UserPostsFragment)f;
                    pg.userId = id;
                }
                else
                if(f instanceof UserPostsFragment)
                {
                    UserPostsFragment pg = (UserPostsFragment)f;
                    pg.userId = id;
                }
                else if(f instanceof BlockedUsersFragment)
                {
                    BlockedUsersFragment pg = (BlockedUsersFragment)f;
                    pg.userId = id;
                }
                else if(f instanceof BadUsersFragment)
                {
                    BadUsersFragment pg = (BadUsersFragment)f;
                    pg.userId = id;
                }
                else if(f instanceof UserEventsFragment)
                {
                    UserEventsFragment pg = (UserEventsFragment)f;
                    pg.userId = id;
                }
                else if(f instanceof UserModerationFragment)
                {
                    UserModerationFragment pg = (UserModerationFragment)f;
                    pg.userId = id;
                }
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    private void addTab(int pos, int resIcon, int resTitle)
    {
        // Replaces the tab at pos with the custom_tab layout. The tab must already exist, which
        // holds only after the pager adapter is set.
        LinearLayout tab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ((ImageView)tab.findViewById(R.id.tab_icon)).setImageResource(resIcon);
        ((TextView)tab.findViewById(R.id.tab_title)).setText(resTitle);
        TabLayout.Tab l =  tabLayout.getTabAt(pos);
        l.setCustomView(tab);
    }

    private void setupPager(ViewPager viewPager) {

        // Fixed page order: 0 own posts (mode 0), 1 favorites (mode 1), 2 posts in mode 2, 3
        // dialogs, 4 blocked users, and in debug builds 5 bad users, 6 events and 7 moderation.
        // The tab-hiding code in onCreate and the tab 3 selection in refreshViews rely on these
        // indexes.
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        UserPostsFragment myPosts = new UserPostsFragment(); myPosts.mode=0;
        UserPostsFragment devs = new UserPostsFragment(); devs.mode=2;
        UserPostsFragment favs = new UserPostsFragment(); favs.mode=1;
        pagerAdapter.addFragment(myPosts);
        pagerAdapter.addFragment(favs);
        pagerAdapter.addFragment(devs);
        pagerAdapter.addFragment(new DialogsFragment());
        pagerAdapter.addFragment( new BlockedUsersFragment());
        if(AppUtils.debug)
            pagerAdapter.addFragment( new BadUsersFragment());
        if(AppUtils.debug)
            pagerAdapter.addFragment( new UserEventsFragment());
        if(AppUtils.debug)
            pagerAdapter.addFragment( new UserModerationFragment());


        // Setting the adapter creates the tabs that the addTab calls below fill in.
        viewPager.setAdapter(pagerAdapter);

        addTab(0, R.drawable.bm_profile_main_my, R.string.tab_my);
        addTab(1, R.drawable.bm_profile_main_favs, R.string.tab_favs);
        addTab(2, R.drawable.bm_profile_main_stars, R.string.tab_stars);
        addTab(3, R.drawable.bm_profile_main_dialogs, R.string.tab_dialogs);
        addTab(4, R.drawable.bm_profile_main_hidden, R.string.tab_blocked);
        if(AppUtils.debug)
        {
            addTab(5, R.drawable.ic_main_new_24, R.string.tab_same);
        }
        if(AppUtils.debug)
        {
            addTab(6, R.drawable.ic_main_new_24, R.string.tab_notify);
        }
        if(AppUtils.debug)
        {
            addTab(7, R.drawable.bm_menu_home, R.string.tab_reports);
        }

        // The first tab is tinted by hand because the selection listener is added after that tab
        // is already selected.
        tintTab(tabLayout.getTabAt(0).getCustomView(), getResources().getColor(R.color.primaryColor));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selected tabs get the primary color and unselected ones the icon color;
                // reselecting also forces that page to reload.
                tintTab(tab.getCustomView(), getResources().getColor(R.color.primaryColor));
                ProfileActivity.this.onTabSelected(tab, false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tintTab(tab.getCustomView(), getResources().getColor(R.color.primaryIconColor));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tintTab(tab.getCustomView(), getResources().getColor(R.color.primaryColor));
                ProfileActivity.this.onTabSelected(tab, true);
            }
        });

    }


    void deleteProfileImage(int state)
    {
        // type is the image state: 2 for the avatar or 3 for the background from the image menu,
        // or 4 from the moderation menu, which also adds the shown user's uid. For example, state
        // 4 and user 42 give "del.php?type=4&uid=42".
        String url = AppUtils.baseUrl + "/user_data/del.php?type="+state;
        if(state == 4)
        {
            url = url + "&uid="+userId;
        }

        if(AppUtils.debug) Log.i("***DEL PROFILE IMAGE", "URL:" + url);

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(AppUtils.debug) Log.i("***DEL PROFILE IMAGE", "RES:"+result);
                        // The views are refreshed with a new avatarTime whatever the response,
                        // including on errors.
                        avatarTime = System.currentTimeMillis();
                        refreshViews(true);

                    }
                });
    }

    void deleteAccount()
    {
        // Requests deletion of the shown user's account and shows the raw response text as a
        // snackbar.
        String url = AppUtils.baseUrl + "/del_acc.php?uid="+userId;

        Ion.with(this).load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(AppUtils.debug) Log.i("***DELETE ACCOUNT", "RES:"+result);
                        showSnackbar(result);

                    }
                });
    }

    void confirmDeleteAccount()
    {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        // The confirmation text includes the shown user's name and id, and deletion runs only from
        // the confirm button.
        dialogBuilder.setMessage("Удалить аккаунт:" + userName + "(" + userId + ") ?");
        dialogBuilder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccount();
                dialog.dismiss();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    void loginAs(int new_user_id) {
        int user_id = new_user_id;

        // Sends the chosen user id as a body parameter to login_as.php.
        Ion.with(this).load(AppUtils.baseUrl + "/login_as.php")
                .setBodyParameter("uid", "" + user_id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(ProfileActivity.this);
                            return;
                        }
                        if (AppUtils.debug) Log.i("doLogin", "RESULT:" + result);
                        try {
                            JSONObject obj = new JSONObject(result);
                            String status = obj.getString("status");
                            // On an "OK" status, state 1 stores the returned token and reloads
                            // from userId 0; any other state shows the first server error. A
                            // non-OK status or a parse failure falls through to the generic
                            // message toast.
                            if (status.equalsIgnoreCase("OK")) {
                                int err = obj.getInt("state");
                                if (err == 1) {
                                    String token = obj.getString("token");
                                    AppUtils.setToken(ProfileActivity.this, token);

                                    userId = 0;
                                    isOwnProfile = false;
                                    loadProfile();
                                } else {
                                    JSONArray errors = obj.getJSONArray("error");
                                    AppUtils.showErrorToast(ProfileActivity.this, (String) errors.get(0));
                                }
                                return;
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        AppUtils.showMessageToast(ProfileActivity.this);
                    }
                });
    }

    //***LOGOUT
    void logout(final AlertDialog dialog)
    {
        Ion.with(this).load(AppUtils.baseUrl + "/logout.php")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // On a network error the dialog stays open and the session is kept.
                        if (e != null) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(ProfileActivity.this);
                            return;
                        }
                        // After the server answers, the platform sign-in is signed out, the token
                        // cleared and the ids reset before the dialog closes and the screen
                        // finishes. userId is 0 by then, so finish uses no exit animation.
                        AppUtils.signOutGoogle(ProfileActivity.this);
                        AppUtils.setToken(ProfileActivity.this, "");

                        if (AppUtils.debug) Log.i("***doLogout", "RESULT:" + result);
                        isOwnProfile = false;
                        userId = 0;
                        if(dialog != null) dialog.dismiss();
                        finish();
                    }
                });
    }

    void onLoadFailed(int err)
    {
        // err 1 means the response could not be used and shows a message toast; any other value
        // shows a network error. The screen finishes in both cases.
        if(err != 1)
            AppUtils.showNetworkError(this);
        else
            AppUtils.showMessageToast(this);
        finish();
    }

    void loadProfile()
    {
        // Shows the spinner and sets loading, so a second call returns early until the response
        // clears it again.
        if(loading) return;
        showLoading(true);

        final String url = AppUtils.baseUrl + "/profile.php?uid="+userId;
        if(AppUtils.debug) Log.i("***PROFILE", "URL:"+url);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                            onLoadFailed(0);
                            return;
                        }

                        if(AppUtils.debug) Log.i("***PROFILE", "RESULT:"+result);

                        try
                        {
                            // Clears the loading state before parsing, so every later branch
                            // leaves loadProfile free to run again.
                            showLoading(false);
                            JSONObject obj = new JSONObject(result);

                            // A "private" value of 1 shows an HTML dialog and stops, leaving the
                            // profile unfilled.
                            if(obj.has("private"))
                            {
                                if( obj.getInt("private") == 1)
                                {
                                    Spanned txt = Html.fromHtml(getString(R.string.anon_private_ident));

                                    AppUtils.showHtmlDialog(ProfileActivity.this, txt);
                                    return;
                                }
                            }

                            // A status other than "OK", or a "state" other than 1 further down,
                            // sends the user to login and closes this screen.
                            if (!obj.getString("status").equalsIgnoreCase("OK"))
                            {
                                AppUtils.openLogin(ProfileActivity.this);
                                ProfileActivity.this.finish();
                                return;
                            }


                            int err = obj.getInt("state");
                            if(err == 1)
                            {
                                JSONObject profile = obj.getJSONObject("user");
                                userName = profile.getString("name");
                                if(profile.has("ava_tm"))
                                    avatarTime = profile.getLong("ava_tm");
                                isOwnProfile = false;
                                // For the caller's own profile, the response's token and account
                                // details are saved to preferences and userId takes the server's
                                // "user_id", so the later fragment and image calls use the real
                                // id.
                                if (obj.getInt("me") == 1) {
                                    isMe = true;
                                    String token = obj.getString("token");
                                    AppUtils.setToken(ProfileActivity.this, token);

                                    if(profile.has("user_login")) userLogin = profile.getString("user_login");
                                    if(profile.has("user_mail")) userMail = profile.getString("user_mail");
                                    if(profile.has("notify")) notifyState = profile.getInt("notify");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(AppUtils.keyUserMail, userMail);
                                    editor.putString(AppUtils.keyUserLogin, userLogin);
                                    editor.putString(AppUtils.keyUserName, userName);
                                    editor.putInt(AppUtils.keySetNotify, notifyState);
                                    editor.commit();

                                    userId = profile.getInt("user_id");

                                    isOwnProfile = true;
                                    // Shows the own-profile controls hidden in onCreate.
                                    settingsButton.setVisibility(View.VISIBLE);
                                    reportButton.setVisibility(View.VISIBLE);
                                    avatarEditButton.setVisibility(View.VISIBLE);

                                    if (obj.has("ban")) {
                                        banInfo = obj.getJSONObject("ban");
                                        AppUtils.showBanMessage(ProfileActivity.this, banInfo);
                                    }

                                    // Incoming media moves on only when no ban was reported. Links
                                    // (type 7) go to loadLink and everything else goes to
                                    // openCreate.
                                    if(hasIncomingMedia && (banInfo == null))
                                    {
                                        // 7: the incoming media is a link
                                        if(mediaType == 7)
                                        {
                                            loadLink(mediaUri.toString());
                                        }
                                        else openCreate();
                                    }

                                } else {
                                    // A non-own response while userId is 0 means no profile can be
                                    // shown, so the user is sent to login.
                                    if(userId == 0)
                                    {
                                        AppUtils.openLogin(ProfileActivity.this);
                                        ProfileActivity.this.finish();
                                        return;
                                    }

                                    if (obj.has("blocked")) blockedState = obj.getInt("blocked");
                                    if (obj.has("ignored")) ignoredState = obj.getInt("ignored");
                                    moreButton.setVisibility(View.VISIBLE);
                                }
                                // Optional parts come next: the info block fills the counters and
                                // the "snow" key updates the snow view. refreshViews then pushes
                                // userId to the pages and loads the images.
                                if (obj.has("info")) fillProfileInfo(obj.getJSONObject("info"));

                                if(obj.has("snow")) updateSnowVisibility();
                                refreshViews(true);

                            }
                            else
                            {
                                AppUtils.openLogin(ProfileActivity.this);
                                ProfileActivity.this.finish();
                            }
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                            onLoadFailed(1);
                            return;
                        }
                    }
                });
    }

    void fillProfileInfo(JSONObject info) throws JSONException
    {
        // "acc_created" is optional, but the other keys are read with getString and getInt, so a
        // missing key throws back into loadProfile, which then calls onLoadFailed(1).
        if(info.has("acc_created")) ((TextView)findViewById(R.id.txt_acc_created)).setText(info.getString("acc_created"));
        setInfoRow(R.id.txt_accept_posts, R.string.accept_posts, info.getString("posts"));
        setInfoRow(R.id.txt_waiting_posts, R.string.action_urgent, info.getString("cnt"));
        setInfoRow(R.id.txt_online, R.string.online, info.getString("dcnt"));
        setInfoRow(R.id.txt_comments_buff_ready, R.string.comments_buff_ready, info.getString("comments"));

        setInfoRow(R.id.txt_followings, R.string.following_uppercase, info.getString("followings"));
        setInfoRow(R.id.txt_followers, R.string.followers_uppercase, info.getString("followers"));
        // The counts are parsed again as numbers here for openFollowList.
        followersCount = info.getInt("followers");
        followingsCount = info.getInt("followings");

        // In debug builds, the caller's own profile relabels four rows with fixed text; the last
        // row shows "comments/ready_cnt", for example "5/3".
        if(AppUtils.debug && isOwnProfile)
        {
            setInfoRowLabeled(R.id.txt_accept_posts, "Ждет аппрува", info.getString("posts"));
            setInfoRowLabeled(R.id.txt_waiting_posts, "Срочно горячее", info.getString("cnt"));
            setInfoRowLabeled(R.id.txt_online, "Онлайн", info.getString("dcnt"));
            setInfoRowLabeled(R.id.txt_comments_buff_ready, "Буффер/Готовые", info.getString("comments")+"/"+info.getString("ready_cnt"));
        }

        findViewById(R.id.profile_info).setVisibility(View.VISIBLE);
        // When MyApplication.isActive is false, the tmpBox section is hidden.
        if(!MyApplication.isActive(this))
        {
            findViewById(R.id.tmpBox).setVisibility(View.GONE);
        }
    }

    void setInfoRow(int id, int resId, String txt)
    {
        // The text is the resource label, a colon and two spaces, then the value. For example, a
        // label "Followers" with "12" shows "Followers:  12".
        final String result = getString(resId)+":  "+txt;
        View txt_info = findViewById(id);
        if(txt_info instanceof TextView)
        {
            ((TextView)txt_info).setText(result);
            txt_info.setVisibility(View.VISIBLE);
        }
        // Every row gets a click listener, but only the followers row (state 1) and the followings
        // row (state 2) act on it.
        txt_info.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                if(AppUtils.debug) Log.i("***TEXT", "TEXT CLICK:"+id);
                if(id == R.id.txt_followers)
                {
                    openFollowList(1);
                }
                if(id == R.id.txt_followings)
                {
                    openFollowList(2);
                }
            }});
    }

    void setInfoRowLabeled(int id, String label, String txt)
    {
        // Overwrites the row text only; the click listener from setInfoRow stays.
        final String result = label + "  " + txt;
        TextView txt_info = (TextView)findViewById(id);
        txt_info.setText(result);

    }

    void showLoading(boolean state)
    {
        // Keeps the loading flag and the spinner in step.
        loading = state;
        progressBar.setVisibility(state?View.VISIBLE:View.INVISIBLE);
    }

    void refreshViews(boolean is_profile)
    {
        // The id must reach the fragments before setAllVisible forces their reloads; otherwise
        // they would load with the old id.
        pagerAdapter.setFragmentUserId(userId);
        pagerAdapter.setAllVisible();
        nameText.setText(userName);
        AppUtils.loadAvatar(avatarImage, userId, true, avatarTime);
        AppUtils.loadBackground(backgroundImage, userId, avatarTime);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if(isOwnProfile)
            shareButton.setVisibility(View.INVISIBLE);
        else {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setText(R.string.action_send_message);
        }

        SharedPreferences.Editor editor = prefs.edit();

        // A pending events-report flag is consumed and opens reports. Otherwise the unread message
        // count is reset to 0, and if it was above 0 the dialogs tab (index 3) is selected.
        if(prefs.getBoolean(AppUtils.keyEventsReport, false))
        {
            editor.putBoolean(AppUtils.keyEventsReport, false);
            openReports();
        }
        else
        {
            int cnt = prefs.getInt(AppUtils.keyUnreadMessageCount, 0);
            editor.putInt(AppUtils.keyUnreadMessageCount, 0);
            if(cnt > 0)
            {
                try {
                    tabLayout.getTabAt(3).select();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Both preference changes are written here in one synchronous commit, before notifications
        // are cancelled.
        editor.commit();

        AppUtils.cancelNotifications(this);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    void logSelectContent(String content_type, String item_id)
    {
        Bundle bundle = new Bundle();
        // Logs a Firebase select_content event. For example, the help button logs content type
        // "PROFILE" with item id "HELP".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    void openCreate()
    {
        try
        {
            // Does nothing while the storage check returns false; onRequestPermissionsResult calls
            // this again once permission is granted and incoming media is pending.
            if(checkStoragePermission() == true)
            {
                if (hasIncomingMedia) {
                    // Incoming media is consumed once: the flag is cleared, the content is copied
                    // to a cached file, a MIME type containing "gif" sets mediaType 3, and
                    // mediaUri becomes the file Uri.
                    hasIncomingMedia = false;

                    String path = AppUtils.cacheUriToFile(this, mediaUri);
                    String type = AppUtils.getMimeType(this, mediaUri);
                    if (AppUtils.debug)
                        Log.i("***INCOMING URI", "URI:" + mediaUri + " PATH:" + path + " MIME:" + type);
                    if (type != null) {
                        if (type.contains("gif")) mediaType = 3;
                    }
                    mediaUri = Uri.fromFile(new File(path));
                }

                // CreateActivity receives the current mediaType as "BOOM" and the Uri as "IMG",
                // which may be a picked, cropped or downloaded file.
                Intent intent = new Intent(ProfileActivity.this, CreateActivity.class);
                intent.putExtra("BOOM", mediaType);
                intent.putExtra("IMG", mediaUri);
                startActivity(intent);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppUtils.reportPostError(this, e, "OPENCREATE", userId);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Leaving a loaded profile slides out to the right; with userId 0 the exit has no
        // animation.
        if(userId != 0)
            overridePendingTransition(0, R.anim.slide_out_right);
        else
            overridePendingTransition(0, 0);
    }

    void loadLink(String link)
    {
        String url=null;
        if(link != null) {
            url = link;
            if (AppUtils.debug) Log.i("***LOAD LINK", "URL:" + link);
        }

        // With no link given, the first clipboard item's text is used; any clipboard failure
        // leaves url null.
        if(url == null) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                ClipData.Item item = clip.getItemAt(0);
                url = "" + item.getText();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(url == null) url = "";

        // With nothing to load, a snackbar explains that the clipboard is empty and the method
        // stops.
        if(url.length() == 0) {
            showSnackbar(getString(R.string.nothing_not_clipboard));
            return;
        }

        String urlString = url;
        // The type guess comes only from the URL's file extension. Image, gif and video set types
        // 2, 3 and 4. A later match overrides an earlier one, so "image/gif" ends as 3.
        String ext = MimeTypeMap.getFileExtensionFromUrl(urlString);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if(mime != null)
        {
            if(mime.contains("image")) mediaType = 2;
            if(mime.contains("gif")) mediaType = 3;
            if(mime.contains("video")) mediaType = 4;
        }

        // 7: the link is a page rather than a direct media file
        if(mediaType == 7)
        {
            // When the extension gave no known media type, mediaType keeps 7 from the intent.
            // Links containing "instagram.com" go to pasteInstagramPost; any other such link is
            // reported and rejected with a snackbar.
            if((url.contains("instagram.com")))
            {
                AppUtils.pasteInstagramPost(ProfileActivity.this, 6, url);
                return;
            }
            else
            {
                AppUtils.reportPostError(this, null, urlString, 0);
                showSnackbar(getString(R.string.action_inserturl_err));
                return;
            }
        }

        // Progress dialog for the download. It can't be cancelled by touch or back; only its
        // cancel button stops the request.
        MyProgressDialog popupDialog = new MyProgressDialog(this);
        popupDialog.setProgressStyle(1);
        popupDialog.setMessage(R.string.action_loading);
        popupDialog.setShowPercent(false);
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);

        // noCache makes the download skip Ion's response cache, and the progress goes to the
        // dialog.
        ResponseFuture request = Ion.with(this).load(urlString)
                .noCache()
                .progressHandler(popupDialog)
                .asInputStream();
        request.setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {

                // The dialog is closed first in every outcome; a null stream, such as after cancel
                // or a failed request, ends without further action.
                popupDialog.dismiss();

                if(AppUtils.debug) Log.i("***LOAD LINK", "RES:" + result);

                if(result != null)
                {

                    // The cache file name is a random number from 0 to 99999, for example
                    // ".../cache/4821", with no extension.
                    final String filename = getCacheDir().getAbsolutePath() + "/" + new Random().nextInt(100000);

                    InputStream is = result;
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(filename);
                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            byte[] data = new byte[8192];
                            int count;
                            // Copies in 8192-byte chunks until read returns -1.
                            while ((count = is.read(data)) >= 0) {
                                bos.write(data, 0, count);
                            }

                            bos.flush();
                        }
                        finally {
                            // The finally block syncs the file to storage even if the copy failed.
                            fos.getFD().sync();
                        }
                    }
                    catch (Exception ee) {
                        // On a write failure the file stream is closed and the method returns
                        // without opening the create screen.
                        try {
                            fos.close();
                        }
                        catch (IOException | NullPointerException err) {
                            if (AppUtils.debug) Log.e("***LOAD LINK", "Failed to close file streams: " + err.getMessage(), null);
                            return;
                        }

                        if (AppUtils.debug)
                            Log.e("***LOAD LINK", "Failed to retrieve path: " + ee.getMessage(), null);
                        return;
                    }

                    if (AppUtils.debug) Log.i("***LOAD LINK", "File loaded and cached at:" + filename);
                    // mediaUri now points at the downloaded file, and openCreate passes it on with
                    // the mediaType chosen from the extension above.
                    mediaUri = Uri.fromFile(new File(filename));
                    if (AppUtils.debug)
                        Log.i("***LOADED URI", "URI:" + mediaUri + " PATH:" + filename + " MIME:" + mime);

                    openCreate();
                }
            }
        });

        // The cancel button cancels the pending request, whose callback then receives no stream.
        popupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btx_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });

        popupDialog.show();
    }
}
