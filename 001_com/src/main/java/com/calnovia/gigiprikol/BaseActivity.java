/*
 * Makes activities draw edge to edge and pads their content view to clear the system bars and the
 * on-screen keyboard. attachBaseContext applies the locale configuration before the context is
 * attached, and onCreate turns off system window fitting. onPostCreate runs after a subclass's
 * onCreate has set its layout, and it attaches the insets listener to the first child of the
 * content frame.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class BaseActivity extends AppCompatActivity {

    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {

        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // The larger of the two wins. With an 800 px keyboard over a 48 px navigation bar the
        // bottom padding is 800, and with the keyboard hidden it falls back to 48.
        int bottom = Math.max(imeInsets.bottom, systemBarInsets.bottom);

        // CreateActivity shifts its content above the keyboard on its own
        if( this instanceof CreateActivity)
            v.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
        else
            v.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, bottom);

        return insets;
    }
    @Override
    protected void attachBaseContext(Context base) {
        applyOverrideConfiguration(MyApplication.createLocaleConfig(base));
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ViewGroup content = (ViewGroup)findViewById(android.R.id.content);

        View rootView = content.getChildAt(0);

        if (rootView != null) {

            ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> applyWindowInsets(view, insets));

        }

    }

}
