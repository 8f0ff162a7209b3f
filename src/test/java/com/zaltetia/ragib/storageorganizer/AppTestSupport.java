package com.zaltetia.ragib.storageorganizer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does and waits for the work that the app hands to threads.
 */
class AppTestSupport {

    /** Runs the main looper until the condition holds; the app's threads post back to it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts LauncherActivity and waits until its licence check has answered with a dialog. */
    static ActivityController<LauncherActivity> startLauncher() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return launcher;
    }

    /**
     * Goes behind the licence check through LauncherActivity's own allow path (its licence
     * callback's b, reached by reflection), which prepares the app's files and starts MainActivity.
     * Returns the intent that the launcher started.
     */
    static Intent passLicence(LauncherActivity launcher) throws Exception {
        Field callbackField = LauncherActivity.class.getDeclaredField("licenseCallback");
        callbackField.setAccessible(true);
        Object callback = callbackField.get(launcher);
        Method allowed = callback.getClass().getDeclaredMethod("b", int.class);
        allowed.setAccessible(true);
        allowed.invoke(callback, 0);
        waitFor(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The launcher, passed, with MainActivity built from the intent it started. */
    static ActivityController<MainActivity> startMain() throws Exception {
        Intent intent = passLicence(startLauncher().get());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
