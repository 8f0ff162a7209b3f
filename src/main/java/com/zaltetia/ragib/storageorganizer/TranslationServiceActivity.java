/*
 * Shows the translation-help screen, styled by the app-wide theme setting in AppPaths at creation.
 */
package com.zaltetia.ragib.storageorganizer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for help with translations and shows the contact address.
 */
public class TranslationServiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only themeMode 1 picks the dark style, and it is set before setContentView so the
        // inflated layout takes it.
        setTheme(AppPaths.themeMode != 1 ? R.style.AppThemeNoActionBar : R.style.DarkAppThemeNoActionBar);
        setContentView(R.layout.activity_translation_service);
    }
}
