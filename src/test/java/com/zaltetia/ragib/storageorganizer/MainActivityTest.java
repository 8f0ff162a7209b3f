/*
 * Robolectric tests of the main screen: the feature list, the permission request, the theme
 * toggle, last-result links, running-scan blocking, the rating prompt on Back and the settings
 * link. Most tests start from AppTestSupport.startMain. Permission tests instead go through the
 * launcher's licence hand-off and then send permission answers straight to
 * onRequestPermissionsResult. The scan flags and result files live as static fields in AppPaths,
 * so tests set and read them directly.
 */
package com.zaltetia.ragib.storageorganizer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ListView list(Activity main) {
        return main.findViewById(R.id.feature_list);
    }

    /**
     * Each call asks the adapter for a new view with no recycled view to reuse. The tests treat
     * positions 1 to 3 as the three features.
     */
    private static View row(MainActivity main, int position) {
        return list(main).getAdapter().getView(position, null, list(main));
    }

    /**
     * Returns the theme resource id that Robolectric recorded for the activity when it was
     * created.
     */
    private static int theme(Activity activity) {
        return shadowOf(activity).callGetThemeResId();
    }

    /**
     * The content array holds, in order, the icon drawable, the title string and the description
     * string. The description is compared as HTML-rendered plain text. The loop checks visibility
     * before each of three info clicks: visible, then gone, then visible. So the description
     * starts shown, each tap flips it, and the last tap leaves it hidden.
     */
    private static void assertFolds(View item, int[] content) {
        assertEquals(content[0], shadowOf(((ImageView) item.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(item.getContext().getString(content[1]), text(item, R.id.item_title));
        assertEquals(Html.fromHtml(item.getContext().getString(content[2])).toString(), text(item, R.id.item_desc));
        View desc = item.findViewById(R.id.item_desc);
        for (int visibility : new int[] {View.VISIBLE, View.GONE, View.VISIBLE}) {
            assertEquals(visibility, desc.getVisibility());
            item.findViewById(R.id.id_feature_info).performClick();
        }
    }

    private static MainActivity mainAskingPermissions() throws Exception {
        // passLicence turns the launcher into the intent that opens MainActivity, and setup runs
        // the activity's full start-up lifecycle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, passLicence(startLauncher().get())).setup().get();
        // The test waits because the permission request shows up only after setup returns.
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        return main;
    }

    /**
     * Answers the latest request with the same request code and permissions. Called with no
     * results, it passes an empty array, and the refusal dialog is still expected.
     */
    private static AlertDialog answer(MainActivity main, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        assertTrue(latestDialog().isShowing());
        return (AlertDialog) latestDialog();
    }

    /**
     * The first Back must show the prompt without finishing. The chosen button's started activity
     * is captured, and it may be null. The second Back must then finish with no new prompt, which
     * is why assertSame holds on the latest dialog.
     */
    private static Intent answerRatingPrompt(int button) throws Exception {
        MainActivity main = startMain().get();
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        AlertDialog prompt = (AlertDialog) latestDialog();
        prompt.getButton(button).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertSame(prompt, latestDialog());
        return started;
    }

    /** Job 2: settings default to "0"; the list shows the three features and four cards, whose info buttons fold. */
    @Test
    public void mainScreenListsFeaturesAndCardsWithFoldingDescriptions() throws Exception {
        MainActivity main = startMain().get();
        // All three scan settings files start out holding "0".
        for (File setting : new File[] {AppPaths.duplicateScanModeFile, AppPaths.scanAndroidPref, AppPaths.scanHiddenPref})
            assertEquals("0", FileUtils.readFileText(setting));
        assertEquals(6, list(main).getAdapter().getCount());
        // Rows 1 to 3 are the features, and the four damaged-media cards are found by id on the
        // activity.
        View[] items = {row(main, 1), row(main, 2), row(main, 3), main.findViewById(R.id.id_scan_damaged_photo),
                main.findViewById(R.id.id_scan_damaged_audio), main.findViewById(R.id.id_scan_damaged_video), main.findViewById(R.id.id_scan_damaged_apk)};
        // Each triple lines up with the entry at the same index in items: icon, title and
        // description.
        int[][] contents = {{R.drawable.duplicate, R.string.main_menu_str0, R.string.main_menu_description0},
                {R.drawable.empty_box, R.string.main_menu_str1, R.string.main_menu_description1},
                {R.drawable.thumbnail_icon_black, R.string.main_menu_str6, R.string.main_menu_description6},
                {R.drawable.broken_image, R.string.image_files, R.string.main_menu_description2},
                {R.drawable.audio_black, R.string.audio_files, R.string.main_menu_description3},
                {R.drawable.video_black, R.string.video_files, R.string.main_menu_description4},
                {R.drawable.android_black, R.string.apk_files, R.string.main_menu_description5}};
        for (int i = 0; i < items.length; i++)
            assertFolds(items[i], contents[i]);
    }

    /** Job 2: refused permissions give a dialog: Request again asks again, Close app ends the app. */
    @Test
    public void refusedPermissionsOfferRequestAgainAndCloseApp() throws Exception {
        MainActivity main = mainAskingPermissions();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        // The permissions must be requested in this order: wake lock, read storage, write storage.
        assertEquals(Arrays.asList(Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(first.requestedPermissions));
        AlertDialog dialog = answer(main, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals(main.getString(R.string.permission_request_str), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // While the permissions are refused, the feature list is never given an adapter.
        assertNull(list(main).getAdapter());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Request again makes a new request object instead of reusing the first one.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        // An answer with no results still brings up the dialog, and its negative button ends the
        // app.
        answer(main).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /** Permission rules: one refusal among grants refuses; Request again after a grant shows the list without asking. */
    @Test
    public void partialGrantIsRefusalAndRequestAgainAfterGrantShowsList() throws Exception {
        MainActivity main = mainAskingPermissions();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        AlertDialog dialog = answer(main, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED);
        // After this, the app reports the permissions as granted, so Request again finds nothing
        // left to ask for.
        grantPermissions();
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The same request object stays the last one, which shows no new request was made.
        assertSame(first, shadowOf(main).getLastRequestedPermission());
        assertEquals(6, list(main).getAdapter().getCount());
    }

    /** Job 3: the theme button saves dark and restarts in it, other screens open dark, and it toggles back. */
    @Test
    public void themeButtonTogglesSavesAndRestartsInIt() throws Exception {
        MainActivity main = startMain().get();
        main.findViewById(R.id.theme_changer).performClick();
        assertEquals("1", FileUtils.readFileText(AppPaths.themeFile));
        assertTrue(main.isFinishing());
        // started builds the activity that the finishing main screen launched, and it must be the
        // main screen again.
        MainActivity dark = started(main, MainActivity.class);
        // The restarted screen fills its list only after start-up, so the test waits for the
        // adapter before checking the theme.
        waitFor(() -> list(dark).getAdapter() != null);
        assertEquals(R.style.DarkAppThemeNoActionBar, theme(dark));
        dark.findViewById(R.id.settings_link).performClick();
        assertEquals(R.style.DarkAppThemeNoActionBar, theme(started(dark, SettingsActivity.class)));
        dark.findViewById(R.id.theme_changer).performClick();
        // A second tap writes "0" back, and the screen that starts next uses the light style.
        assertEquals("0", FileUtils.readFileText(AppPaths.themeFile));
        assertEquals(R.style.AppThemeNoActionBar, theme(started(dark, MainActivity.class)));
    }

    /** Job 4: each last-result link opens its results screen if its result file exists, else says none is available; a screen whose result does not read closes saying so. */
    @Test
    public void lastResultLinksOpenResultsOnlyWhenFileExists() throws Exception {
        MainActivity main = startMain().get();
        File[] files = {AppPaths.duplicateResultFile, AppPaths.emptyContentResultFile, AppPaths.thumbnailListFile, AppPaths.corruptedMediaResultFile};
        List<Class<? extends Activity>> screens = Arrays.asList(DuplicateContentExtractorResultActivity.class, EmptyContentWipeResultActivity.class,
                ThumbnailScanResultActivity.class, CorruptedMediaRemoverResultActivity.class);
        for (int i = 0; i < files.length; i++) {
            // Row i+1 holds the link for result file i, so rows 1 to 4 match the four result
            // screens.
            View link = row(main, i + 1).findViewById(R.id.last_scan_result);
            // The toast state is cleared before the click, so the toast read afterwards comes from
            // this click.
            ShadowToast.reset();
            link.performClick();
            assertEquals(main.getString(R.string.scan_res_unavailable_str), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
            // createNewFile must return true, which proves the file did not exist for the first
            // click. It is created empty.
            assertTrue(files[i].createNewFile());
            link.performClick();
            // The reset comes after the click and before the screen is built, so the toast counted
            // here comes from the results screen. That screen closes because the empty file does
            // not read as a result.
            ShadowToast.reset();
            assertTrue(started(main, screens.get(i)).isFinishing());
            assertEquals(main.getString(R.string.scan_res_unavailable_str), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Job 5: a second scan of a running feature says it is already running instead of opening its sheet. */
    @Test
    public void secondScanOfRunningFeatureSaysAlreadyRunning() throws Exception {
        MainActivity main = startMain().get();
        // Mode 1 is the duplicate feature, so this starts the duplicate scan and sets its running
        // flag.
        fullScan(main, 1);
        assertTrue(AppPaths.duplicateExtractorRunning);
        // The latest dialog is saved so the test can prove the blocked sheet never opened.
        Dialog last = latestDialog();
        openScanSheet(main, 1);
        assertEquals(main.getString(R.string.process_already_running_str), ShadowToast.getTextOfLatestToast());
        assertSame(last, latestDialog());
    }

    /** Running-flag rule: each scan's flag blocks its own feature only; the damaged-media flag blocks all four cards. */
    @Test
    public void eachRunningFlagBlocksOnlyItsOwnFeature() throws Exception {
        MainActivity main = startMain().get();
        for (int flag = 0; flag < 4; flag++) {
            AppPaths.duplicateExtractorRunning = flag == 0;
            AppPaths.emptyContentWiperRunning = flag == 1;
            AppPaths.thumbnailScannerRunning = flag == 2;
            AppPaths.corruptedMediaRemoverRunning = flag == 3;
            // Modes 1 to 3 are the features and modes 4 to 7 are the damaged-media cards.
            for (int mode = 1; mode <= 7; mode++) {
                ShadowToast.reset();
                Dialog last = latestDialog();
                openScanSheet(main, mode);
                // Math.min maps modes 4 to 7 onto flag 3. For example, flag 3 with mode 6 gives
                // min 4, minus 1 is 3, so the card is blocked. Flag 1 with mode 5 gives 3, which
                // is not 1, so a sheet opens.
                boolean blocked = Math.min(mode, 4) - 1 == flag;
                // The flag/mode prefix shows which pair failed.
                assertEquals(flag + "/" + mode, blocked, ShadowToast.shownToastCount() == 1);
                assertEquals(flag + "/" + mode, blocked, last == latestDialog());
            }
        }
    }

    /** Job 6: Back shows the rating prompt once; Rate opens the store page, then Back leaves. */
    @Test
    public void backShowsRatingPromptOnceAndRateOpensStore() throws Exception {
        Intent store = answerRatingPrompt(BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The view intent points at the store details page for this app's package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.zaltetia.ragib.storageorganizer", store.getDataString());
    }

    /** Rating rule: Close on the prompt opens nothing and also marks it shown, so Back then leaves. */
    @Test
    public void ratingPromptCloseOpensNothingAndBackLeaves() throws Exception {
        assertNull(answerRatingPrompt(BUTTON_NEGATIVE));
    }

    /** Job 7: the settings button opens the settings screen, for result 106. */
    @Test
    public void settingsButtonOpensSettings() throws Exception {
        MainActivity main = startMain().get();
        main.findViewById(R.id.settings_link).performClick();
        // peek leaves the request queued, so started can still build the settings screen from it.
        assertEquals(106, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertTrue(((ListView) started(main, SettingsActivity.class).findViewById(R.id.settings_list)).getCount() > 0);
    }
}
