/*
 * Application subclass that holds process-wide state and exposes it through static helpers, each
 * of which casts a Context's getApplicationContext() to this class. onCreate loads the default
 * SharedPreferences, starts Firebase, Crashlytics, AppMetrica and the MobileAds SDK, then
 * configures Ion's default client to add headers to every request. A lazily built OkHttp client
 * and a lazily built Media3 SimpleCache are kept in fields and both point at the cache/media
 * directory. preloadUrl fills that cache on a one-thread executor and records each Future by URL
 * so it can be cancelled later. restartApp, setLocale and clearMediaCache set restartPending, and
 * recreateIfRestartPending consumes it once.
 */
package com.calnovia.gigiprikol;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.analytics.HiAnalyticsTools;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import androidx.media3.database.StandaloneDatabaseProvider;

import androidx.media3.datasource.DataSpec;

import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.SimpleCache;

public class MyApplication extends MultiDexApplication
{
    /**
     * Built on first use by getHttpClient and reused afterwards; shared by the preloader's
     * OkHttpDataSource.
     */
    okhttp3.OkHttpClient okHttpClient;
    /**
     * Created by getMediaCache, then released and set back to null by clearMediaCache so the next
     * getMediaCache call opens a fresh cache over the emptied directory.
     */
    SimpleCache mediaCache;

    /**
     * When false, preloadUrl returns at once without scheduling anything.
     */
    boolean cacheEnabled = true;
    /**
     * Set by restartApp, setLocale and clearMediaCache; recreateIfRestartPending clears it and
     * recreates the activity, so each setting causes one recreate.
     */
    boolean restartPending = false;
    boolean active = true;
    /**
     * Stays 0 until set; setRequestId uses 0 to mean no id is held yet.
     */
    int requestId = 0;
    public boolean adsEnabled = true;
    /**
     * Maps a URL to the Future of its preload task; a second preload of the same URL replaces the
     * earlier entry.
     */
    HashMap preloadTasks = new HashMap();
    /**
     * Core size 1, so preloads, cache clearing and delayed deletes run one at a time in submission
     * order. Shut down in onTerminate.
     */
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public boolean preloading = false;
    public boolean autoPlay = true;
    public boolean wifiOnly = false;
    SharedPreferences prefs;

    public static void initFirebase(Context context)
    {
        com.google.firebase.FirebaseApp.initializeApp(context);
    }

    public static boolean isTestMode(Context context)
    {
        return false;
    }


    public static boolean isActive(Activity activity)
    {
        // The cast only succeeds because the manifest's application class is this class; every
        // static helper relies on the same cast.
        MyApplication app = (MyApplication) activity.getApplicationContext();
        if (app != null)
        {
            return app.active;
        }
        return false;
    }

    public static void setActive(Activity activity, boolean active)
    {
        MyApplication app = (MyApplication) activity.getApplicationContext();

        if (app != null)
            app.active = active;
    }


    static File mediaCacheDir(Context context)
    {
        return new File(context.getCacheDir(), "media");
    }

