/*
 * Wraps the User Messaging Platform consent state in one shared instance. requestConsentInfo asks
 * for a consent info update. When the update succeeds, it loads and shows the consent form if one
 * is required. Errors from both the request and the form are sent to the single onConsentError
 * method. The form listener also fires after a successful dismissal with a null error, so the
 * callback must accept null. canRequestAds and isPrivacyOptionsRequired read the stored status, so
 * they reflect the last completed update.
 */
package com.calnovia.gigiprikol;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {

    public interface ConsentCallback {
        void onConsentError(FormError error);
    }

    private final ConsentInformation consentInfo;
    private static ConsentManager instance;

    private ConsentManager(Context context) {
        consentInfo = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * The instance is created lazily on the first call, and that call's context is the one used;
     * the context passed on later calls is ignored.
     */
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    private static void loadConsentForm(Activity activity, ConsentCallback callback) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError ->
            notifyFormError(callback, formError)
        );
    }

    private static void notifyFormError(ConsentCallback callback, FormError formError) {
        callback.onConsentError(formError);
    }

    private static void notifyRequestError(ConsentCallback callback, FormError error) {
        callback.onConsentError(error);
    }

    public void requestConsentInfo(Activity activity, ConsentCallback callback){
        // The debug settings are built with no test device or geography, so they carry only the
        // defaults.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .build();


        consentInfo.requestConsentInfoUpdate(
            activity,
            params,
            () -> loadConsentForm(activity,callback),
            error -> notifyRequestError(callback, error)
        );

    }

    /**
     * Only OBTAINED or NOT_REQUIRED return true; REQUIRED and UNKNOWN (e.g. before any update has
     * finished) return false.
     */
    public boolean canRequestAds() {
        int consentStatus = consentInfo.getConsentStatus();
        if(AppUtils.debug) Log.i("***ADS","CONSENT STATUS:"+consentStatus);
        return (
                consentStatus == ConsentInformation.ConsentStatus.OBTAINED || //Already gave consent
                consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED //Doesn't need consent
        );
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInfo.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Opens the privacy options form; the listener is called when the form is dismissed, with any
     * error.
     */
    public void showPrivacyOptions(
            Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }
}
