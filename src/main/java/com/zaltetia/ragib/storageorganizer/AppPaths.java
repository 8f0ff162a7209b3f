/*
 * Static state shared across the app: file locations for settings, scan results and the error log,
 * flags for which background jobs are running, and the chosen theme.
 */
package com.zaltetia.ragib.storageorganizer;

import java.io.File;

class AppPaths {
    static File defaultLocationsFile;
    static File controlsDir;
    static File ratedFlagFile;

    static File thumbnailListFile;
    static File exceptionLocationsFile;
    static File duplicateResultFile;
    static File scanHiddenPref;
    static File scanAndroidPref;
    static File resultsDir;
    static File duplicateScanModeFile;
    static File themeFile;
    static File errorLogFile;
    static File deviceListFile;
    static File corruptedMediaResultFile;
    static File emptyContentResultFile;

    static boolean duplicateExtractorRunning;
    static boolean thumbnailScannerRunning;
    static boolean emptyContentWiperRunning;
    static boolean corruptedMediaRemoverRunning;
    static boolean themeChanged;

    /**
     * The value 1 selects the dark theme in ThumbnailScanResultActivity; any other value gives the
     * light one.
     */
    static int themeMode;
}
