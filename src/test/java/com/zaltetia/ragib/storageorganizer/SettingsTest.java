/*
 * Robolectric tests that drive the settings list one row at a time, starting from the main screen.
 * Each test opens SettingsActivity through the settings link and taps a row by its position. It
 * then checks the value the row shows, the preference file written under AppPaths, or the activity
 * or intent that was started. The folder tests call documentsProvider() before adding folders so
 * that tree URIs resolve to real directories. saveAndReturn hands the chooser's result back to the
 * settings screen by hand, so the row count can refresh.
 */
package com.zaltetia.ragib.storageorganizer;

import static com.zaltetia.ragib.storageorganizer.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Store page address that both the rate row and the share row are expected to send.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.zaltetia.ragib.storageorganizer";

    /**
     * Tapping the settings link must start SettingsActivity; the activity is returned so the
     * caller can drive its list.
     */
    private static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.settings_link).performClick();
        return started(main, SettingsActivity.class);
    }

    private static void click(Activity settings, int pos) {
        ListView list = settings.findViewById(R.id.settings_list);
        // getChildAt counts from the first visible row, so the position is offset by it; for
        // example, with row 3 first on screen, position 5 is child 2. If the row is not laid out,
        // a fresh adapter view stands in so that performItemClick still gets a view.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(pos, null, list), pos, pos);
        // Idling runs the posted work, such as a popup or an activity start, before the caller
        // checks anything.
        idle();
    }

    private static String value(Activity settings, int pos) {
        ListView list = settings.findViewById(R.id.settings_list);
        // Builds a new row view from the adapter rather than reading the on-screen child, so the
        // text reflects the adapter's current data even before the list lays out again.
        return AppTestSupport.text(list.getAdapter().getView(pos, null, list), R.id.setting_value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's popup, picks entry item, and returns the text the row then shows; tests pair
     * it with a read of the matching preference file.
     */
    private static String choose(Activity settings, int pos, int item) {
        click(settings, pos);
        clickPopupItem(settings, item);
        return value(settings, pos);
    }

    private static String folder(String relative) {
        // mkdirs must succeed, so every folder name has to be new within a test. The "primary:"
        // prefix makes the documents provider resolve the id under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), relative).mkdirs());
        return "primary:" + relative;
    }

    private static void add(Activity chooser, int addId, String documentId) {
        chooser.findViewById(addId).performClick();
        // The add button must ask for a document tree; pick then feeds back the tree URI for
        // documentId as the picked result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(chooser).peekNextStartedActivity().getAction());
        pick(chooser, treeUri(documentId));
    }

    private static int count(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    private static String saved(String documentId) {
        // One line of a defaults file: the document URI built from the tree URI and the same id,
        // ending in a newline.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri(documentId), documentId) + "\n";
    }

    private static DefaultDirChooserActivity saveAndReturn(SettingsActivity settings, DefaultDirChooserActivity chooser) {
        chooser.findViewById(R.id.save_data).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's own intent is passed as the request, so the settings screen receives the
        // result code for the start it made; no data comes back.
        shadowOf(settings).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), null);
        return chooser;
    }

    /** Row 0: default scan folders are added, checked, removed, saved outermost-only, counted and used by the custom scan. */
    @Test
    public void defaultScanFolders() throws Exception {
        MainActivity main = startMain().get();
        documentsProvider();
        // AB shares only a name prefix with A, while A/B lies inside A; this lets the test tell
        // nesting apart from a plain string prefix.
        String a = folder("A"), ab = folder("A/B"), c = folder("C"), a2 = folder("AB");
        SettingsActivity settings = openSettings(main);
        // Zero folders uses the singular label.
        assertEquals("0 Folder", value(settings, 0));
        click(settings, 0);
        DefaultDirChooserActivity chooser = started(settings, DefaultDirChooserActivity.class);
        assertEquals(settings.getString(R.string.choose_init_scan_dirs_str), text(chooser, R.id.title));
        add(chooser, R.id.add_dir, a);
        add(chooser, R.id.add_dir, ab);
        add(chooser, R.id.add_dir, c);
        add(chooser, R.id.add_dir, a2);
        add(chooser, R.id.add_dir, a);
        // Adding A a second time is refused with a toast, and the list is not grown.
        assertEquals(settings.getString(R.string.folder_already_added_toast), ShadowToast.getTextOfLatestToast());
        add(chooser, R.id.add_dir, "primary:Missing");
        // An id whose directory was never created is rejected as invalid.
        assertEquals(settings.getString(R.string.directory_not_valid_str), ShadowToast.getTextOfLatestToast());
        ListView dirs = chooser.findViewById(R.id.dir_list);
        // Four folders are listed at this point; removing row 2, which holds C in the order added,
        // leaves three.
        dirs.getAdapter().getView(2, null, dirs).findViewById(R.id.directory_chooser_dir_remove_btn).performClick();
        assertEquals(3, count(chooser, R.id.dir_list));
        saveAndReturn(settings, chooser);
        // Only A and AB are saved: A/B is nested in A and is dropped on save, while AB stays.
        assertEquals(saved(a) + saved(a2), FileUtils.readFileText(AppPaths.defaultLocationsFile));
        assertEquals("2 Folders", value(settings, 0));

        click(settings, 0);
        assertEquals(2, count(started(settings, DefaultDirChooserActivity.class), R.id.dir_list));
        // A custom scan from feature 1's scan sheet opens its folder chooser already holding the
        // two saved default folders.
        openScanSheet(main, 1);
        latestDialog().findViewById(R.id.custom_scan).performClick();
        StorageDeviceChooserActivity custom = started(main, StorageDeviceChooserActivity.class);
        assertEquals(2, count(custom, R.id.directory_chooser_dir_list));
    }

    /** Row 1: default exception folders are saved, counted, shown by the exception screen and sent by a full scan with exceptions. */
    @Test
    public void defaultExceptionFolders() throws Exception {
        MainActivity main = startMain().get();
        documentsProvider();
        String d = folder("D"), e = folder("E");
        SettingsActivity settings = openSettings(main);
        click(settings, 1);
        DefaultDirChooserActivity chooser = started(settings, DefaultDirChooserActivity.class);
        assertEquals(settings.getString(R.string.choose_init_exception_dirs_str), text(chooser, R.id.title));
        add(chooser, R.id.add_dir, d);
        add(chooser, R.id.add_dir, e);
        saveAndReturn(settings, chooser);
        assertEquals(saved(d) + saved(e), FileUtils.readFileText(AppPaths.exceptionLocationsFile));
        assertEquals("2 Folders", value(settings, 1));

        openScanSheet(main, 1);
        latestDialog().findViewById(R.id.custom_scan).performClick();
        StorageDeviceChooserActivity custom = started(main, StorageDeviceChooserActivity.class);
        // D is added as the folder to scan. Continuing opens the exception chooser, which holds
        // both default exception folders.
        add(custom, R.id.directory_chooser_add_icon, d);
        custom.findViewById(R.id.directory_chooser_continue).performClick();
        assertEquals(2, count(started(custom, ExceptionChooserActivity.class), R.id.exception_chooser_dir_list));

        // A full scan with exceptions must pass both saved exception folders to the started
        // service in its ExceptionChooserData extra.
        fullScan(main, 1, true);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(2, ((ChooserData) scan.getSerializableExtra("ExceptionChooserData")).entries.size());
    }

    /** Row 2: duplicate scan mode menu saves and shows fast or deep; an unknown saved mode shows fast and is rewritten to "0". */
    @Test
    public void duplicateScanMode() throws Exception {
        MainActivity main = startMain().get();
        // "7" is not a known mode; opening the settings must show fast and rewrite the file to
        // "0".
        FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "7");
        SettingsActivity settings = openSettings(main);
        assertEquals(settings.getString(R.string.fast_scan_str), value(settings, 2));
        assertEquals("0", FileUtils.readFileText(AppPaths.duplicateScanModeFile));
        // In the popup, entry 1 is deep, written as "1", and entry 0 is fast, written as "0".
        assertEquals(settings.getString(R.string.deep_scan_str), choose(settings, 2, 1));
        assertEquals("1", FileUtils.readFileText(AppPaths.duplicateScanModeFile));
        assertEquals(settings.getString(R.string.fast_scan_str), choose(settings, 2, 0));
        assertEquals("0", FileUtils.readFileText(AppPaths.duplicateScanModeFile));
    }

    /** Row 3: scanning Android folders is saved and shown. */
    @Test
    public void scanAndroidFolders() throws Exception {
        SettingsActivity settings = openSettings(startMain().get());
        assertEquals(settings.getString(R.string.dont_scan_str), value(settings, 3));
        // This popup puts scan at entry 0 (written "1") and don't scan at entry 1 (written "0");
        // its default shows don't scan.
        assertEquals(settings.getString(R.string.scan_str), choose(settings, 3, 0));
        assertEquals("1", FileUtils.readFileText(AppPaths.scanAndroidPref));
        assertEquals(settings.getString(R.string.dont_scan_str), choose(settings, 3, 1));
        assertEquals("0", FileUtils.readFileText(AppPaths.scanAndroidPref));
    }

    /** Row 4: scanning hidden content is saved and shown. */
    @Test
    public void scanHiddenContent() throws Exception {
        SettingsActivity settings = openSettings(startMain().get());
        assertEquals(settings.getString(R.string.scan_str), choose(settings, 4, 0));
        assertEquals("1", FileUtils.readFileText(AppPaths.scanHiddenPref));
        // The Android folder file still reads "0", so the hidden row writes its own file and
        // leaves this one at "0".
        assertEquals("0", FileUtils.readFileText(AppPaths.scanAndroidPref));
    }

    /** Row 5: Cancel keeps everything; Reset wipes files and cache and restarts from the launcher with default settings. */
    @Test
    public void reset() throws Exception {
        MainActivity main = startMain().get();
        SettingsActivity settings = openSettings(main);
        // A non-default mode and a cache file give Cancel something to keep and Reset something to
        // wipe.
        choose(settings, 2, 1);
        FileUtils.writeFileText(new File(settings.getCacheDir(), "cached"), "x");
        click(settings, 5);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1", FileUtils.readFileText(AppPaths.duplicateScanModeFile));
        // Cancel leaves the settings screen open.
        assertFalse(settings.isFinishing());

        click(settings, 5);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        // Reset empties both the files directory and the cache directory.
        assertEquals(0, settings.getFilesDir().list().length);
        assertEquals(0, settings.getCacheDir().list().length);
        LauncherActivity launcher = started(settings, LauncherActivity.class);
        // The launcher needs time to put up a showing dialog before the licence is passed.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        // A new main screen is built from the intent that passLicence returns for the launcher;
        // its settings must then show every default.
        settings = openSettings(Robolectric.buildActivity(MainActivity.class, passLicence(launcher)).setup().get());
        assertEquals("0 Folder", value(settings, 0));
        assertEquals("0 Folder", value(settings, 1));
        assertEquals(settings.getString(R.string.fast_scan_str), value(settings, 2));
        assertEquals(settings.getString(R.string.dont_scan_str), value(settings, 4));
        // After the reset, opening the settings writes the fast mode file again as "0".
        assertEquals("0", FileUtils.readFileText(AppPaths.duplicateScanModeFile));
    }

    /** Row 6: feedback opens a mail chooser addressed to the contact address. */
    @Test
    public void feedback() throws Exception {
        SettingsActivity settings = openSettings(startMain().get());
        click(settings, 6);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail intent is a mailto URI whose "to" part is the contact address string.
        assertTrue(mail.getData().toString().endsWith("to=" + settings.getString(R.string.contact_email)));
    }

    /** Row 7: the translation screen opens and asks for help. */
    @Test
    public void translation() throws Exception {
        SettingsActivity settings = openSettings(startMain().get());
        click(settings, 7);
        TranslationServiceActivity translation = started(settings, TranslationServiceActivity.class);
        assertEquals(settings.getString(R.string.translation_help_str), text(translation, R.id.translation_text));
    }

    /** Row 8: rating opens the app's store page. */
    @Test
    public void rate() throws Exception {
        SettingsActivity settings = openSettings(startMain().get());
        click(settings, 8);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    /** Row 9: sharing opens a text chooser with the store link. */
    @Test
    public void share() throws Exception {
        SettingsActivity settings = openSettings(startMain().get());
        click(settings, 9);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Row 10: About shows "versionName (versionCode)" and the details with the privacy link. */
    @Test
    public void about() throws Exception {
        SettingsActivity settings = openSettings(startMain().get());
        click(settings, 10);
        AboutActivity about = started(settings, AboutActivity.class);
        // The version field joins versionName and versionCode, which the test build sets to 1.0
        // and 1.
        assertEquals("1.0 (1)", text(about, R.id.version_field));
        CharSequence details = ((TextView) about.findViewById(R.id.details_field)).getText();
        assertTrue(details.toString().contains(settings.getString(R.string.privacy_policy_str)));
        // The details text is Spanned, and its first URLSpan must carry the privacy policy
        // address.
        URLSpan[] links = ((Spanned) details).getSpans(0, details.length(), URLSpan.class);
        assertEquals("https://examplesoft.example/apps/storage-organizer/privacy_policy.html", links[0].getURL());
    }
}
