package com.zaltetia.ragib.storageorganizer;

import java.io.File;

/**
 * Process-wide state shared by activities and services. Every field stays null, false or 0 until
 * it is assigned.
 */
class AppPaths {
    static File dataDir;
    static File cacheDir;
    static File scanLogDir;

    static File thumbnailListFile;
    static File resultFile;
    static File tempFile;
    static File scanHiddenPref;
    static File scanAndroidPref;
    static File exceptionFile;
    static File storageFile;
    static File androidDirFile;
    static File errorLogFile;
    static File prefsFile;
    static File logFile;
    static File backupFile;

    static boolean serviceRunningFlag;
    /**
     * Cleared by the scanner thread whether its scan finished or was stopped.
     */
    static boolean scanInProgress;
    static boolean firstRunFlag;
    static boolean stopFlag;
    static boolean debugFlag;

    /**
     * In ThumbnailScanResultActivity, 1 selects the dark theme and any other value selects the
     * light one.
     */
    static int themeMode;
}
