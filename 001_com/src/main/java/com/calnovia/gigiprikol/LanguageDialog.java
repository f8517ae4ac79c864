/*
 * Shows a language picker dialog as soon as it is constructed, with buttons for Russian, English
 * and cancel from the inflated layout. Each language button passes its code and the activity to
 * MyApplication.setLocale and then dismisses the dialog, while cancel only dismisses. create is a
 * plain factory around the constructor.
 */
package com.calnovia.gigiprikol;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class LanguageDialog {
    Activity activity;

    /**
     * Builds, wires and shows the dialog in one step, so callers make no further call. The dialog
     * is created before the listeners so that each closure can dismiss it.
     */
    LanguageDialog(final Activity activity){
        this.activity = activity;
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.language_dlg, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(dialogView);

        final AlertDialog dialog  = builder.create();

        AppCompatButton ruButton = (AppCompatButton)dialogView.findViewById(R.id.ru_button);
        ruButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locale is applied before dismissal, using the activity captured at
                // construction.
                MyApplication.setLocale(activity, "ru");
                dialog.dismiss();
            }
        });

        AppCompatButton enButton = (AppCompatButton)dialogView.findViewById(R.id.en_button);
        enButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.setLocale(activity, "en");
                dialog.dismiss();
            }
        });



        AppCompatButton cancelButton = (AppCompatButton)dialogView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    static public LanguageDialog create(Activity activity){
        return new LanguageDialog( activity);
    }
}
