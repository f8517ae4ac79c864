package com.calnovia.gigiprikol;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleMobileAdsConsentManager {

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    /**
     * Single shared instance created on first call; the context passed later is ignored. Not
     * synchronized, so first use belongs on the main thread.
     */
    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    private GoogleMobileAdsConsentManager(Context context) {
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }

        return instance;
    }

    /** Check if a privacy options entry point is required. */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /** Check if ads can be requested. */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** Check if ads can be personalized. */
    public boolean isPersonalized() {
        // Only OBTAINED counts as personalized; statuses such as NOT_REQUIRED or UNKNOWN return
        // false.
        return consentInformation.getConsentStatus()
                == ConsentInformation.ConsentStatus.OBTAINED;
    }

    /**
     * Helper method to call the Google Mobile Ads gatherConsent method, and load and present a
     * consent form if necessary. Once finished, the {@code onConsentGatheringCompleteListener} will
     * be invoked and will be passed an optional {@link FormError}.
     *
     * @param activity the activity that will present a consent form if necessary
     * @param onConsentGatheringCompleteListener the listener for when the gatherConsent method is finished
     */
    public void gatherConsent(
            Activity activity, OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {

        // Default debug settings with no test devices or geography, so the real consent flow is
        // used.
        ConsentDebugSettings debugSettings =
                new ConsentDebugSettings.Builder(activity).build();

        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder()
                        .setConsentDebugSettings(debugSettings)
                        .build();


        // The listener is called exactly once: with the form's error (or null) on success, or with
        // the update error on failure.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity,
                            loadAndShowError -> {
                                // Consent has been gathered.
                                onConsentGatheringCompleteListener.consentGatheringComplete(loadAndShowError);
                            });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError);
                });
    }

    /**
     * Helper method to call the Google Mobile Ads showPrivacyOptionsForm method. A button to present
     * the privacy options form should be visible if {@link #isPrivacyOptionsRequired()} is true.
     *
     * @param activity the activity that will present a consent form if necessary
     * @param onConsentFormDismissedListener the listener for when the privacy options form is dismissed
     */
    public void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
    }

    /** Helper method to call the Google Mobile Ads reset method. */
    public void reset() {
        consentInformation.reset();
    }
}
