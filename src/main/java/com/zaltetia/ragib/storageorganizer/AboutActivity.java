/*
 * Shows the About screen: onCreate applies the light or dark theme, inflates the layout, then
 * setUpUi reads the app's own package info and fills the version line and a clickable HTML details
 * block. loadPackageInfo must run before bindViews, because bindViews reads the packageInfo field
 * it sets.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    private PackageInfo packageInfo;
    private TextView versionView, aboutView;

    private void setUpUi() {
        loadPackageInfo();
        bindViews();
    }

    private void loadPackageInfo() {
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {

            // A failed lookup leaves packageInfo null, so bindViews skips setting the version
            // field.
            packageInfo = null;
            e.printStackTrace();
        }
    }

    private void bindViews(){
        versionView = findViewById(R.id.version_field);
        aboutView = findViewById(R.id.details_field);
        if (packageInfo != null) {
            // Example: versionName 2.1 and versionCode 14 show as "2.1 (14)".
            versionView.setText(packageInfo.versionName + " ("
                    + packageInfo.versionCode + ")");
        }

        // Without LinkMovementMethod the anchor in the HTML below would render but not respond to
        // taps.
        aboutView.setMovementMethod(LinkMovementMethod.getInstance());

        String strDetails=getString(R.string.about_str_1) + "<br><br><br>" + getString(R.string.about_str_2) + "<br><br><br>";
        strDetails+="<br><br>";
        strDetails+="<u><b>"+getString(R.string.developer_str)+"</b></u>: Alex Example<br>";
        strDetails+="<u><b>"+getString(R.string.email_str)+"</b></u>: "+getString(R.string.contact_email)+"<br>";
        strDetails+="<u><b>"+getString(R.string.phone_str)+"</b></u>:  +15550100000<br>";
        strDetails+="<u><b>"+getString(R.string.facebook_str)+"</b></u>: social.example/developer<br>";

        strDetails+="<br><br><br><br><br><p style='text-align:center;'><b>"+getString(R.string.about_str_6)+"</b></p>";
        strDetails+="<hr>";

        strDetails+="<br><br><br><br><p style='text-align:center;'>"+getString(R.string.copyright_str)+" &copy; <b>examplesoft</b> &bull; <a href=\"https://examplesoft.example/apps/storage-organizer/privacy_policy.html\">"+getString(R.string.privacy_policy_str)+"</a></p>";

        // The tags in strDetails only become bold, underlined, centred or linked text through
        // Html.fromHtml.
        aboutView.setText(Html.fromHtml(strDetails));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses it; themeMode 1 picks
        // the dark theme and any other value the light one.
        this.setTheme(AppPaths.themeMode != 1 ? R.style.AppThemeNoActionBar : R.style.DarkAppThemeNoActionBar);
        setContentView(R.layout.activity_about);

        setUpUi();
    }

}
