/*
 * Robolectric tests of the launcher screen. The dialog tests start it through AppTestSupport, then
 * read the newest dialog's platform message view and buttons. The theme test builds the launcher
 * directly for each saved value and checks the chosen style, the static AppPaths.themeMode and the
 * rewritten theme file. After a Close or Retry click, waitFor polls until the launcher reports
 * finishing or a new dialog shows, because the result is checked only after the click returns.
 */
package com.zaltetia.ragib.storageorganizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** The app's start: the licence stand-in refuses, the dialog says so and Close ends the app. */
    @Test
    public void startShowsLicenceRefusalAndCloseEndsApp() {
        // startLauncher gives a controller, and get returns the launcher activity itself. The test
        // needs it to look up strings and to check whether it is finishing.
        LauncherActivity launcher = AppTestSupport.startLauncher().get();
        AlertDialog dialog = (AlertDialog) AppTestSupport.latestDialog();
        // An AlertDialog has no getter for its message, so the text is read from the platform's
        // android.R.id.message view inside it.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        System.out.println("First screen: licence dialog: " + message + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        assertEquals(launcher.getString(R.string.illegal_usage_str), message);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The method reference lets waitFor call isFinishing again and again until it returns
        // true.
        AppTestSupport.waitFor(launcher::isFinishing);
    }

    /** Theme rule: saved 1 starts dark; any other number, or no file, saves 0 and starts light. */
    @Test
    public void savedThemeAppliesAndAnythingElseResetsToLight() throws Exception {
        File theme = new File(RuntimeEnvironment.getApplication().getFilesDir(), "controls/theme_data");
        // There are four cases: "1" is the dark value, "7" and "-1" are other numbers, and null
        // stands for no theme file at all.
        for (String saved : new String[] {"1", "7", "-1", null}) {
            // The theme file sits in a controls subfolder, so the folder is made on every pass
            // before writing to it.
            theme.getParentFile().mkdirs();
            if (saved == null)
                theme.delete();
            else
                Files.write(theme.toPath(), saved.getBytes());
            // Only create is run, so the theme, the mode and the file contents asserted below all
            // come from activity creation alone.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
            // For example, "7" gives dark false, so the test expects the light style, mode 0 and
            // the file rewritten to "0".
            boolean dark = "1".equals(saved);
            assertEquals(dark ? R.style.DarkAppThemeNoActionBar : R.style.AppThemeNoActionBar, (int) shadowOf(launcher).callGetThemeResId());
            assertEquals(dark ? 1 : 0, AppPaths.themeMode);
            assertEquals(dark ? "1" : "0", new String(Files.readAllBytes(theme.toPath())));
        }
    }

    /** Job 1: a debuggable build gets the licence problem dialog: Retry asks again, Close app ends the app. */
    @Test
    public void debuggableBuildGetsProblemDialogWithRetryAndClose() {
        // The FLAG_DEBUGGABLE bit is set on the shared application info before the launcher
        // starts. That bit is what leads it to the problem dialog instead of the refusal message.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LauncherActivity launcher = AppTestSupport.startLauncher().get();
        AlertDialog dialog = (AlertDialog) AppTestSupport.latestDialog();
        assertEquals(launcher.getString(R.string.problem_license_str), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(launcher.getString(R.string.retry_str), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(launcher.getString(R.string.close_app_str), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // To prove that Retry asked again, the test waits until the latest dialog is a different
        // object from the first one and is showing.
        AppTestSupport.waitFor(() -> AppTestSupport.latestDialog() != dialog && AppTestSupport.latestDialog().isShowing());
        AlertDialog again = (AlertDialog) AppTestSupport.latestDialog();
        // The negative button on the second dialog must still close the app, so Close app works
        // after a retry too.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.waitFor(launcher::isFinishing);
    }
}
