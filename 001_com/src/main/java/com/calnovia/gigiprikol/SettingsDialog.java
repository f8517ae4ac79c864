/*
 * Shows an account settings dialog for editing the display name and email, backed by four user
 * values in the default SharedPreferences. The constructor calls loadPrefs to fill the fields and
 * views, then wires the save, cancel and delete buttons and shows the dialog. Save copies the
 * edited text into the fields and posts it to settings.php. Only a response with status OK and
 * state 1 calls persistPrefs and closes the dialog, so stored values change only after the server
 * accepts them. Delete opens an external page in the browser and closes the dialog.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsDialog
{
    Context context;
    SharedPreferences prefs;

    /**
     * In-memory copies of the stored values. The save button overwrites name and email before the
     * request is sent, while token and defaultName only pass back through persistPrefs unchanged.
     */
    String email;
    String defaultName;
    String name;
    String token;

    SettingsDialog(final Context ctx)
    {
        this.context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // loadPrefs must run before the views are filled, because it supplies name and email.
        loadPrefs();
        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.settings_dlg, null);
        TextView nameText = (TextView) dialogView.findViewById(R.id.name_edit);
        nameText.setText(name);

        TextView emailText = (TextView) dialogView.findViewById(R.id.email_txt);
        emailText.setText(email);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);

        builder.setView(dialogView);

        final AlertDialog dialog  = builder.create();

        View saveButton = dialogView.findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at click time, so any edits made since the dialog opened are
                // sent.
                TextView nameText = (TextView) dialogView.findViewById(R.id.name_edit);
                name = nameText.getText().toString();

                TextView email_txt = (TextView) dialogView.findViewById(R.id.email_txt);
                email = email_txt.getText().toString();

                // The dialog is passed along so the callback can close it, which it does only on
                // success.
                saveSettings(dialog);
            }
        });


        View cancelButton = dialogView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        View deleteButton = dialogView.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The dialog closes even if opening the browser failed, because deleteAccount
               // catches and prints any exception.
               deleteAccount();
               dialog.dismiss();
            }
        });


        dialog.show();
    }

    public static SettingsDialog create(final Context ctx)
    {
        SettingsDialog dlg  = new SettingsDialog( ctx);
        return dlg;
    }



    void saveSettings(final AlertDialog dialog)
    {

        // A transport error shows the network error and keeps the dialog open. Status OK with
        // state 1 saves and closes, and status OK with any other state shows the first entry of
        // the error array. Anything else, including unparsable JSON or a missing key, falls
        // through to the unknown error.
        FutureCallback<String> fb = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if(e != null)
                {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                    return;
                }
                Log.i("***doSettings", "RESULT:" + result);
                try{
                    JSONObject status = new JSONObject(result);
                    String stat = status.getString("status");
                    if(stat.compareToIgnoreCase("OK") == 0)
                    {
                        int res = status.getInt("state");
                        if(res == 1)
                        {
                            SettingsDialog.this.persistPrefs();
                            if(dialog!=null)dialog.dismiss();
                            return;
                        }
                        else
                        {
                            JSONArray errors = status.getJSONArray("error");
                            // An empty error array or a non-string first entry throws, which lands
                            // in the catch and shows the unknown error instead.
                            String error1 = (String)errors.get(0);
                            AppUtils.showErrorToast(context, error1);
                            return;
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                AppUtils.showUnknownError(context);
            }
        };

        Ion.with(context)
                .load(AppUtils.baseUrl + "/settings.php")
                .setBodyParameter("name", this.name)
                .setBodyParameter("email", this.email)
                .setBodyParameter("full", "1")
                .asString()
                .setCallback(fb);
    }

    void deleteAccount()
    {
        try{
            AppUtils.openBrowser(context, "https://service.example/admin/delete.php");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * Missing keys read as empty strings, and an empty name falls back to the login. For example,
     * a name of "" with a login of "user1" gives "user1".
     */
    void loadPrefs()
    {
        email = prefs.getString(AppUtils.keyUserMail, "");
        defaultName = prefs.getString(AppUtils.keyUserLogin, "");
        name = prefs.getString(AppUtils.keyUserName, "");
        token = prefs.getString(AppUtils.keyUserPass, "");

        if(name == null) name = defaultName;
        if(name.length() == 0) name = defaultName;
    }

    /**
     * Applies the same login fallback before writing, then commits all four values together, so
     * the login and token are rewritten unchanged.
     */
    void persistPrefs()
    {
        if(name == null) name = defaultName;
        if(name.length() == 0) name = defaultName;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppUtils.keyUserMail,  email);
        editor.putString(AppUtils.keyUserLogin,  defaultName);
        editor.putString(AppUtils.keyUserName,   name);
        editor.putString(AppUtils.keyUserPass,  token);
        editor.commit();
    }


}
