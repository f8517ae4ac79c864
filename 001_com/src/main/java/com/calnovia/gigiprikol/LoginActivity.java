package com.calnovia.gigiprikol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in screen. The user signs in with Google (the same options signOutGoogle signs out of);
 * the account's id token goes to login.php, and only the server's answer gives the app its token,
 * which is stored with setToken together with the account's mail, login and name.
 * Extra FG: true when the caller closed itself to open this screen (AppUtils.openLogin), so the
 * own profile is opened after signing in; false when the caller stays open below (comments,
 * feedback), so this screen only closes.
 */
public class LoginActivity extends BaseActivity {

    static final int RC_SIGN_IN = 9001;

    GoogleSignInClient signInClient;
    ProgressBar progressBar;
    SignInButton signInButton;
    boolean openProfile = true;
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        openProfile = getIntent().getBooleanExtra("FG", true);

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestProfile()
                .requestEmail().build();
        signInClient = GoogleSignIn.getClient(this, signInOptions);

        progressBar = findViewById(R.id.login_progress);
        progressBar.setVisibility(View.GONE);

        signInButton = findViewById(R.id.login_google_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading)
                    startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) return;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            sendLogin(account);
        } catch (ApiException e) {
            // Cancelled or failed sign-in leaves the screen open for another try.
            if (AppUtils.debug) Log.i("***LOGIN", "SIGN IN FAILED:" + e.getStatusCode());
            AppUtils.showNetworkError(this);
        }
    }

    void setLoading(boolean flag) {
        loading = flag;
        progressBar.setVisibility(flag ? View.VISIBLE : View.GONE);
        signInButton.setEnabled(!flag);
    }

    /**
     * Answer: {"status":"OK","state":1,"token":"..","user":{"user_login","user_mail","name"}}, or
     * state 0 with an error array whose first code is shown.
     */
    void sendLogin(GoogleSignInAccount account) {
        setLoading(true);
        Ion.with(this).load(AppUtils.baseUrl + "/login.php")
                .setBodyParameter("id_token", "" + account.getIdToken())
                .setBodyParameter("email", "" + account.getEmail())
                .setBodyParameter("name", "" + account.getDisplayName())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        setLoading(false);
                        if (e != null) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(LoginActivity.this);
                            return;
                        }
                        if (AppUtils.debug) Log.i("***LOGIN", "RESULT:" + result);
                        try {
                            JSONObject obj = new JSONObject(result);
                            if (obj.getString("status").equalsIgnoreCase("OK")) {
                                if (obj.getInt("state") == 1) {
                                    onLoggedIn(obj);
                                } else {
                                    JSONArray errors = obj.getJSONArray("error");
                                    AppUtils.showErrorToast(LoginActivity.this, (String) errors.get(0));
                                }
                                return;
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        AppUtils.showMessageToast(LoginActivity.this);
                    }
                });
    }

    void onLoggedIn(JSONObject obj) throws Exception {
        AppUtils.setToken(this, obj.getString("token"));

        if (obj.has("user")) {
            JSONObject user = obj.getJSONObject("user");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            if (user.has("user_mail")) editor.putString(AppUtils.keyUserMail, user.getString("user_mail"));
            if (user.has("user_login")) editor.putString(AppUtils.keyUserLogin, user.getString("user_login"));
            if (user.has("name")) editor.putString(AppUtils.keyUserName, user.getString("name"));
            editor.commit();
        }

        if (openProfile)
            AppUtils.openProfile(this, 0);
        finish();
    }
}
