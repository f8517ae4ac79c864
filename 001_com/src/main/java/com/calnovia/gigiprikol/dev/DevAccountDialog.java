/*
 * Dev dialog for one user account that builds and shows an alert dialog from a layout, then at
 * once fetches the account's login, name and mail with action 0. Each button sends the same
 * request with its own action code, 1 to 5, to one endpoint. Every request carries the current
 * name, mail and pass texts as body parameters whatever the action, and only the action 0 response
 * is used to fill the fields.
 */
package com.calnovia.gigiprikol.dev;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.AppUtils;

import org.json.JSONObject;

public class DevAccountDialog {

    Context context;
    int UID;

    TextView txtLogin;
    EditText txtName;
    EditText txtMail;
    EditText txtPass;

    View btnName;
    View btnMail;
    View btnPass;
    View btnAva;
    View btnBG;


    /**
     * Building the object also shows the dialog and starts the first load; there is no separate
     * show call.
     */
    DevAccountDialog(Context ctx,int id)
    {

        context=ctx;
        UID=id;

        LayoutInflater inflater = LayoutInflater.from(context);
        View _dialogView = inflater.inflate(R.layout.dev_account_dialog,null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(_dialogView);
        // Kept final so the cancel listener can dismiss this dialog.
        final AlertDialog b=builder.create();

        txtLogin=(TextView)_dialogView.findViewById(R.id.txtLogin);

        txtName=(EditText)_dialogView.findViewById(R.id.txtName);
        txtMail=(EditText)_dialogView.findViewById(R.id.txtEmail);
        txtPass=(EditText)_dialogView.findViewById(R.id.txtPass);

        btnName=_dialogView.findViewById(R.id.devSetName);
        btnMail=_dialogView.findViewById(R.id.devSetMail);
        btnPass=_dialogView.findViewById(R.id.devSetPass);
        btnAva=_dialogView.findViewById(R.id.devRemoveAva);
        btnBG=_dialogView.findViewById(R.id.devRemoveBG);

        _dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b.dismiss();
            }
        });


        b.show();

        // Action 0 fills the fields; its body parameters are whatever the layout's fields hold at
        // that moment.
        doAction(0);

        btnName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction(1);
            }
        });

        btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction(2);
            }
        });

        btnPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction(3);
            }
        });


        btnAva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction(4);
            }
        });


        btnBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction(5);
            }
        });

    }

    /**
     * Creating through this method shows the dialog at once, as the constructor does.
     */
    public static DevAccountDialog build(Context context,int uID)
    {
        return new DevAccountDialog(context,uID);
    }

    void doAction(int act)
    {
        // Both the user id and the action code go in the query string, so UID 42 with action 3
        // yields "/dev/dev_settings.php?uid=42&act=3" after the base URL.
        String URL=AppUtils.baseUrl+"/dev/dev_settings.php?uid="+UID+"&act="+act;
        if(AppUtils.debug)Log.i("***DEV SETTINGS","URL:"+URL);

        Ion.with(context)
                .load(URL)
                .setBodyParameter("name",txtName.getText().toString())
                .setBodyParameter("mail",txtMail.getText().toString())
                .setBodyParameter("pass",txtPass.getText().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        // On a request error a network error is shown and the result is not
                        // parsed.
                        if(e!=null)
                        {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                            return;
                        }

                        Log.i("***DEV Settings","RESULT:"+result);
                        try
                        {
                            // The response must be a JSON object for every action, not only 0;
                            // anything else, or a missing key for action 0, shows the
                            // unknown-error message.
                            JSONObject J=new JSONObject(result);
                            if(act==0)
                            {
                                // The login goes into a plain TextView, while name and mail go
                                // into editable fields that later actions send back.
                                txtLogin.setText(J.getString("login"));
                                txtName.setText(J.getString("name"));
                                txtMail.setText(J.getString("mail"));
                            }
                        }
                        catch(Exception ex){ex.printStackTrace();AppUtils.showUnknownError(context);}
                    }
                });
    }

}
