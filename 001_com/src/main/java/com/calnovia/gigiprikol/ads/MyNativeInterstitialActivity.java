/*
 * Shows a native ad full screen after another component hands it over through the static fields of
 * PendingAd, and closes it on back or on the close button. onCreate takes the ad and the close
 * callback and clears those fields, so each handoff is used once. If no ad was left there, the
 * activity finishes at once with no animation. Otherwise it routes back gestures to onBackPressed,
 * binds the ad's assets into the layout and reveals the close button. Every close path ends in
 * onBackPressed, which runs the callback and then finishes.
 */
package com.calnovia.gigiprikol.ads;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import adcache.PendingAd;

import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.BaseActivity;
import com.calnovia.gigiprikol.R;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

public class MyNativeInterstitialActivity extends BaseActivity
{
    /**
     * Both are taken from PendingAd in onCreate; the callback may be null, which onBackPressed
     * checks.
     */
    private NativeAd nativeAd;
    private AppUtils.ConfirmCallback closeListener;

    /**
     * Target of the back callback on API 33 and later, so that path shares the callback-and-finish
     * steps in onBackPressed.
     */
    private void closeAd()
    {
        onBackPressed();
    }

    private void onCloseClick(View v)
    {
        onBackPressed();
    }

    /**
     * Adds 10 dp side margins, converted with dpToPx, to the ad container, then ties each view id
     * in ads_native_interstitial to its asset role. The event listener methods are empty, so
     * clicks and impressions cause no app-side action.
     */
    private void bindAd(@NonNull NativeAd nativeAd)
    {
        final NativeAdView nativeAdView = (NativeAdView) findViewById(R.id.adView);
        int mgn=(int)AppUtils.dpToPx(this,10);
        AppUtils.setMargins2(nativeAdView,mgn,0,mgn,0);

        try
        {
            nativeAd.bindNativeAd(new NativeAdViewBinder.Builder(nativeAdView)
                .setMediaView((MediaView) findViewById(R.id.mediaImageView))
                .setTitleView((TextView) findViewById(R.id.titleTextView))
                .setBodyView((TextView) findViewById(R.id.bodyTextView))
                .setCallToActionView((TextView) findViewById(R.id.callToActionButton))
                .setIconView((ImageView) findViewById(R.id.iconImageView))
                .setPriceView((TextView) findViewById(R.id.priceTextView))
                .setRatingView(findViewById(R.id.ratingTextView))
                .setSponsoredView((TextView) findViewById(R.id.sponsoredTextView))
                .setAgeView((TextView) findViewById(R.id.ageTextView))
                .setWarningView((TextView) findViewById(R.id.warningTextView))
                .setFeedbackView((ImageView) findViewById(R.id.feedbackImageView))
                .setDomainView((TextView) findViewById(R.id.domainTextView))
                .build());

            nativeAd.setNativeAdEventListener(new NativeAdEventListener() {
                @Override
                public void onAdClicked() {

                }

                @Override
                public void onLeftApplication() {

                }

                @Override
                public void onReturnedToApplication() {

                }

                @Override
                public void onImpression(@Nullable ImpressionData impressionData) {

                }

            });

        } catch (Exception ex)
        {
            // If binding throws, the error goes to Crashlytics and to reportPostError. onCreate
            // still goes on to show the close button, so the user can leave.
            int size = (int)getResources().getDimension(R.dimen.mini_avatar_size);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            AppUtils.reportPostError(this, ex, "MY_ADS", size);
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // An exception from the callback is caught and printed, so the activity still finishes
            // below.
            if(closeListener!=null) closeListener.onConfirm();;
        }
        catch (Exception ex) {ex.printStackTrace();}


        // Zero resource ids turn off the close transition.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_native_interstitial);

        // The ad and callback are read and then the shared fields are set to null. A recreated or
        // second instance therefore finds no ad and closes itself.
        nativeAd = PendingAd.nativeAd;
        closeListener = PendingAd.closeCallback;
        PendingAd.nativeAd = null;
        PendingAd.closeCallback = null;

        if (nativeAd == null)
        {
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        // On API 33 and later the platform back dispatcher is used with priority 0. Older versions
        // use the AndroidX dispatcher, whose enabled callback takes back presses in place of the
        // default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> closeAd());
        else
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
            {
                @Override
                public void handleOnBackPressed()
                {
                    onBackPressed();
                }
            });

        bindAd(nativeAd);

        View btnClose=findViewById(R.id.button_close_interstitial);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(v -> onCloseClick(v));
    }
}
