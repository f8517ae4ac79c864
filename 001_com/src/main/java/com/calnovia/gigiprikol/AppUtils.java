/*
 * Static helpers shared by the app's screens: preference key names, server URLs, dialogs and
 * toasts, and requests through Ion to the app's backend (baseUrl) and chat backend (chatBaseUrl)
 * for images, error reports, push-token registration, install-referrer reporting, chat and
 * blocking. Three static fields (uniqueId, uniqueSignature, tokenId) cache identity values; each
 * is loaded lazily from its own SharedPreferences file and written back by its setter or callback,
 * and buildHeaders reads two of them to build the headers sent to help pages. Most network helpers
 * start an asynchronous request whose FutureCallback.onCompleted casts the untyped result and
 * forwards it to a typed handle method, so replies are handled after the calling method has
 * returned. The two media-import flows (Instagram and VK) show a progress dialog, resolve a media
 * URL from a JSON reply, download it into the files directory, and then start CreateActivity with
 * the file's URI.
 */
package com.calnovia.gigiprikol;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.cardview.widget.CardView;

import b7.e_2;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calnovia.gigiprikol.chat.ChatActivity;
import com.calnovia.gigiprikol.motion.FragmentCommentsActivity;
import com.yandex.mobile.ads.common.ImpressionData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.IonDrawables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ImageViewFuture;

/**
 * Holds only static members; being abstract, the class cannot be instantiated directly and is used
 * only through its static API.
 */
public abstract class AppUtils {
    /**
     * SharedPreferences key names; getContentTypeMask reads this key and keySetContentGif, each
     * with default 1.
     */
    public static String keySetContentVideo="KEY_SET_CONTENT_VIDEO";
    public static String keySetFontScaleLimit="KEY_SET_FONT_SCALE_LIMIT";

    /**
     * Written by fetchInstallReferrer and read by sendInstallExtra: the referrer string or a
     * status word, then click and install-begin times in seconds.
     */
    static String keyInstallReferrer="KEY_INSTALL_REFERRER";
    static String keyInstallReferrerTimeClick="KEY_INSTALL_REFERRER_TIME_CLICK";
    static String keyInstallReferrerTimeInstall="KEY_INSTALL_REFERRER_TIME_INSTALL";

    static String keyTagsBackgroundTransparent="KEY_TAGS_BACKGROUND_TRANSPARENT";

    static String keyAdType ="KEY_AD_TYPE";
    static String keySetLanguage="KEY_SET_LANGUAGE";
    static String defaultLanguage="ru";

    public static String keyUnreadMessageCount="KEY_UNREAD_MESSAGE_COUNT";
    public static String keySetAllowMessages="KEY_SET_ALLOW_MESSAGES";
    static String keySetMessagesOnlyFollowing="KEY_SET_MESSAGES_ONLY_FOLLOWING";
    static String keySetShowUnread="KEY_SET_SHOW_UNREAD";
    static String keySetShowMessagesNotification="KEY_SET_SHOW_MESSAGES_NOTIFICATION";
    public static String keySetShowAllComments="KEY_SET_SHOW_ALL_COMMENTS";
    /**
     * Read by getNotificationId (default 0) and written by setNotificationId.
     */
    public static String keyNotificationId="KEY_NOTIFICATION_ID";
    public static String keySetDebug="KEY_SET_DEBUG";

    static int requestCodeStorage=100;
    static int requestCodeMediaImages=101;
    static int requestCodePermissions=102;
    // The "TODO" codes that MyFirebaseMessagingService puts into its notifications' intents and
    // MainActivity reads: a new post, the event count, a chat message.
    public static final int TODO_SHOW_POST=101;
    public static final int TODO_SHOW_INFO=102;
    /**
     * Follows the 100 to 102 request codes with 103.
     */
    static final int requestCodeChat=103;

    public static String PREF_HELP="PREF_HELP";
    public static String PREF_RELOAD_MAIN="PREF_RELOAD_MAIN";
    public static String PREF_RELOAD_FRESH="PREF_RELOAD_FRESH";

    /**
     * Host name used to build baseUrl and chatBaseUrl. It must stay declared above them, because a
     * static initializer cannot refer forward to a later field by its simple name; changing it at
     * runtime does not update the two URLs, which are computed once when the class is initialized.
     */
    static String serverHost = "server.example";

    /**
     * When true, many helpers write extra Log output, and showAppInfo adds the server host to its
     * message.
     */
    public static boolean debug=false;
    /**
     * Makes getStoreUrl return the AppGallery address instead of the Play Store one, which affects
     * shareApp and the fallback in rateApp.
     */
    public static boolean useHuaweiStore =true;
    public static boolean useAltMetricaKey =false;


    static String keyUserMail="KEY_USER_MAIL";
    static String keyUserLogin="KEY_USER_LOGIN";
    static String keyUserName="KEY_USER_NAME";
    static String keyUserPass="KEY_USER_PASS";

    public static String keySetCen ="KEY_SET_CEN";
    static String keySetNotify="KEY_SET_NOTIFY";
    public static String keySetCache="KEY_SET_CACHE";
    static String keySetPlayer="KEY_SET_PLAYER";
    static String keyEventsCount="KEY_EVENTS_CNT";
    static String keyEventsReport="KEY_EVENTS_REPORT";
    static String keyNewCount="KEY_NEW_CNT";
    static String keyListTime = "KEY_LIST_TIME";
    static String keySetSwipeAnim="KEY_SET_SWIPE_ANIM";
    public static String keySetSwipeAnim2="KEY_SET_SWIPE_ANIM2";
    public static String keySetHintComments="KEY_SET_HINT_COMMENTS";
    public static String keySetHintLikes="KEY_SET_HINT_LIKES";
    public static String keySetHintSwipeUp="KEY_SET_HINT_SWIPE_UP";
    public static String keySetHintSwipeLeft="KEY_SET_HINT_SWIPE_LEFT";


    static String keyNotifyUpdate="KEY_NOTIFY_UPDATE";
    static String keyNotifyPostComments="KEY_NOTIFY_POST_COMMENTS";
    static String keyNotifyAnswerComments="KEY_NOTIFY_ANSWER_COMMENTS";
    static String keyNotifyCount="KEY_NOTIFY_CNT";
    public static String keySetStartMute="KEY_SET_START_MUTE";

    public static String keySetContentGif ="KEY_SET_CONTENT_GIF";

    public static String baseUrl =System.getProperty("app.baseUrl", "https://"+serverHost);
    public static String chatBaseUrl =System.getProperty("app.chatBaseUrl", "https://chat."+serverHost);


    public static String appTag="gigi android";
    public static String cacheTag="gigi cache";

    /**
     * One shared generator for callers; cacheUriToFile creates its own instance instead.
     */
    public static Random random=new Random();
    /**
     * Threshold in whole megabytes for hasEnoughSpace.
     */
    public static int minCacheSpaceMb =50;

    public static int pageSize=12;

    public static String giphyMarker="#GIPHY#";

    /**
     * Same value as keySetCache, so both constants name one and the same preference entry.
     */
    public static String keySetCacheLegacy="KEY_SET_CACHE";

    static String lastListFile="last_list.dat";

