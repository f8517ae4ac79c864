/*
 * Builds and immediately shows a language picker dialog. Its Russian and English buttons pass the
 * code "ru" or "en" to MyApplication.setLocale with the caller's activity. Every button, including
 * cancel, then dismisses the dialog. Callers need no reference to the result, since all work
 * happens in the constructor.
 */
package com.calnovia.gigiprikol;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SettingsLanguageDialog {
    Activity context;

    SettingsLanguageDialog(Activity ctx){
        context = ctx;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; setView on the builder attaches it to the dialog.
        final View v = inflater.inflate(R.layout.settings_language_dialog, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(v);

        // The listeners below close over this final dialog so each button can dismiss it.
        final AlertDialog dlg = builder.create();

        //Кнопка РУССКИЙ
        ((AppCompatButton) v.findViewById(R.id.btnRus)).setOnClickListener(new View.OnClickListener() {
            //обработчик нажатия
            public void onClick(View v) {
                MyApplication.setLocale(context,"ru");
                dlg.dismiss();
            }
        });

        //Кнопка АНГЛИЙСКИЙ
        ((AppCompatButton) v.findViewById(R.id.btnEng)).setOnClickListener(new View.OnClickListener() {
            //обработчик нажатия
            public void onClick(View v) {
                MyApplication.setLocale(context,"en");
                dlg.dismiss();
            }
        });

        //Выход
        ((AppCompatButton) v.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            //обработчик нажатия
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();

    }

    /**
     * Creating the object is what shows the dialog, so calling this is enough to open it.
     */
    public static SettingsLanguageDialog build(Activity ctx){
        return new SettingsLanguageDialog(ctx);
    }
}
