/*
 * Shows a launch screen that applies a saved light or dark theme, runs a licensing step, then sets
 * up the app's storage paths before opening MainActivity. onCreate reads the theme mode from a
 * control file and queues startChecks on the UI thread. checkLicense builds the checker and either
 * hands LicenseListener to it or, on debuggable builds, shows a close/retry dialog. The listener's
 * callbacks run on the UI thread and either open MainActivity or show a close/retry dialog.
 * startMainActivity fills the static AppPaths fields and default flag files on a worker thread,
 * then starts MainActivity and finishes.
 */
package com.zaltetia.ragib.storageorganizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class LauncherActivity extends AppCompatActivity {

	// Placeholder salt; replace with the app's own random bytes.
	private final static byte[] obfuscatedKey = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Set in onCreate before any dialog can be built, and used as the theme of every AlertDialog
	 * in this activity.
	 */
	private int dialogTheme;
    private c.a.a.b.a.a_2 licenseCallback;
	private c.a.a.b.a.g licenseChecker;
	
	/**
	 * Holds only the most recently shown dialog, so onDestroy can dismiss it before the window
	 * goes away.
	 */
	private AlertDialog dialog;
	
	private void checkLicense() {
		String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A fresh listener and checker are made on every call, so a retry through checkLicense
        // replaces both.
        licenseCallback = new LicenseListener();
        licenseChecker = new c.a.a.b.a.g(this, new c.a.a.b.a.k(this, new c.a.a.b.a.e(
                obfuscatedKey, getPackageName(), android_id)),
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        
        new Handler(getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// Debuggable builds are not checked and get the license problem dialog instead.
				boolean isDebug = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
				// For non-debuggable builds, results arrive later through the LicenseListener
				// callbacks a, b or c.
				if (!isDebug)
	                licenseChecker.f(licenseCallback);
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LauncherActivity.this, dialogTheme);
					builder.setTitle(R.string.license_str);
					builder.setMessage(R.string.problem_license_str);
					builder.setNegativeButton(R.string.close_app_str,
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
	                        });
					builder.setPositiveButton(R.string.retry_str,
							new DialogInterface.OnClickListener() {
						
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Rebuilds the checker and posts the same check again, so a
									// debuggable build just shows this dialog again.
									checkLicense();
								}
							});
					// The dialog is not cancelable, so the user must choose to close or retry.
					builder.setCancelable(false);
					dialog = builder.show();
				}
			}
		});
	}

	/**
	 * init runs first and has no body, so this only starts the license step.
	 */
	private void startChecks() {
		init();
        checkLicense();
	}
	
	private void init() {
	}

	private class LicenseListener implements c.a.a.b.a.a_2 {

		@Override
		public void a(final int reason) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Callbacks can arrive after the user has left, so nothing is shown or started
					// once the activity is finishing or destroyed.
					if(!(isFinishing()||isDestroyed()))
					{
						// Only d.b opens MainActivity. d.a shows the illegal-usage message with a
						// single close button. Any other value shows the problem message with
						// close and retry.
						if (reason == c.a.a.b.a.d.b) {
							startMainActivity();
							return;
						}
						int resid = reason == c.a.a.b.a.d.a ? R.string.illegal_usage_str : R.string.problem_license_str;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								LauncherActivity.this, dialogTheme);
						builder.setTitle(R.string.license_str);
						builder.setMessage(resid);
						if (resid == R.string.problem_license_str) {
							builder.setNegativeButton(R.string.close_str,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											finish();  
										}
									}
									);
							builder.setPositiveButton(R.string.retry_str,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// This retry reuses the existing checker and listener
											// instead of calling checkLicense again.
											licenseChecker.f(licenseCallback);
										}
									});
						} else {
							builder.setPositiveButton(R.string.close_str,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											finish(); 
										}
									}
									);
						}
						builder.setCancelable(false);
						dialog = builder.show();
					}
				}
			});
		}

		@Override
		public void b(final int reason) {
			// Opens MainActivity whatever reason is passed.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!(isFinishing()||isDestroyed()))
						startMainActivity();
				}
			});
		}
		
		@Override
		public void c(final int code) {
			// Logs the code, then opens MainActivity just as b does.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					System.out.println("Fix error ( code: "+code);
					
					if(!(isFinishing()||isDestroyed()))
						startMainActivity();
				}
			});
		}

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the first layout pass already has no
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The theme must be set before setContentView so the layout inflates with it. A mode of 1
        // selects dark, and every other value selects light.
        int themeMode = loadThemeMode();
        if(themeMode!=1)
        {
            setTheme(R.style.AppThemeNoActionBar);
            dialogTheme = R.style.AppThemeNoActionBar_DialogStyle;
        }
        else
        {
            setTheme(R.style.DarkAppThemeNoActionBar);
            dialogTheme = R.style.DarkAppThemeNoActionBar_DialogStyle;
        }
        
        setContentView(R.layout.activity_launcher);
        // The thread only posts back, so startChecks runs on the main thread after onCreate has
        // returned.
        new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startChecks();
                    }
                });
            }
        }).start();
    }

	@Override
	protected void onDestroy() {
		if(dialog!=null)
			dialog.dismiss();
		licenseChecker.m();
		super.onDestroy();
	}
	
	private void prepareStorage() {
		// The error log goes to the root of external storage, while all other files live under the
		// app's private files directory.
		AppPaths.errorLogFile = new File(Environment.getExternalStorageDirectory(), "buggy.log.txt");
		
		AppPaths.controlsDir = new File(getFilesDir(),"controls");
		// Only the last path component is created, which is enough because getFilesDir already
		// exists.
		if(!AppPaths.controlsDir.exists())
			AppPaths.controlsDir.mkdir();
		AppPaths.resultsDir = new File(getFilesDir(),"results");
		if(!AppPaths.resultsDir.exists())
			AppPaths.resultsDir.mkdir();
		
		AppPaths.ratedFlagFile = new File(AppPaths.controlsDir,"rate_flag_file");
		AppPaths.deviceListFile = new File(AppPaths.controlsDir,"storage_devices");
		AppPaths.defaultLocationsFile = new File(AppPaths.controlsDir,"default_locations_storage");
		AppPaths.exceptionLocationsFile = new File(AppPaths.controlsDir,"exception_locations_storage");
		AppPaths.duplicateScanModeFile = new File(AppPaths.controlsDir,"duplicate_scan_mode_file");
		AppPaths.scanAndroidPref = new File(AppPaths.controlsDir,"scan_system_content_flag_file");
		AppPaths.scanHiddenPref = new File(AppPaths.controlsDir,"scan_hidden_content_flag_file");
		
		AppPaths.duplicateResultFile = new File(AppPaths.resultsDir,"result.duplicate");
		AppPaths.emptyContentResultFile = new File(AppPaths.resultsDir,"result.empty_content");
		AppPaths.thumbnailListFile = new File(AppPaths.resultsDir,"result.thumbnail");
		AppPaths.corruptedMediaResultFile = new File(AppPaths.resultsDir,"result.damaged");
		
		// If either directory is still missing, a toast is shown and the default flags are
		// skipped. startMainActivity still opens MainActivity afterwards.
		if(!AppPaths.controlsDir.exists() || !AppPaths.resultsDir.exists())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(LauncherActivity.this, "Invalid Application Data", Toast.LENGTH_SHORT).show();
                }
            });
			return;
		}
		
		// Defaults of "0" are written only when a flag file is missing, so stored user choices
		// survive restarts.
		if(!AppPaths.duplicateScanModeFile.exists())
			FileUtils.writeFileText(AppPaths.duplicateScanModeFile, "0");
		if(!AppPaths.scanAndroidPref.exists())
			FileUtils.writeFileText(AppPaths.scanAndroidPref, "0");
		if(!AppPaths.scanHiddenPref.exists())
			FileUtils.writeFileText(AppPaths.scanHiddenPref, "0");
	}
	
	private int loadThemeMode()
	{
		// controlsDir is set here as well because onCreate calls this before prepareStorage runs.
		AppPaths.controlsDir = new File(getFilesDir(),"controls");
		if(!AppPaths.controlsDir.exists())
			AppPaths.controlsDir.mkdir();
		AppPaths.themeFile = new File(AppPaths.controlsDir,"theme_data");
		
		if(AppPaths.themeFile.exists())
		{
			// The stored text is parsed as an int. For example, a stored "2" is out of range, so
			// the file is rewritten to "0" and the light theme is used.
			int theme = Integer.parseInt(FileUtils.readFileText(AppPaths.themeFile));
			AppPaths.themeMode = theme;
			// Only 0 (light) and 1 (dark) are valid; anything else resets to light.
			if(AppPaths.themeMode < 0 || AppPaths.themeMode > 1) {
				FileUtils.writeFileText(AppPaths.themeFile, "0");
				AppPaths.themeMode = 0;
			}
		}
		else {
			FileUtils.writeFileText(AppPaths.themeFile, "0");
			AppPaths.themeMode = 0;
		}
		return AppPaths.themeMode;
	}
	
	private void startMainActivity()
	{
		// prepareStorage does file I/O off the main thread. startActivity and finish are posted
		// back to the main looper, so they run only after storage is ready.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				prepareStorage();
				new Handler(getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						startActivity(new Intent(LauncherActivity.this,MainActivity.class));
						finish();
					}
				});
			}
		}).start();
	}
}