    public static okhttp3.OkHttpClient getHttpClient(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        // Builds the client only once; later calls return the stored instance with the same TLS,
        // timeout and cache settings.
        if (app.okHttpClient == null)
        {
            try
            {
                // system default trust store
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();


                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new java.security.SecureRandom());
                final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // OkHttp needs the X509TrustManager that matches the socket factory, so the first
                // manager from the default factory is passed along with it. The cache limit is 50
                // * 1024 * 1024 = 52,428,800 bytes.
                app.okHttpClient = new okhttp3.OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0])
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .protocols(Arrays.asList(okhttp3.Protocol.HTTP_2, okhttp3.Protocol.HTTP_1_1))
                        .cache(new okhttp3.Cache(mediaCacheDir(context), 50 * 1024 * 1024))
                        .build();
            }
            catch(Exception e)
            {
                // If any TLS setup step throws, the error is reported and the client is built with
                // OkHttp's own default TLS, keeping the same timeout, protocols and cache.
                AppUtils.reportPostError(context, e, "OKHTTP", 0);
                e.printStackTrace();
                app.okHttpClient = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .protocols(Arrays.asList(okhttp3.Protocol.HTTP_2,
                                            okhttp3.Protocol.HTTP_1_1))
                        .cache(new okhttp3.Cache(mediaCacheDir(context), 50 * 1024 * 1024))
                        .build();
            }
        }
        return app.okHttpClient;
    }


    public static SimpleCache getMediaCache(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.mediaCache == null)
        {
            // 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int. Once the cache
            // passes this size, the least recently used spans are evicted.
            androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor evictor = new androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor(500 * 1024 * 1024); //500 MB
            // Media3 allows only one SimpleCache per directory at a time, so the instance is kept
            // here and reused instead of being created per call.
            app.mediaCache = new SimpleCache(mediaCacheDir(context), evictor, new StandaloneDatabaseProvider(context));
        }
        return app.mediaCache;
    }


    public static void refreshFirebaseToken(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app != null)
        {
            // If no timestamp has been stored, the default 0 makes tm equal to the current epoch
            // time, so the token is deleted on the first call.
            long token_time = app.prefs.getLong("KEY_FIREBASE_TOKEN_TIME", 0);
            long tm = System.currentTimeMillis() - token_time;
            if (AppUtils.debug) Log.i("***FIREBASE TOKEN", "TM:" + tm);

            // 10 days is 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, which stays below the int
            // limit before it is widened to long for the comparison.
            if (tm > 10 * 24 * 60 * 60 * 1000)
            {
                FirebaseMessaging.getInstance().deleteToken();
                SharedPreferences.Editor editor = app.prefs.edit();
                // Stores the time of the deletion, so the next deletion can come only after
                // another 10 days.
                editor.putLong("KEY_FIREBASE_TOKEN_TIME", System.currentTimeMillis());
                editor.commit();
            }
        }
    }

    public static boolean isAutoPlay(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        return app.autoPlay;
    }

    public static void setAutoPlay(Context context, boolean flag)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        app.autoPlay = flag;
    }

    public static boolean isWifiOnly(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        return app.wifiOnly;
    }

    public static void setWifiOnly(Context context, boolean flag)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        app.wifiOnly = flag;
    }


    public static void setCacheEnabled(Context context, boolean flag)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        app.cacheEnabled =flag;
    }

    public static void setRequestId(Context context, int id, boolean flag)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        // With flag true, an id that is already set is kept. For example, if requestId is 5, then
        // setRequestId(ctx, 7, true) leaves 5, while setRequestId(ctx, 7, false) sets 7. If
        // requestId is 0, either call sets 7.
        if (app.requestId != 0 && flag) return;
        app.requestId = id;
    }

    /**
     * Cancels the Future through cancelTask but leaves preloadTasks unchanged.
     */
    public static void cancelPreloadTask(MyApplication app, String url, Future f)
    {
        cancelTask(app, url, f);
    }

    public static void preloadUrl(Context context, String url, int id)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        // No task is scheduled and nothing is registered when the URL is null or caching is off.
        if (url == null || app.cacheEnabled == false) return;

        Future f = app.executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SimpleCache cache = getMediaCache(context);
                    // No custom cache key is given, so spans are looked up by the URL string,
                    // which is the key CacheDataSource uses by default for this DataSpec.
                    NavigableSet<CacheSpan> cacheKeys  = cache.getCachedSpans(url);
                    if (!cacheKeys.isEmpty())
                    {
                        CacheSpan firstKey = cacheKeys.first();
                        // Only the first span is checked. If it is complete and its file is still
                        // on disk, the URL counts as already cached and nothing is downloaded.
                        if ( firstKey != null && firstKey.isCached && firstKey.file != null && firstKey.file.exists())
                        {
                            if (AppUtils.debug) Log.i("*****CACHE", "HAS:"+id+" URL:"+url);
                            return;
                        }
                    }
                    if (AppUtils.debug) Log.i("*****CACHE", "NEED PREEE:"+id+" URL:"+url);
                    Uri uri = Uri.parse(url);

                    DataSpec ds = new DataSpec.Builder()
                            .setFlags(12)
                            .setUri(uri).build();
                    androidx.media3.datasource.okhttp.OkHttpDataSource hc = new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(MyApplication.getHttpClient(context)).setUserAgent(AppUtils.cacheTag).createDataSource();
                    androidx.media3.datasource.cache.CacheDataSource dsF = new androidx.media3.datasource.cache.CacheDataSource(cache,hc);

                    // cache() blocks on the executor thread, reading through OkHttp and writing
                    // the data into the SimpleCache. Cancelling the Future with interruption is
                    // how cancelPreload and clearPreloads stop it early.
                    new androidx.media3.datasource.cache.CacheWriter(dsF, ds, null,null).cache();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Registered right after submission, so the Future can be cancelled by URL even before the
        // task starts running.
        registerPreload(context,url,f);
    }

    public static void clearMediaCache(Context context)
    {
        final MyApplication app = (MyApplication) context.getApplicationContext();
        app.executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The cache must be released before SimpleCache.delete can remove its files
                    // and index. Setting the field to null makes getMediaCache rebuild it later.
                    app.mediaCache.release();
                    app.mediaCache = null;
                    SimpleCache.delete(mediaCacheDir(context),new StandaloneDatabaseProvider(context));
                    // After clearing, MainActivity is brought to the front and the pending flag
                    // lets recreateIfRestartPending rebuild it without stale cache state.
                    app.restartPending = true;
                    app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    public static boolean isPreloading(Context context)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        return app.preloading;
    }

    public static void setPreloading(Context context, boolean flag)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        app.preloading = flag;
    }

    public static void clearPreloads(Context context)
    {
        try
        {
            MyApplication app = (MyApplication) context.getApplicationContext();
            // Each (url, Future) entry is passed to PreloadCanceller, then the whole map is
            // emptied. Any exception is printed and the rest of the clearing is skipped.
            app.preloadTasks.forEach(new PreloadCanceller(app));
            app.preloadTasks.clear();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    public static void registerPreload(Context context, String url, Future f)
    {
        MyApplication app = (MyApplication) context.getApplicationContext();
        app.preloadTasks.put(url, f);
    }

    public static void cancelPreload(Context context, String url, int id)
    {
        try
        {
            MyApplication app = (MyApplication) context.getApplicationContext();
            Future f = (Future) app.preloadTasks.get(url);
            if (f != null)
            {
                // Only a task that is still queued or running is cancelled, with interruption.
                // Finished or cancelled entries are simply removed.
                if (f.isDone() == false && f.isCancelled() == false)
                {
                    if (AppUtils.debug) Log.i("***CACHE", "T:" + id + "CANCEL:" + url + " CNT:" + app.preloadTasks.size());
                    f.cancel(true);
                }


                // The entry is removed even when the task had already finished, so a later
                // preloadUrl for this URL starts fresh. The id argument is used only in the log.
                app.preloadTasks.remove(url);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    private static void cancelTask(MyApplication app, String url, Future f)
    {
        if (f != null)
        {
            if (f.isDone() == false && f.isCancelled() == false)
            {
                if (AppUtils.debug) Log.i("***CACHE", "T:CLEAR ALL" + "CANCEL:" + url + " CNT:" + app.preloadTasks.size());
                f.cancel(true);
            }


        }
    }


    public static void deleteFileLater(Context context,File f)
    {
        final String p = f.getPath();
        if (AppUtils.debug) Log.i("***DELETE FILE","NAME:"+p);

        // Paths containing /cache/media/ lie inside the directory used by SimpleCache and the
        // OkHttp cache, so those files are left to those caches.
        if (p.contains("/cache/media/") == true) return;

        final File file = f;

        MyApplication app = (MyApplication) context.getApplicationContext();
        ScheduledExecutorService executor = app.executor;
        if (executor != null)
        {
            // Deletion waits 60 seconds on the shared executor. The result of delete() is only
            // logged.
            executor.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        boolean kill = file.delete();
                        if (AppUtils.debug) if (kill)
                            Log.i("***DELETE FILE DONE", "NAME:" + p);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 60, TimeUnit.SECONDS);


        }
    }

    public static void restartApp(Activity activity)
    {
        MyApplication app = (MyApplication) activity.getApplicationContext();
        // Nothing happens until onCreate has loaded prefs.
        if (app.prefs != null)
        {
            app.restartPending = true;
            activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
    public static void recreateIfRestartPending(Activity activity)
    {
        MyApplication app = (MyApplication) activity.getApplicationContext();
        if (app != null)
        {
            if (app.restartPending)
            {
                app.restartPending = false;
                // The flag is cleared before recreate(), so the recreated activity does not
                // trigger a second recreate.
                activity.recreate();
            }
        }
    }
    public static void setLocale(Activity activity, String lang)
    {
        MyApplication app = (MyApplication) activity.getApplicationContext();
        if (app.prefs != null)
        {
            if (AppUtils.debug) Log.i("***SET LOCALE", "LOCALE:"+lang);

            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putString(AppUtils.keySetLanguage, lang);
            // commit() writes synchronously, so the new language is stored before MainActivity
            // starts and reads it.
            editor.commit();

            app.restartPending = true;
            activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

        }
    }
    public static String getLocale(Context context)
    {
        // The device language is the fallback when prefs are not loaded yet or hold no saved
        // language. getLanguage2 instead falls back to AppUtils.defaultLanguage.
        String lang = Locale.getDefault().getLanguage();
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.prefs != null)
        {
            lang = app.prefs.getString(AppUtils.keySetLanguage, lang);
        }
        return lang;
    }

    public static Configuration createLocaleConfig(Context context)
    {
        String lang = getLocale(context);
        final Locale locale = new Locale(lang);

        MyApplication app = (MyApplication) context.getApplicationContext();

        //нужно для масштаба текста
        int fsl = 1;
        if (app.prefs != null)
        {
            fsl = app.prefs.getInt(AppUtils.keySetFontScaleLimit, 1);
        }

        //фиск. размер шрифта +/- из параметров системы
        float fs = context.getResources().getConfiguration().fontScale;
        Log.i("***BASE ACTIVITY", "LOCALE:" + lang + "ACT:" + context + " FontScale:" + fs);
        //при слишком крупном масштабе подгоняем до макисмального размера
        float fMax = 1.25f;
        // The system scale is capped only when the stored limit setting is 1, which is also the
        // default. For example, a system scale of 1.5 with fsl 1 becomes 1.25, with fsl 0 it stays
        // 1.5, and 1.15 is always kept.
        if (fs > 1.25f && fsl == 1)
        {
            Log.i("***BASE ACTIVITY", "SET FONT SCALE LIMIT:" + fMax);
            fs = fMax;
        }

        Configuration config = new Configuration();
        // On API levels below 26 only the locale is set, and the font scale computed above is not
        // applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            config.setLocale(locale);
            config.fontScale = fs;
        }
        else
            config.setLocale(locale);

        return config;
    }

    public String getLanguage2()
    {
        if (prefs != null)
        {
            return prefs.getString(AppUtils.keySetLanguage, AppUtils.defaultLanguage);
        }
        return  AppUtils.defaultLanguage;
    }

    void initNetwork()
    {
        Ion c = Ion.getDefault(this);
        c.getCache().setMaxSize(50 * 1024 * 1024);
        c.configure().userAgent(AppUtils.appTag);
        // The middleware runs for every request sent through Ion's default instance, so the
        // headers below are added to each call.
        c.getHttpClient().insertMiddleware(new SimpleMiddleware()
        {
            @Override
            public void onRequest(AsyncHttpClientMiddleware.OnRequestData builder)
            {

                builder.request.setTimeout(10 * 1000); //10 секунды на ожидание
                builder.request.setHeader("signature", AppUtils.getUniqueSignature(MyApplication.this));
                builder.request.setHeader("device-id", AppUtils.getUniqueId(MyApplication.this));
                builder.request.setHeader("token", AppUtils.getToken(MyApplication.this));
                builder.request.setHeader("ver","5039");
                builder.request.setHeader("os",""+Build.VERSION.SDK_INT);
                // The language is read from prefs on each request, so a change made by setLocale
                // applies to the next request without reconfiguring Ion.
                String lang = getLanguage2();
                builder.request.setHeader("lang", lang);
                builder.request.setHeader("api","2");

                super.onRequest(builder);
            }
        });
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // From API 28, WebView needs a separate data directory in each process. Processes
            // other than the main one get a suffix named after the process.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                String processName = Application.getProcessName();
                if (Objects.equals(getPackageName(), processName) == false)
                {
                    // data dir patch
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Must run before any helper reads app.prefs. refreshFirebaseToken uses prefs without a
        // null check, and several other helpers only skip their work while it is null.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        HiAnalyticsTools.enableLog();

        com.google.firebase.FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        FirebaseCrashlytics.getInstance().setUserId(AppUtils.getUniqueId(this));
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // AppUtils.useAltMetricaKey selects which of the two configurations AppMetrica is
        // activated with.
        AppMetricaConfig config = AppUtils.useAltMetricaKey ? AppMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000001").build() :
                                                   AppMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000002").build();
        AppMetrica.activate(this, config);
        AppMetrica.enableActivityAutoTracking(this);

        MobileAds.initialize(this, new InitializationListener()
        {
            @Override
            public void onInitializationCompleted()
            {
                if (AppUtils.debug)
                    Log.d("***MY APP","SDK initialized");
            }
        });

        if (AppUtils.debug)
        {
            MobileAds.enableDebugErrorIndicator(true);
            MobileAds.enableLogging(true);
        }

        // Runs last, after the SDKs are initialised, so the Ion headers can read the ids and token
        // from AppUtils.
        initNetwork();
    }
    @Override
    public void onTerminate()
    {
        // Pending preloads, cache clearing and scheduled deletes that are already queued still
        // run, but no new tasks are accepted after this.
        executor.shutdown();
        super.onTerminate();
    }
}