    /**
     * Legacy storage permissions; mediaPermissions below holds the READ_MEDIA_* permissions that
     * Android 13 (API 33) introduced in their place.
     */
    static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    static final String[] mediaPermissions = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};

    /**
     * Returns null when the type is unknown. Content URIs ask the ContentResolver; any other
     * scheme derives the type from the URI string's extension, e.g. a path ending in "clip.MP4"
     * gives extension "MP4", lowercased to "mp4", which maps to "video/mp4". An extensionless path
     * yields an empty extension and so a null type.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }
    /**
     * Shows formatted text in a Material dialog with a single OK button, placed in the negative
     * slot, that closes it.
     */
    public static void showHtmlDialog(Context context, Spanned spanned)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(spanned); //Set the message

        builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Identity caches. For uniqueId and uniqueSignature, null means "not loaded yet". For tokenId,
     * "" serves as that marker and is also the logged-out value, so getToken rereads its
     * preference file on every call while no token is stored.
     */
    static private String uniqueId = null;
    static private String uniqueSignature = null;
    static private String tokenId = "";

    public static int getNotificationId(SharedPreferences pref){
        return pref.getInt(keyNotificationId,0);
    }
    /**
     * Maps the server error codes e0001 to e0006 (compared case-insensitively) to their string
     * resources; any other code shows the generic error text. code must not be null, because
     * equalsIgnoreCase is called on it.
     */
    static void showErrorToast(Context context,String code)
    {
        String txt = context.getString(R.string.err);
        if(code.equalsIgnoreCase("e0001"))
            txt=context.getString(R.string.err_0001);
        if(code.equalsIgnoreCase("e0002"))
            txt=context.getString(R.string.err_0002);
        if(code.equalsIgnoreCase("e0003"))
            txt=context.getString(R.string.err_0003);
        if(code.equalsIgnoreCase("e0004"))
            txt=context.getString(R.string.err_0004);
        if(code.equalsIgnoreCase("e0005"))
            txt=context.getString(R.string.err_0005);
        if(code.equalsIgnoreCase("e0006"))
            txt=context.getString(R.string.err_0006);
        Toast.makeText(context,txt, Toast.LENGTH_LONG).show();
    }

    public static void showUnknownError(Context context)
    {
        Toast.makeText(context,R.string.err, Toast.LENGTH_LONG).show();
    }

    /**
     * Checks three record shapes in order, and a later match overrides an earlier one: "author"
     * with "author_name" gives author; "author_id" with "author" gives author_id; a nested
     * "post_autor" object gives its user_id. For example {author:5, author_name:"x", author_id:9}
     * yields 9. If a lookup throws, the exception is printed and the last value assigned before it
     * is returned, 0 if none.
     */
    public static int parseAuthorId(JSONObject rec)
    {
        int ret=0;
        try
        {
            if(rec.has("author") && rec.has("author_name")) ret = rec.getInt("author"); //user_id

            if(rec.has("author_id") && rec.has("author")) ret = rec.getInt("author_id");

            if(rec.has("post_autor"))
            {
                JSONObject jsonObject = rec.getJSONObject("post_autor");
                ret= jsonObject.getInt("user_id");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * Lifts the snackbar by adding 150 pixels to its existing bottom margin. The cast requires the
     * snackbar view's layout params to be MarginLayoutParams; any other type throws
     * ClassCastException.
     */
    public static void showSnackbar(View view, String txt)
    {
        Snackbar snackbar = Snackbar.make(view, txt, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();

        ViewGroup.MarginLayoutParams tp = (ViewGroup.MarginLayoutParams)sbView.getLayoutParams();
        tp.bottomMargin+=150;
        sbView.setLayoutParams(tp);

        snackbar.show();
    }

    /**
     * Returns the SHA-1 hashes of the APK signers, joined with "#". Signers are read only on API
     * 28 (P) and above; on older versions the list stays empty and the result is "". Any exception
     * gives "ERR". sendFcmToken sends the result to the server.
     */
    static String getSignatureHashes(Context context) {
        try {
            ArrayList<String> ret = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
                MessageDigest.getInstance("SHA");
                for(Signature signature : signatures) {
                    byte[] data = signature.toByteArray();
                    // Signatures for which the Facebook SDK helper returns null are left out of
                    // the joined string.
                    String currentSignature = com.facebook.internal.Utility.sha1hash(data);
                    if(currentSignature != null)
                    {
                        Log.d("***Signature", currentSignature);
                        ret.add(currentSignature);
                    }
                }
            }
            return TextUtils.join("#", ret);
        }
        catch (Exception e) {e.printStackTrace(); }
        return "ERR";
    }

    public static void showMessageToast(Context context)
    {
        Toast.makeText(context,R.string.debug_allow_messages_msg, Toast.LENGTH_LONG).show();
    }


    /**
     * A key that is missing counts as true.
     */
    public static boolean getBooleanPref(SharedPreferences pref, String key)
    {
        return pref.getBoolean(key,true);
    }


    /**
     * Loads a server-rendered HTML page for the user and shows it through showHtmlDialog. When the
     * request fails, result is null and nothing is shown.
     */
    static void showUserInfo(final Context context, int uid)
    {
        String url = baseUrl +"/user_info.php?uid="+uid;

        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
            public void handle(Exception e, String result) {
                if(result!=null) {
                    Log.i("***HISTORY", "HTML:" + result);
                    Spanned spanned = Html.fromHtml(result);
                    showHtmlDialog(context, spanned);
                }
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                handle(e, (String) result);
            }
        });
    }


    /**
     * Synchronized with setToken, so the lazy load and the setter do not interleave on tokenId.
     */
    public synchronized static String getToken(Context context) {
        if ("".equals(tokenId)) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_TOKEN_ID", Context.MODE_PRIVATE);
            tokenId = sharedPrefs.getString("PREF_TOKEN_ID", "");
        }
        return tokenId;
    }

    /**
     * Only val == 1 subscribes; any other value, including 0 and negatives, unsubscribes. Firebase
     * errors are printed and otherwise ignored.
     */
    static void subscribeTopic(String theme, int val)
    {
        try {
            if (val == 1) {
                FirebaseMessaging.getInstance().subscribeToTopic(theme);
                if (debug) Log.i("***SUBSCRIBE", "TO " + theme);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(theme);
                if (debug) Log.i("***UN SUBSCRIBE", "TO " + theme);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Copies the content behind uri into a file in the app cache directory and returns its
     * absolute path, or null on any failure.
     */
    public static String cacheUriToFile(Context context, Uri uri)
    {
        // The name is a random number in [0, 100000); two calls that pick the same number write to
        // the same file, and the later copy overwrites the earlier one.
        String path = context.getCacheDir().getAbsolutePath()+"/"+new Random().nextInt(100000);

        FileOutputStream fos=null;
        Exception error;
        try
        {
            fos=new FileOutputStream(path);
            try{
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                InputStream is = context.getContentResolver().openInputStream(uri);
                byte[] buffer = new byte[8192]; // или другое разумное значение размера буфера
                for(;;){
                    int size = is.read(buffer);
                    if(size<0) break;
                    bos.write(buffer,0,size);
                }
                bos.flush();
            }
            finally{
                // Forces the written bytes to storage before the path is returned; it sits in
                // finally, so it runs even when the copy loop throws.
                fos.getFD().sync();
            }
            Log.i("***UTIL","File loaded and cached at:"+path);
            return path;

        }catch (Exception e){
            error = e;
        }
        // Reached only after an exception. If opening the file failed, fos is null, and the
        // NullPointerException from close is caught here as well.
        try {
            fos.close();
        } catch (IOException | NullPointerException e) {
            Log.e("***UTIL","Failed to close file streams: "+error.getMessage(), null);
            return null;
        }
        Log.e("***UTIL","Failed to retrieve path: "+error.getMessage(), null);
        return null;
    }


    /**
     * time is elapsed seconds. The steps run in this order: under 5 s "now"; under 60 s seconds;
     * under 120 s one minute; under 60 minutes minutes; under 120 minutes one hour; under a day
     * hours; under 2 days one day; under 7 days days; under 14 days one week; under 31 days weeks;
     * under 61 days one month; under 365.25 days months; under 731 days one year; otherwise the
     * last form. For example 300 s gives 5 minutes with the time_min4 form.
     */
    public static String formatElapsedTime(Context context, long time)
    {

        String ret="";
        // Whole minutes, truncated: 119 s gives 1 and 3599 s gives 59.
        long min_time = (int) ((float) time / 60);

        if(time < 5 )
        {
            return context.getString(R.string.time_now);
        }

        if(time < 60) {
            // The last decimal digit picks the Russian plural form: 23 gives 23 - 20 = 3, so
            // time_234; 41 gives 1, so time_1; 11 is kept out of the singular form.
            float float_frag = Math.round(time - ((int) (time / 10)) * 10);
            if (float_frag == 1 && time != 11L)
                ret = String.format(context.getString(R.string.time_1), (int) time);
            else if (float_frag == 2 || float_frag == 3 || float_frag == 4)
                ret = String.format(context.getString(R.string.time_234), (int) time);
            else
                ret = String.format(context.getString(R.string.time_many), (int) time);
            return ret;
        }

        if(time < 120)
        {
            return context.getString(R.string.time_min1);
        }

        if(min_time < 60)
        {
            // Same last-digit rule for minutes: 21 gives digit 1 and time_min2, 35 gives 5 and
            // time_min4.
            float float_frag = Math.round(min_time - ((int)(min_time/10))*10);
            if(float_frag == 1 && min_time !=11L)
                ret = String.format(context.getString(R.string.time_min2),(int)min_time);
            else if(float_frag ==2 ||float_frag ==3 ||float_frag==4)
                ret = String.format(context.getString(R.string.time_min3),(int)min_time);
            else
                ret = String.format(context.getString(R.string.time_min4),(int)min_time);
            return ret;
        }

        if(min_time < 120)
        {
            return context.getString(R.string.time_hour1);
        }

        //меньше суток
        if(min_time < 1440)
        {
            // Here min_time is in [120, 1440), so hours is 2 to 23. 21 takes the time_hour2 form,
            // 2 to 4, 22 and 23 take time_hour3, and the rest take time_hour4. For example 7200 s
            // gives min_time 120, hours 2 and time_hour3.
            int hours = (int)Math.floor(min_time / 60);
            if(hours == 21 )
                ret = String.format(context.getString(R.string.time_hour2),hours);
            else if( hours == 2 || hours == 3 || hours == 4 || hours == 22 || hours == 23)
                ret = String.format(context.getString(R.string.time_hour3),hours);
            else
                ret = String.format(context.getString(R.string.time_hour4),hours);
            return ret;
        }

        if(min_time < 2880)
            return context.getString(R.string.time_day1);

        if(min_time < (7*24*60))
        {
            // min_time is between 2 and 7 days here, so days is 2 to 6.
            int days =(int) Math.floor(min_time/(60*24));
            ret = String.format(context.getString(R.string.time_day2), days);
            return ret;
        }

        if(min_time < (2*7*24*60))
            return context.getString(R.string.time_week1);

        if(min_time < (31*24*60))
        {
            // Between 14 and 31 days, so weeks is 2, 3 or 4 (31 days is 44640 minutes, and 44640 /
            // 10080 is 4.4, which floors to 4).
            int weeks = (int)(Math.floor(min_time / (7*24*60)));
            ret = String.format(context.getString(R.string.time_week2), weeks);
            return ret;
        }

        if(min_time < (61*24*60))
            return context.getString(R.string.time_month1);

        if(min_time < (365.25*24*60))
        {
            // Months are counted as 30 days: 61 to 365.25 days gives 2 to 12 (365 / 30 is about
            // 12.2).
            int months = (int)Math.floor(min_time/(30*24*60));
            ret = String.format(context.getString(R.string.time_month2),months);
            return ret;
        }

        if(min_time < (731*24*60))
            return context.getString(R.string.time_year1);

        return context.getString(R.string.time_year2);
    }

    /**
     * Maps an ad format to its unit id constant; any other code, including null, gives "".
     */
    public static String getAdUnitId(String ad_code)
    {

        if("banner".equals(ad_code))
            return "YANDEX_BANNER_AD_UNIT_ID";
        else if("native".equals(ad_code))
            return "YANDEX_NATIVE_AD_UNIT_ID";
        else if("interstitial".equals(ad_code))
            return "YANDEX_INTERSTITIAL_AD_UNIT_ID";

        return "";
    }

    /**
     * Builds sign-in options matching the app's Google sign-in, revokes access and signs out, then
     * logs out of Facebook. Any exception is printed and skips the steps after it; for example, if
     * revokeAccess throws, neither signOut nor the Facebook logout runs.
     */
    public static void signOutGoogle(final Context context)
    {
        try
        {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN )
                    .requestIdToken(context.getString(R.string.default_web_client_id))
                    .requestProfile()
                    .requestEmail().build();

            GoogleSignInClient signInClient = GoogleSignIn.getClient(context, signInOptions);
            signInClient.revokeAccess();
            signInClient.signOut();

            com.facebook.login.LoginManager lm = com.facebook.login.LoginManager.getInstance();
            lm.logOut();

            // An unidentified SDK's sign-out (R8 name fh.a_2.k()) stood here; no served library or own class provides it.

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * One-shot flag: returns true when the key is missing or true, and stores false synchronously,
     * so later calls return false until the key is reset.
     */
    public static boolean consumeBooleanPref(SharedPreferences pref, String key)
    {
        if(pref.getBoolean(key,true))
        {
            SharedPreferences.Editor e= pref.edit();
            e.putBoolean(key,false);
            e.commit();
            return true;
        }
        return false;
    }

    /**
     * Uses the current configuration's height in dp, which changes with orientation; for example a
     * phone 411 dp tall in landscape counts as small.
     */
    static boolean isSmallScreen(Context context)
    {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        if(config.screenHeightDp<700)
            return true;
        else
            return false;
    }

    /**
     * Callback passed in getUniqueSignature. It caches the string from id.a() in the static field
     * and persists it, so later getUniqueSignature calls return it without calling out again.
     */
    private static kotlin.Unit storeUniqueSignature(SharedPreferences pref, b7.b_2 id) {
        uniqueSignature = id.a();
        SharedPreferences.Editor e = pref.edit();
        e.putString("PREF_UNIQUE_SIGNATURE", uniqueSignature );
        e.commit();
        return null;
    }

    /**
     * The resource-id overload of setTextCursorDrawable exists only from API 29 (Q); on older
     * versions the default cursor stays.
     */
    public static void setCursorDrawable(TextView tv)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            tv.setTextCursorDrawable(R.drawable.cursor);

    }

    /**
     * Clears the image first so a reused view does not show the previous bitmap during the load. A
     * different tm makes a different URL, so a response cached for the old URL is not reused. On
     * error the view is left empty and the exception is printed.
     */
    public static void loadAvatar(final ImageView view, int uid, boolean full, long tm)
    {
        view.setImageBitmap(null);

        String url = baseUrl +"/ava.php?uid=" + uid+"&tm="+tm;

        if(full)
            url +="&full=1";

        if(debug) Log.i("***AVA","URL:"+url);

        Ion.with(view.getContext()).load(url).asBitmap()
                .setCallback(new FutureCallback() {
            public void handle(Exception e, Bitmap bmp) {
                if(e!=null)
                {
                    e.printStackTrace();
                }
                else{
                    view.setImageBitmap(bmp);
                }
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                handle(e, (Bitmap) result);
            }
        });
    }

    /**
     * Same flow as loadAvatar, for the user's background image; there is no full-size option.
     */
    public static void loadBackground(final ImageView view, int uid, long tm)
    {
        view.setImageBitmap(null);

        String url = baseUrl +"/bg.php?uid=" + uid+"&tm="+tm;

        Ion.with(view.getContext()).load(url).asBitmap()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, Bitmap bmp) {
                        if(e!=null)
                        {
                            e.printStackTrace();
                        }
                        else{
                            view.setImageBitmap(bmp);
                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (Bitmap) result);
                    }
                });
    }

    /**
     * Opens the help page in a full-screen dialog holding a WebView, in the language MyApplication
     * reports. If setup throws, the error is reported with tag "HELP" and the URL is opened in an
     * external app instead.
     */
    public static void openHelp(final Context context)
    {
        String url = "https://site.example/help/help.php?lang="+((MyApplication)context.getApplicationContext()).getLanguage2();
        try {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_help, null, false);

            final ProgressBar progress = dialogView.findViewById(R.id.progressBar);
            progress.setVisibility(View.VISIBLE);

            final WebView web = dialogView.findViewById(R.id.webView);
            // Host of the first help page; handleUrl sends the app headers only to https links on
            // this host, so the device id and token from buildHeaders are not sent to any other
            // host.
            final String helpHost = Uri.parse(url).getHost();
            final androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).setView(dialogView);

            final AppCompatDialog dialog = dlg.create();
            Button but = dialogView.findViewById(R.id.cmd_close_help);
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progress.setVisibility(View.INVISIBLE);
                    // After each page load, calls the page's own onPageFinished JavaScript
                    // function and hides the spinner.
                    view.loadUrl("javascript:onPageFinished();");
                }

                // Play Store details links go to openPlayStore; every other link shows the spinner
                // and loads inside the same WebView.
                private void handleUrl(String url) {
                    if (url.contains("https://play.google.com/store/apps/details?id=")) {
                        openPlayStore(context, url);
                    } else {
                        progress.setVisibility(View.VISIBLE);
                        Uri target = Uri.parse(url);
                        if ("https".equalsIgnoreCase(target.getScheme()) && helpHost != null && helpHost.equalsIgnoreCase(target.getHost()))
                            web.loadUrl(url, buildHeaders(context));
                        else
                            web.loadUrl(url);
                    }
                }

                // The WebResourceRequest overload serves API 24 and above, and the String overload
                // serves older versions. Both return true after calling handleUrl, so the WebView
                // never follows a link by itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    handleUrl(request.getUrl().toString());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handleUrl(url);
                    return true;

                }
            });

            // Initial load, with the app headers.
            web.loadUrl(url,buildHeaders(context));

        }
        catch (Exception e)
        {
            e.printStackTrace();
            reportPostError(context,e,"HELP", 0);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }


    /**
     * Cancels any earlier request stored in the view's tag, so a reused view does not receive a
     * stale image, then loads url with a pulsing placeholder. The callback runs after success or
     * failure and re-enables GIF animation. The tag holds the ImageViewFuture, so callers must not
     * store their own tag on these views.
     */
    public static void loadImage(final ImageView view, String url)
    {
        view.setImageBitmap(null);
        Object tag = view.getTag();
        if(tag instanceof ImageViewFuture)  ((ImageViewFuture)tag).cancel();

        Drawable back = createPlaceholder(0);
        Builders.IV.F builder = (Builders.IV.F) Ion.with(view).fadeIn(false);
        ImageViewFuture request = ((Builders.IV.F)builder.placeholder(back)).load(url);
        request.withBitmapInfo().setCallback(new FutureCallback() {
            public void handle(Exception e, ImageViewBitmapInfo r) {
                setGifAnimating(view,true);
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                handle(e, (ImageViewBitmapInfo) result);
            }
        });
        view.setTag(request);
    }


    /**
     * Picks the page from the clicked link text: text containing "info_content_set" opens the info
     * page; the Russian or English terms wording opens the privacy page; anything else opens the
     * content page. The page's HTML is then shown with showHtmlDialog, and nothing is shown on
     * failure.
     */
    public static void openLinkPage(final Context context, String txt)
    {
        if(debug) Log.i("***LINK","TEXT:"+txt);
        String url = baseUrl +"/content.php";
        if(txt.contains("info_content_set"))
            url = baseUrl +"/info.php";
        else if(txt.contains("Условиями") || txt.contains("Terms of Service"))
            url = baseUrl + "/privacy.php";


        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(result!=null) {
                            Spanned spanned = Html.fromHtml(result);
                            showHtmlDialog(context, spanned);
                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }


    /**
     * Returns a dark ColorDrawable whose tint depends on id % 4, for example id 6 gives 2 and the
     * bluish 0xff333344. A negative id gives a negative remainder and falls to the grey default.
     */
    public static Drawable createPlaceholder(int id)
    {
        int color;

        switch(id%4)
        {
            case(0):
                color=0xff443333;
                break;
            case(1):
                color=0xff334433;
                break;
            case(2):
                color=0xff333344;
                break;
            default:
                color=0xff333333;
                break;
        }


        final ColorDrawable dr = new ColorDrawable(color);

        // Pulses alpha from 255 to 160 and back every 1.5 s, without end. ObjectAnimator.start
        // needs a thread with a Looper, so this must be called from the main thread or another
        // Looper thread.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                dr,
                PropertyValuesHolder.ofInt("alpha", 255, 160, 255));
        animator.setTarget(dr);
        animator.setDuration(1500);
        animator.setRepeatCount(Animation.INFINITE);
        animator.start();

        return dr;

    }


    static boolean openPlayStore(Context context, String url)
    {
        try {
            String ref = url.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ref));
            context.startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The enter animation is applied only when context is an Activity; any exception, such as a
     * failed startActivity, is printed and swallowed.
     */
    public static void openComments(Context context,int postID,int commentID)
    {
        try {
            if (debug) Log.i("COMMENTS", "OPEN:" + postID);
            Intent i = new Intent(context, FragmentCommentsActivity.class);
            i.putExtra("postID", postID);
            i.putExtra("commentID", commentID);
            context.startActivity(i);
            if (context instanceof Activity)
                ((Activity) context).overridePendingTransition(R.anim.comments_enter, 0);
        }
        catch (Exception e) {e.printStackTrace(); }
    }

    /**
     * Imports an Instagram post: link, or the clipboard when link is null, must be non-empty and
     * start with the Instagram site prefix. The page's JSON is fetched with addAjaxParam's query,
     * and graphql.shortcode_media gives video_url or display_url. That media is downloaded with
     * dialog progress, then CreateActivity starts with BOOM set to Boom, IMG set to the file URI,
     * and TEXT set to "video" or "img". Bad JSON or missing fields dismiss the dialog and show the
     * invalid-link toast.
     */
    static void pasteInstagramPost(final Context context, final int Boom, String link)
    {
        String url="";
        if(link==null)
        {
            try{
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Concatenating with "" turns a null clip text into the string "null", which then
                // fails the prefix check and gives the invalid-link toast.
                link = "" + clipboard.getPrimaryClip().getItemAt(0).getText();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // If the clipboard read threw, link is still null, url stays "" and the empty-link toast
        // is shown.
        if(link!=null) url = link;

        if(url.length()==0)
        {
            Toast.makeText(context,R.string.instagram_empty,Toast.LENGTH_LONG).show();
            return;
        }

        if(!url.startsWith("https://www.instagram.com"))
        {
            Toast.makeText(context,R.string.invalid_instagram_link,Toast.LENGTH_LONG).show();
            return;
        }

        final MyProgressDialog dialog=new MyProgressDialog(context);
        dialog.setProgressStyle(1);
        dialog.setMessage(R.string.wait_text);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


        String ajax_url = addAjaxParam(url);

        Ion.with(context).load(ajax_url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback() {

                    public void handle(Exception e, String result) {
                        if(result==null) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                        else{
                            try
                            {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject graphql = jsonObject.getJSONObject("graphql");
                                JSONObject shortcode_media = graphql.getJSONObject("shortcode_media");

                                final boolean is_video = shortcode_media.getBoolean("is_video");
                                String link="";
                                if(is_video) link = shortcode_media.getString("video_url");
                                else
                                    link = shortcode_media.getString("display_url");


                                // The name is the current time in milliseconds;
                                // MyApplication.deleteFileLater registers the file for later
                                // removal.
                                final File file = new File(context.getFilesDir(), System.currentTimeMillis() + ".tmp");
                                MyApplication.deleteFileLater(context, file);

                                // Switches the dialog to determinate mode before the download,
                                // because the dialog also receives byte progress as the
                                // progressHandler.
                                dialog.setIndeterminate(false);

                                Builders.Any.B aq = Ion.with(context).load(link);
                                aq = aq.noCache()
                                        .progressHandler(dialog);

                                aq.write(file).setCallback(new FutureCallback() {
                                            public void handle(Exception e, File result) {
                                                dialog.dismiss();
                                                Intent i = new Intent(context, CreateActivity.class);
                                                i.putExtra("BOOM",Boom);
                                                i.putExtra("IMG", Uri.fromFile(file));

                                                if(is_video)
                                                    i.putExtra("TEXT", "video");
                                                else
                                                    i.putExtra("TEXT","img");
                                                context.startActivity(i);
                                            }

                                            @Override
                                            public void onCompleted(Exception e, Object result) {
                                                handle(e, (File) result);
                                            }
                                });


                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                                dialog.dismiss();
                                Toast.makeText(context,R.string.invalid_instagram_link,Toast.LENGTH_LONG).show();
                            }

                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }

    /**
     * Starts LoginActivity with the "FG" extra set to true.
     */
    public static void openLogin(Context context)
    {
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("FG",true);
        context.startActivity(i);
    }

    public static void openProfile(Context context, int uid)
    {
        Intent i = new Intent(context, ProfileActivity.class);
        i.putExtra("UID",uid);
        context.startActivity(i);
    }

    public static void openSettings(Context context,int tab_id)
    {
        if(debug) Log.i("***OPEN SETTTINGS","OPEN:");

        Intent i = new Intent(context, SettingsActivity.class);
        i.putExtra("STATE",tab_id);
        context.startActivity(i);
    }

    /**
     * Opens the path in the in-app BrowserActivity through the "GOURL" extra; a failure to start
     * is printed and ignored.
     */
    static void openBrowser(Context context, String path)
    {
        try {
            Intent i = new Intent(context, BrowserActivity.class);
            i.putExtra("GOURL", path);
            context.startActivity(i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Imports a VK video or photo: the link is posted to the backend's vk_load endpoint. The
     * reply's "response" is either an array or an object with an "items" array, and its first
     * element is used. The chosen file is downloaded with dialog progress and opened in
     * CreateActivity with BOOM 7. Parse errors dismiss the dialog and show the vk_invalid toast.
     */
    static void downloadVkVideo(final Context context, String link)
    {
        final MyProgressDialog dialog=new MyProgressDialog(context);
        dialog.setProgressStyle(1);
        dialog.setMessage(R.string.wait_text);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        String url = baseUrl +"/vk_load.php";
        if(debug) Log.i("***VK","URL:"+url);

        Ion.with(context).load(url)
                .noCache()
                .setBodyParameter("link",link)
                .asString()
                .setCallback(new FutureCallback() {

                    public void handle(Exception e, String result) {
                        if(result==null) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                        else{
                            if(debug) Log.i("***VK","RES:"+result);

                            try
                            {

                                JSONObject jsonObject = new JSONObject(result);
                                Object obj = jsonObject.get("response");

                                JSONObject vkVideo;
                                if(obj instanceof JSONArray)
                                {
                                    JSONArray vkVideos = (JSONArray)obj;
                                    vkVideo = vkVideos.getJSONObject(0);
                                }
                                else {
                                    JSONObject jobj = (JSONObject)obj;
                                    JSONArray vkVideos = jobj.getJSONArray("items");
                                    vkVideo = vkVideos.getJSONObject(0);
                                }

                                String mp4_link="";
                                int mp4_width=0;
                                // The presence of "files" decides video versus photo, which later
                                // sets the TEXT extra.
                                final boolean isVideo = vkVideo.has("files");
                                if(isVideo) {
                                    JSONObject files = vkVideo.getJSONObject("files");
                                    // Takes the first quality present, in the order 720, 480, 360,
                                    // 240; if none is present the link stays "".
                                    if(files.has("mp4_720")) mp4_link = files.getString("mp4_720");
                                    if("".equals(mp4_link) && files.has("mp4_480")) mp4_link = files.getString("mp4_480");
                                    if("".equals(mp4_link) && files.has("mp4_360")) mp4_link = files.getString("mp4_360");
                                    if("".equals(mp4_link) && files.has("mp4_240")) mp4_link = files.getString("mp4_240");
                                }
                                else
                                {
                                    // pick the largest photo size
                                    JSONArray sizes = vkVideo.getJSONArray("sizes");
                                    // Keeps the size with the greatest height; for heights 130,
                                    // 604 and 807 the 807 entry's url wins, and a later entry of
                                    // equal height does not replace an earlier one.
                                    for(int i=0;i<sizes.length();i++)
                                    {
                                        JSONObject vkSize = sizes.getJSONObject(i);
                                        int sz = vkSize.getInt("height");
                                        if(mp4_width<sz) {mp4_link=vkSize.getString("url"); mp4_width=sz;}
                                    }
                                }

                                Log.i("***VK","URL:"+mp4_link);

                                final File file = new File(context.getFilesDir(), System.currentTimeMillis() + ".tmp");


                                dialog.setIndeterminate(false);

                                Builders.Any.B aq = Ion.with(context).load(mp4_link);
                                aq = aq.noCache()
                                        .progressHandler(dialog);

                                aq.write(file).setCallback(new FutureCallback() {
                                    public void handle(Exception e, File result) {
                                        dialog.dismiss();
                                        Intent i = new Intent(context, CreateActivity.class);
                                        i.putExtra("BOOM",7);
                                        i.putExtra("IMG", Uri.fromFile(file));

                                        if(isVideo)
                                            i.putExtra("TEXT", "video");
                                        else
                                            i.putExtra("TEXT","img");
                                        context.startActivity(i);
                                    }

                                    @Override
                                    public void onCompleted(Exception e, Object result) {
                                        handle(e, (File) result);
                                    }
                                });


                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                                dialog.dismiss();
                                Toast.makeText(context,R.string.vk_invalid,Toast.LENGTH_LONG).show();
                            }

                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }

    public static void openVerifyPage(Context context)
    {
        openBrowser(context, "https://site.example/admin/verify.php");
    }


    /**
     * Cancels any earlier request held in the view's tag, then loads the post thumbnail into the
     * view. Redirects are followed, and a placeholder whose tint comes from id gives neighbouring
     * thumbnails different colours. The new ImageViewFuture is stored in the tag for the next
     * cancel. Errors while building the request are printed.
     */
    public static void loadThumbnail(ImageView view, int id)
    {
        try {
            view.setImageBitmap(null);
            String url = baseUrl + "/thumb.php?id=" + id;

            Object tag = view.getTag();
            if(tag instanceof ImageViewFuture)
                ((ImageViewFuture)tag).cancel();

            Drawable back = createPlaceholder(id);

            Builders.Any.B r = Ion.with(view.getContext()).load(url);
            Builders.Any.BF builder = (Builders.Any.BF) r.followRedirect(true).withBitmap().fadeIn(false);

            view.setTag(((Builders.Any.BF)builder.placeholder(back)).intoImageView(view));
        }
        catch (Exception e)
        {e.printStackTrace();}

    }

    /**
     * Posts an error report without waiting for it; the reply is only logged. text is the
     * exception message, or "NULL EX" for a null exception and "EMPTY EX" for a null or empty
     * message. txt goes in the "url" field and id in "post_id".
     */
    public static void reportPostError(Context context, Exception e, String txt, int id)
    {
        try
        {
            String msg = "NULL EX";
            if(e!=null)
            {
                String s = e.getMessage();
                if(s!=null && !"".equals(s))
                    msg = s;
                else
                    msg = "EMPTY EX";
            }

            Ion.with(context).load(baseUrl+"/post_error.php")
                    .setBodyParameter("code","POST_ERROR_CODE")
                    .setBodyParameter("text", msg)
                    .setBodyParameter("post_id",""+id)
                    .setBodyParameter("url", txt)
                    .asString().setCallback(new FutureCallback() {
                public void handle(Exception e, String result) {
                    Log.i("****POST ERROR", "RES: " + result);
                }

                @Override
                public void onCompleted(Exception e, Object result) {
                    handle(e, (String) result);
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Showing makes the view visible and plays fade_in; hiding sets GONE at once with no animation
     * and clears any running one. A null view is ignored.
     */
    public static void setVisibleAnimated(View view,boolean visible)
    {
        if(view==null) return;

        if(visible)
        {
            view.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
            view.startAnimation(anim);
        }
        else
        {
            view.setVisibility(View.GONE);
            view.setAnimation(null);
        }
    }

    /**
     * Same report as reportPostError, with a ready-made message; a null or empty msg is sent as
     * "NULL".
     */
    public static void reportPostErrorText(Context context,String msg, String txt, int id)
    {
        try
        {
            if(msg==null || "".equals(msg)) msg = "NULL";

            Ion.with(context).load(baseUrl+"/post_error.php")
                    .setBodyParameter("code","POST_ERROR_CODE")
                    .setBodyParameter("text", msg)
                    .setBodyParameter("post_id",""+id)
                    .setBodyParameter("url", txt)
                    .asString().setCallback(new FutureCallback() {
                public void handle(Exception e, String result) {
                    Log.i("****POST ERROR", "RES: " + result);
                }

                @Override
                public void onCompleted(Exception e, Object result) {
                    handle(e, (String) result);
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Calls the backend logout endpoint. On a network error it shows a toast and leaves the local
     * session as it is. On success it signs out of Google and Facebook, clears the stored token,
     * dismisses dialog if one is given and finishes the activity. The device id is kept.
     */
    static void logout(final androidx.appcompat.app.AlertDialog dialog, final Activity activity)
    {

        Ion.with(activity).load(baseUrl +"/logout.php").
                asString().
                setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(e!=null)
                        {
                            e.printStackTrace();
                            showNetworkError(activity);
                        }
                        else{
                            signOutGoogle(activity);

                            AppUtils.setToken(activity,"");

                            if(debug) Log.i("***doLogout","RESULT:"+result);
                            if(dialog!=null)
                                dialog.dismiss();
                            activity.finish();
                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }

    /**
     * Logout confirmation whose image is hidden on small screens. The only action shown is the
     * logout card, and the dialog closes through logout only when that request succeeds.
     */
    static void showLogoutDialog(final Activity activity)
    {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_logout, null);

        ImageView imageView = dialogView.findViewById(R.id.img_view);
        if(AppUtils.isSmallScreen(activity))
            imageView.setVisibility(View.GONE);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(dialogView);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        CardView cmd_close = dialogView.findViewById(R.id.cmd_logout);
        cmd_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logout(dialog,activity);
            }
        });
        dialog.show();
    }

    public static void rateApp(Activity activity)
    {
        final String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl(activity))));
        }
    }

    /**
     * blockButton toggles the extra block section of the layout. Yes calls callback and then
     * dismisses; no only dismisses. callback must be non-null when yes is pressed.
     */
    static void showConfirmDialog(final Context context, final ConfirmCallback callback, final boolean blockButton)
    {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_confirm_dialog, null);
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        View blockDlg = dialogView.findViewById(R.id.layout_block);
        blockDlg.setVisibility(blockButton?View.VISIBLE:View.GONE);

        dialogView.findViewById(R.id.cmd_confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm();
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.cmd_confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Writes true to all four hint keys in one commit; true is also the default that
     * getBooleanPref and consumeBooleanPref assume for a missing key.
     */
    public static void setHintsShown(SharedPreferences pref){
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(AppUtils.keySetHintSwipeLeft, true);
        e.putBoolean(AppUtils.keySetHintSwipeUp, true);
        e.putBoolean(AppUtils.keySetHintComments, true);
        e.putBoolean(AppUtils.keySetHintLikes, true);
        e.commit();
    }

    public interface ConfirmCallback {
        void onConfirm();
    }

    /**
     * Cancels every notification this app has posted; errors are printed.
     */
    public static void cancelNotifications(Context context)
    {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Scales a bitmap so its pixel area falls into [min_size, max_size], keeping the aspect ratio,
     * because both sides use one factor sqrt(target / area). For example 2000x1500 is 3,000,000
     * pixels; with max_size 1,000,000 the factor is about 0.577, giving 1154x866. Inside the range
     * a bitmap of the same size is created. A null input gives null.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int max_size, int min_size) {
        Bitmap ret=null;

        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float fsize = width * height;
            if (fsize > max_size) {
                // fsize is a float, so max_size / fsize divides in floating point and the factor
                // is not truncated to 0.
                float newWidth = (float) Math.sqrt(max_size / fsize);
                float newHeight = (float) Math.sqrt(max_size / fsize);

                int dwidth = (int) (width * newWidth);
                int dheight = (int) (height * newHeight);

                ret = Bitmap.createScaledBitmap(bm, dwidth, dheight, true);
            } else if (fsize < min_size) {
                float newWidth = (float) Math.sqrt(min_size / fsize);
                float newHeight = (float) Math.sqrt(min_size / fsize);

                int dwidth = (int) (width * newWidth);
                int dheight = (int) (height * newHeight);

                ret = Bitmap.createScaledBitmap(bm, dwidth, dheight, true);
            } else {
                ret = Bitmap.createScaledBitmap(bm, width, height, true);
            }
        }
        return ret;

    }

    /**
     * Reads the install referrer once per install. If a value is already stored, it only resends
     * it when check is true. Otherwise it queries the Install Referrer service, stores the
     * referrer or a status word together with both timestamps, and sends them with
     * sendInstallExtra. A response code outside the three handled ones stores "" with zero times,
     * and because "" is not null, later calls do not query again.
     */
    public static void fetchInstallReferrer(final Context context, final SharedPreferences pref, boolean check)
    {
        String referrer = pref.getString(keyInstallReferrer, null);
        if(debug) Log.i("***INSTALL REFERRER","URL:"+referrer);
        if (referrer != null) {
            if (check)
                sendInstallExtra(context,pref);
            return;
        }


        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerServiceDisconnected() {
                // проблемы с соединением
            }

            @Override
            public void onInstallReferrerSetupFinished(int result) {


                String url="";
                long clickTime=0L;
                long installTime = 0L;

                switch (result) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            final ReferrerDetails response = client.getInstallReferrer();
                            url = response.getInstallReferrer();
                            clickTime=response.getReferrerClickTimestampSeconds();
                            installTime = response.getInstallBeginTimestampSeconds();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure reading the details stores "ERROR", with both times left
                            // at 0.
                            url="ERROR";
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        url="FEATURE_NOT_SUPPORTED";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        url="SERVICE_UNAVAILABLE";
                        break;
                }

                SharedPreferences.Editor e = pref.edit();
                e.putString(keyInstallReferrer,url);
                e.putLong(keyInstallReferrerTimeClick, clickTime);
                e.putLong(keyInstallReferrerTimeInstall, installTime);
                e.commit();
                sendInstallExtra(context,pref);
            }
        });
    }

    /**
     * Posts the ad impression's raw data to the backend, but only when MyApplication.isPreloading
     * returns true; the reply is only logged.
     */
    static void sendAdImpression(Context context, ImpressionData imp)
    {
        try
        {
            if(!MyApplication.isPreloading(context)) return;

            String data = imp.getRawData();
            if(debug)Log.i("***SEND IMPRESSION","DATA:"+data);
            Ion.with(context).load(baseUrl + "/ads/impression.php")
                    .setBodyParameter("data",data)
                    .asString().setCallback(new FutureCallback() {
                public void handle(Exception e, String result) {
                    if(debug)Log.i("***SEND IMPRESSION","RES:"+result);
                }

                @Override
                public void onCompleted(Exception e, Object result) {
                    handle(e, (String) result);
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Usable space is converted to whole megabytes by integer division, so 49.9 MB counts as 49
     * and fails the 50 MB threshold. Any exception also gives false.
     */
    public static boolean hasEnoughSpace(Context context)
    {
        try {
            long size = context.getCacheDir().getUsableSpace()/(1024*1024);
            if(debug) Log.i("***SPACE","MB:"+size);
            if(size>=minCacheSpaceMb) return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Posts a type, action and param triple to the callback endpoint without waiting for it; the
     * reply is only logged in debug.
     */
    static void sendCallback(Context context, String type, String action, String param)
    {
        String url = baseUrl+"/callback.php";
        Ion.with(context).load(url)
                .setBodyParameter("type",type)
                .setBodyParameter("action", action)
                .setBodyParameter("param",param)
                .setBodyParameter("code", "API_CODE")
                .asString().setCallback(new FutureCallback() {
            public void handle(Exception e, String result) {
                if(debug) Log.i("***CALLBACK", "RES:" + result);
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                handle(e, (String) result);
            }
        });
    }

    /**
     * Converts using densityDpi / 160, so 16 dp at 480 dpi gives 48 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * (displayMetrics.densityDpi / 160f);
    }

    /**
     * Sends the stored referrer ("ZERO" if none was ever stored), both timestamps in seconds as
     * strings, and the installer name from getInstallerName.
     */
    static void sendInstallExtra(Context context, SharedPreferences pref)
    {
        String extra = pref.getString(keyInstallReferrer, "ZERO");
        String time1 = ""+pref.getLong(keyInstallReferrerTimeClick,0L);
        String time2 = ""+pref.getLong(keyInstallReferrerTimeInstall,0L);

        String url  = baseUrl +"/extra.php";
        Ion.with(context).load(url)
                .setBodyParameter("in",""+getInstallerName(context))
                .setBodyParameter("extra",extra)
                .setBodyParameter("time1",time1)
                .setBodyParameter("time2",time2)
                .setBodyParameter("code","EXTRA_CODE")
                .asString().setCallback(new FutureCallback() {
            public void handle(Exception e, String result) {
                Log.i("***SEND EXTRA", "RES:" + result);
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                handle(e, (String) result);
            }
        });

    }

    /**
     * Copies until read returns 0 or less, then closes output and, through the nested finally,
     * input, even if closing output throws.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0 ){
                output.write(buffer, 0, bytesRead);
            }

        } finally {
            try {
                output.close();
            }
            finally {
                input.close();
            }
        }
    }

    /**
     * Registers the push token with the backend together with the signature hashes and
     * "manufacturer##model". The reply is used only while no auth token is stored: a JSON status
     * of 1 stores the returned token and device id. A null result makes the JSONObject constructor
     * throw, and that is printed.
     */
    static void sendFcmToken(final Context context, String token)
    {
        String sha = getSignatureHashes(context);
        String us = Build.MANUFACTURER +"##"+ Build.MODEL;

        String url = baseUrl +"/fcm.php";

        Ion.with(context).load(url)
                .setBodyParameter("fcm",token)
                .setBodyParameter("code", "API_CODE")
                .setBodyParameter("sha", sha)
                .setBodyParameter("model",us)
                .asString().setCallback(new FutureCallback() {
            public void handle(Exception e, String result) {
                if(debug) Log.i("***FCM", "RES:" + result);
                try {
                    if("".equals(getToken(context))){
                        JSONObject jsonReq = new JSONObject(result);
                        if(jsonReq.has("status") && jsonReq.getInt("status")==1){
                            if(jsonReq.has("token")) {
                                setToken(context,jsonReq.getString("token"));
                                if(debug) Log.i("***FCM","SET TOKEN");
                            }
                            if(jsonReq.has("user_device_id"))
                            {

                                setUniqueId(context,jsonReq.getString("user_device_id"));
                                if(debug) Log.i("***FCM","SET DEVICE ID");

                            }
                        }
                    }
                }
                catch (Exception e1){e1.printStackTrace();}
            }

            @Override
            public void onCompleted(Exception e, Object result) {
                handle(e, (String) result);
            }
        });
    }

    /**
     * Clears Ion's HTTP response cache, file cache and bitmap memory cache, then the app's media
     * cache, then deletes the contents of the cache directory while keeping the directory itself
     * (exept true). On failure it prints and reports the error with tag "CLEAR".
     */
    public static void clearCache(Context context)
    {
        try {
            Ion client = Ion.getDefault(context);
            client.configure().getResponseCache().clear();
            client.getCache().clear();
            client.getBitmapCache().clear();

            MyApplication.clearMediaCache(context);

            deleteRecursive(context.getCacheDir(), true);

        }
        catch(Exception e)
        {
            e.printStackTrace();
            reportPostError(context, e,"CLEAR",0);
        }

    }

    /**
     * Replaces the device id, whether generated locally or loaded, with the value given, in memory
     * and in its preference file.
     */
    public synchronized static void setUniqueId(Context context, String token){
        uniqueId=token;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("PREF_UNIQUE_ID", uniqueId);
        editor.commit();
    }

    /**
     * Passing "" logs out locally, since getToken treats "" as no token.
     */
    public synchronized static void setToken(Context context, String token){
        tokenId =token;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "PREF_TOKEN_ID", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("PREF_TOKEN_ID", tokenId);
        editor.commit();
    }

    /**
     * On first use with no stored id, generates a random UUID and persists it, so the same id is
     * returned on later calls and after restarts.
     */
    public static synchronized String getUniqueId(Context context) {
        if (uniqueId == null) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                editor.commit();
            }
        }
        return uniqueId;
    }

    /**
     * Firebase is initialized first, because FirebaseMessaging.getInstance needs an initialized
     * app. If the token task failed, getResult throws and the exception is printed, so
     * sendFcmToken is not called.
     */
    static void requestFcmToken(final Context context)
    {
        try {
            MyApplication.initFirebase(context);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    try {
                        String token = (String) task.getResult();
                        if(debug) Log.d("***getFCM", "FCM:" + token);
                        sendFcmToken(context, token);
                    }
                    catch (Exception e1) {e1.printStackTrace();}
                }
            });
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Removes the bitmap for path from Ion's memory cache, then clears the whole HTTP response
     * cache, not just this URL.
     */
    public static void evictImage(Context context,String path)
    {
        Builders.Any.B request = Ion.with(context).load(path);
        request.removeCachedBitmap();
        Ion.getDefault(context).configure().getResponseCache().clear();
    }

    /**
     * Acts only on drawables that Ion created, turning repeat and fade-in on or off together; any
     * other drawable is left alone.
     */
    public static void setGifAnimating(ImageView view,boolean val)
    {
        if(view==null) return;
        try
        {
            if(!IonDrawables.isIonDrawable(view.getDrawable())) return;
            Drawable ganim = view.getDrawable();
            if(ganim!=null) {
                IonDrawables.setRepeatAnimation(ganim, val);
                IonDrawables.setFadeIn(ganim, val);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * exept applies to the top level only: the directory's children are deleted, but the directory
     * itself is kept and false is returned. Deletion stops at the first child that fails. A null
     * or missing path gives false.
     */
    public static boolean deleteRecursive(File fileOrDirectory, boolean exept) {
        if (fileOrDirectory == null) return false;
        if (fileOrDirectory.isDirectory())
        {
            for (String child : fileOrDirectory.list())
            {
                if (!deleteRecursive(new File(fileOrDirectory, child), false)) return false;
            }
            if(exept) return false;
            Log.i("***DEL CACHE DIR", "FNAME:"+fileOrDirectory.getAbsolutePath());
            return fileOrDirectory.delete();
        }

        else if (fileOrDirectory.isFile())
        {
            Log.i("***DEL CACHE FILE", "FNAME:"+fileOrDirectory.getAbsolutePath());
            return fileOrDirectory.delete();
        }

        return false;
    }

    /**
     * Margins are in pixels; views whose layout params are not MarginLayoutParams are left
     * unchanged.
     */
    public static void setMargins2(View v, int l, int t, int r, int b)
    {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Returns the installer package name, "nl" when there is none (for example when sideloaded),
     * or "er" if the lookup throws.
     */
    public static String getInstallerName(Context context){
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if(installer==null) installer="nl";
            return installer;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "er";
        }
    }

    public interface BooleanCallback {
        void onResult(Boolean result);
    }

    /**
     * Asks the backend for a post's state with action act. A missing "blocked" field counts as
     * false. A network error shows a toast and does not call callback, and bad JSON only prints.
     */
    public static void checkCommentsBlocked(final Context context, int post_id, int action, final BooleanCallback callback)
    {
        String url = baseUrl +"/post_state.php?post_id="+post_id+"&act="+action;
        if(debug) Log.i("***BLOCK COMMENTS","URL:"+url);
        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(e!=null)
                        {
                            showNetworkError(context);
                        }
                        else{
                            if(debug) Log.i("***BLOCK COMMENTS","RES:"+result);

                            try{
                                JSONObject jsonObject = new JSONObject(result);
                                boolean blocked = false;
                                if(jsonObject.has("blocked"))
                                {
                                    blocked =jsonObject.getBoolean("blocked");
                                }
                                if(callback!=null)
                                    callback.onResult(blocked);
                            }
                            catch (Exception e1)
                            {e1.printStackTrace();}
                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }

    /**
     * Sends the blocked-user setting to the chat backend without waiting for it; the reply is only
     * logged in debug.
     */
    public static void sendMessagesBlocked(final Context context, int uid)
    {
        String url = chatBaseUrl+"/check.php?blocked="+uid;
        if(debug) Log.i("***MESSAGES SETTINGS","URL:"+url);
        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(debug) Log.i("***MESSAGES SETTINGS","RES:"+result);
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }


    /**
     * Asks the chat backend to clear messages without waiting for it; the reply is only logged.
     */
    public static void clearMessages(final Context context)
    {
        String url = chatBaseUrl+"/check.php?clear=1";
        if(debug) Log.i("***MESSAGES CLEAR","URL:"+url);
        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(debug) Log.i("***MESSAGES CLEAR","RES:"+result);
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }


    /**
     * Same last-digit rule as formatElapsedTime: 21 takes the post_count_1 form, 3 takes
     * post_count_234, and 11 and 0 take post_count_many.
     */
    public static String formatRussianPlural(Context context, int cnt)
    {
        String txt_cnt="";
        float float_frag = Math.round(cnt - ((int)(cnt/10))*10);
        if(float_frag==1 && cnt!=11)
            txt_cnt = String.format(context.getString(R.string.post_count_1), cnt);
        else if(float_frag ==2 ||float_frag ==3 ||float_frag==4)
            txt_cnt = String.format(context.getString(R.string.post_count_234), cnt);
        else
            txt_cnt = String.format(context.getString(R.string.post_count_many), cnt);

        return txt_cnt;
    }

    /**
     * Sends the messages-only setting for uid to the chat backend without waiting for it.
     */
    public static void sendMessagesOnly(final Context context, int uid)
    {
        String url = chatBaseUrl+"/check.php?only="+uid;
        if(debug) Log.i("***MESSAGES SETTINGS","URL:"+url);
        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(debug) Log.i("***MESSAGES SETTINGS","RES:"+result);
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }


    /**
     * Shares the store link from getStoreUrl as plain text through a chooser.
     */
    public static void shareApp(Context context) {
        try
        {
            final String appPackageName = getStoreUrl(context);
            Intent intent=new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, appPackageName);
            intent.setType("text/plain");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_share)));

        }
        catch (Exception e){e.printStackTrace();}

    }

    /**
     * Shares the user's public profile link as plain text through a chooser.
     */
    public static void shareProfile(Context context, int uid) {
        try
        {
            String profileUrl = "https://site.example/user/" + uid;
            Intent intent=new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, profileUrl);
            intent.setType("text/plain");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.profile_share)));

        }
        catch (Exception e){e.printStackTrace();}

    }

    // bit 0: gif content, bit 1: video content
    public static int getContentTypeMask(SharedPreferences pref)
    {
        int gif = pref.getInt(keySetContentGif, 1);
        // << binds tighter than |, so gif on and video off gives 0 << 1 | 1 = 1, and both on gives
        // 3.
        return pref.getInt(keySetContentVideo, 1) << 1 | gif;
    }

    /**
     * Returns the Play Store details link for this package, or the AppGallery link when
     * useHuaweiStore is set.
     */
    public static String getStoreUrl(Context context)
    {
        final String appPackageName = context.getPackageName();
        String appStoreUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
        if(AppUtils.useHuaweiStore)
            appStoreUrl = "https://appgallery.huawei.com/app/APPGALLERY_APP_ID";

        return appStoreUrl;
    }

    public static void setNotificationId(SharedPreferences pref, int val){
        if(debug) Log.i("***NOTIFICATION","SET:"+val);
        SharedPreferences.Editor e = pref.edit();
        e.putInt(keyNotificationId,val);
        e.commit();
    }

    /**
     * Same precedence as parseAuthorId, but JSON errors reach the caller instead of being
     * swallowed.
     */
    public static int parseAuthorIdChecked(JSONObject rec) throws JSONException
    {
        int ret=0;

        if(rec.has("author") && rec.has("author_name")) ret = rec.getInt("author"); //user_id

        if(rec.has("author_id") && rec.has("author")) ret = rec.getInt("author_id");

        if(rec.has("post_autor"))
        {
            JSONObject jsonObject = rec.getJSONObject("post_autor");
            ret= jsonObject.getInt("user_id");
        }

        return ret;

    }

    public static void setBooleanPref(SharedPreferences pref, String key, boolean val)
    {
        SharedPreferences.Editor e= pref.edit();
        e.putBoolean(key,val);
        e.commit();
    }


    /**
     * Asks the chat backend for a chat with uid. An "error" field is passed to callback, and a
     * "login" field opens the login screen. Nonzero chat_id and uid open ChatActivity with the
     * name and avatar time. Any other outcome, including zero ids, a null result or unparsable
     * JSON, shows the network error toast.
     */
    public static void openChat(final Context context, final int uid, final String name, final int ava_tm, final StringCallback callback)
    {
        String url = chatBaseUrl+"/check.php?uid="+uid;

        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(debug) Log.i("***GET CHAT ID","RESULT:"+result);

                        try
                        {
                            JSONObject resObject = new JSONObject(result);
                            if(resObject.has("error"))
                            {
                                String err= resObject.getString("error");
                                if(callback!=null) {
                                    callback.onResult(err);
                                }
                                return;
                            }
                            else if(resObject.has("login")){
                                openLogin(context);
                                return;
                            }
                            else{

                                int cid = resObject.getInt("chat_id");
                                int duid = resObject.getInt("uid");

                                if(cid!=0 && duid!=0) {
                                    Intent i = new Intent(context, ChatActivity.class);
                                    i.putExtra("CHAT_ID", cid);
                                    i.putExtra("UID", duid);
                                    i.putExtra("AVA_TM", ava_tm);
                                    i.putExtra("SUID", uid);
                                    i.putExtra("NAME", name);
                                    context.startActivity(i);
                                    return;
                                }
                            }
                        }
                        catch (Exception e1)
                        {e1.printStackTrace();}

                        showNetworkError(context);
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }


    public interface StringCallback{
        void onResult(String err);
    }




    /**
     * Sends a block request with fixed act, type and bt values. Any reply without a network
     * exception calls callback, whatever its content.
     */
    public static void blockUser(final Context context, int block_id, final ConfirmCallback callback)
    {
        String url = baseUrl +"/doblock.php?blocked_id="+ block_id +"&act=1&type=2&bt=2";
        if(debug) Log.i("***BLOCK PROC","URL:"+url);
        Ion.with(context).load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void handle(Exception e, String result) {
                        if(e!=null)
                        {
                            showNetworkError(context);
                        }
                        else{
                            if(callback!=null)
                                callback.onConfirm();
                        }
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handle(e, (String) result);
                    }
                });
    }

    /**
     * Headers sent with help-page loads; token is "" when logged out. "ver" matches the version
     * that showAppInfo shows, and both are written as literals, so they must be changed together.
     */
    static Map buildHeaders(Context context)
    {
        Map headers = new HashMap();
        headers.put("device-id", getUniqueId(context));
        headers.put("token", AppUtils.getToken(context));
        headers.put("ver", "5039");
        headers.put("build", "1");

        return headers;
    }

    /**
     * Returns the cached or stored signature. When neither exists, it hands storeUniqueSignature
     * to e_2 as a callback and returns "" for now, so callers get "" until that callback has
     * stored a value. Each call made before then hands the callback over again.
     */
    public synchronized static String getUniqueSignature(final Context context) {
        if (uniqueSignature == null) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_SIGNATURE", Context.MODE_PRIVATE);
            uniqueSignature = sharedPrefs.getString("PREF_UNIQUE_SIGNATURE", null);
            if (uniqueSignature == null) {

                e_2.c(context).c(b7.d_2.b_2.V_5, id -> storeUniqueSignature(sharedPrefs, (b7.b_2) id));

            }
        }
        return uniqueSignature==null?"":uniqueSignature;
    }

    /**
     * msg and btn_id are string resource ids. The positive button calls callback and relies on the
     * dialog closing itself after a button click; Cancel only dismisses.
     */
    public static void showConfirmWithMessage(Context context, int msg, int btn_id,final ConfirmCallback callback)
    {
        try {

            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(context);
            b.setMessage(msg);

            b.setPositiveButton(context.getString(btn_id), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(callback!=null) callback.onConfirm();
                }
            });

            b.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            androidx.appcompat.app.AlertDialog alert = b.create();
            alert.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Appends __a=1 as a query parameter: after "&" when a query exists, after "?" when the URL
     * ends in "/", otherwise after "/?"; for example a URL ending in /p/abc becomes /p/abc/?__a=1.
     */
    static String addAjaxParam(String url)
    {
        String ret = url;
        if(ret.contains("?")) ret=ret+"&__a=1";
        else if(ret.endsWith("/")) ret=ret+"?__a=1";
        else ret = ret+"/?__a=1";

        return ret;
    }

    /**
     * Shows the version literal and device id, plus the server host in debug mode.
     */
    static void showAppInfo(Context context)
    {
        try {
            String msg = "VERSION: 5039\nID: "+getUniqueId(context);
            if(debug) msg=msg+"\nSERVER: "+serverHost;

            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(context);
            b.setMessage(msg); //Set the message

            b.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            androidx.appcompat.app.AlertDialog alert = b.create();
            alert.show();
        }
        catch (Exception e){e.printStackTrace();}

    }

    /**
     * For type "email", adds a button that opens settings tab 0, and the message holds no date.
     * Otherwise the message starts with the ban end time, (date + free_time) seconds converted to
     * milliseconds and formatted in local time; for example date 1000 and free_time 3600 give
     * 4,600,000 ms. reason_name is appended when present. A missing "type", or a missing date
     * field, throws and no dialog is shown.
     */
    public static void showBanMessage(final Context context, JSONObject obj)
    {

        try{
            if(debug) Log.i("***BAN MESSAGE","DATA:"+obj);
            String type = obj.getString("type");


            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(context);

            String m="";
            if("email".equals(type))
            {
                b.setNeutralButton(context.getString(R.string.verify_email_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openSettings(context,0);
                        dialog.dismiss();
                    }
                });
            }
            else{
                m=context.getString(R.string.ban_from)+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date((obj.getLong("date")+obj.getLong("free_time"))*1000L))+"\n\n";

            }

            if(obj.has("reason_name"))m=m+obj.getString("reason_name");
            b.setMessage(m); //Set the message
            b.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            androidx.appcompat.app.AlertDialog alert = b.create();
            alert.show();
        }
        catch (Exception e){e.printStackTrace();}

    }

    /**
     * Shared toast for failed requests, used by logout, checkCommentsBlocked, openChat and
     * blockUser.
     */
    public static void showNetworkError(Context context){
        Toast.makeText(context,R.string.network_error,Toast.LENGTH_LONG).show();
    }
}
