package com.calnovia.gigiprikol;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;

/**
 * Sign-in screen: one Google sign-in button (the same options signOutGoogle signs out of).
 * No request is made here: the app's token comes from the own profile (profile.php with me == 1
 * stores it with setToken).
 * Extra FG: true when the caller closed itself to open this screen (AppUtils.openLogin), so the
 * own profile is opened after signing in; false when the caller stays open below (comments,
 * feedback), so this screen only closes and the caller goes on.
 * A failed or cancelled sign-in leaves the screen open with the error toast.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Lets onActivityResult tell this sign-in result from any other.
     */
    static final int RC_SIGN_IN = 9001;

    GoogleSignInClient signInClient;
    SignInButton signInButton;
    boolean openProfile = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A missing extra counts as true, so the own profile is opened after sign-in.
        openProfile = getIntent().getBooleanExtra("FG", true);

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestProfile()
                .requestEmail().build();
        signInClient = GoogleSignIn.getClient(this, signInOptions);

        signInButton = findViewById(R.id.login_google_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests are ignored here.
        if (requestCode != RC_SIGN_IN) return;
        try {
            // getResult throws ApiException on a cancelled or failed sign-in, so only a success
            // reaches the lines below. The account itself is not kept here.
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            if (openProfile)
                AppUtils.openProfile(this, 0);
            // The screen closes after success whether or not the profile was opened.
            finish();
        } catch (ApiException e) {
            // Cancelled or failed sign-in leaves the screen open for another try.
            if (AppUtils.debug) Log.i("***LOGIN", "SIGN IN FAILED:" + e.getStatusCode());
            AppUtils.showNetworkError(this);
        }
    }
}
