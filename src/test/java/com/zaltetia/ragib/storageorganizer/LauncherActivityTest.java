package com.zaltetia.ragib.storageorganizer;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** The app's start: the licence stand-in refuses, the dialog says so and Close ends the app. */
    @Test
    public void startShowsLicenceRefusalAndCloseEndsApp() {
        LauncherActivity launcher = AppTestSupport.startLauncher().get();
        AlertDialog dialog = (AlertDialog) AppTestSupport.latestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        System.out.println("First screen: licence dialog: " + message + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        assertEquals(launcher.getString(R.string.illegal_usage_str), message);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(launcher::isFinishing);
    }
}
