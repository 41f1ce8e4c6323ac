/*
 * Packs the app's config directory plus logcat and `ip route`/`ip addr` output into a diagnostic
 * zip, then hands it to the user or leaves it for remote collection. `sendLogfiles` checks
 * external storage and runs `SendLogsTask` asynchronously behind a progress dialog.
 * `generateLogBundleForRemoteLogCollection` runs the same task with the remote flag and blocks
 * until it finishes. The bundle path is kept in the static `localLogFile`, which
 * `exportLogFileForChrome` later copies to a document URI. For a local run, a Chromebook asks the
 * user for a save location; other devices open an email chooser with the zip attached.
 */
package com.taltedex.netskopeclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Nsdiag{
    /**
     * Bundle name for user-started runs; `REMOTE_LOG_COLLECTION_FILE` is used for remote runs, and
     * both are written under the config path's `nsdiag` folder.
     */
    public static final String TALTEDEX_LOG_ZIP_FILE = "TaltedexLogs.zip";
    public static final String REMOTE_LOG_COLLECTION_FILE = "nsdiag.zip";
    private ProgressDialog mProgressDialog;
    /**
     * Only `sendLogfiles` changes this, to `NS_EXTERNAL_MEDIA_NA`, and it is never reset to
     * success by a later call.
     */
    private int mStatus = NSStatus.NS_SUCCESS;
    private NSApplication mApplication;
    protected  Context mContext;

    /**
     * Static so `exportLogFileForChrome` can reach the latest bundle without an instance; each
     * task run overwrites it, and it is null before any run.
     */
    public static File localLogFile;

    /**
     * The context starts as the application context, but the email branch of `doInBackground`
     * replaces it with the main activity.
     */
    public Nsdiag() {
        mApplication = NSApplication.getInstance();
        mContext = mApplication.getApplicationContext();
    }

    /**
     * Only `MEDIA_MOUNTED` counts, so a read-only mount returns false.
     */
    public static boolean isExternalStorageWritable() {
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            writable = true;
        }
        return writable;
    }

    /**
     * `isRemote` picks the zip name and decides whether a progress dialog is shown and whether the
     * bundle is passed on to the user.
     */
    class SendLogsTask extends AsyncTask<Void, Integer, Boolean> {

        boolean isRemote;
		public SendLogsTask(boolean remote) {
			isRemote = remote;
		}
		private	MainActivity m_mainActivity;

		@Override
		protected void onPreExecute() {

			// Runs on the calling thread before `doInBackground`; if the package lookup fails,
			// only an error is logged and the task goes on.
			NSLogger.i("onPreExcute");
			try {
				String versionName = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0).versionName;
				NSLogger.i("== NS Client Version " + versionName + " ==");

				String deviceInfos = "== Device-infos ==";
				deviceInfos += "\n Android OS Version: " + android.os.Build.VERSION.RELEASE;
				deviceInfos += "\n Brand: " + android.os.Build.BRAND + ", Manufacturer: " + android.os.Build.MANUFACTURER;
				deviceInfos += "\n Model: " + android.os.Build.MODEL + ", Product:" + android.os.Build.PRODUCT;

				NSLogger.i(deviceInfos);

			} catch (PackageManager.NameNotFoundException e) {
				NSLogger.e("NameNotFoundException fired while getting app version info");
				e.printStackTrace();
			}

			// The dialog exists only for local runs, and `onPostExecute` dismisses it under the
			// same condition, so these two checks must stay paired.
			if (isRemote == false) {
				m_mainActivity = MainActivity.getMainActivity();
				mProgressDialog = ProgressDialog.show(m_mainActivity, "Send log...", "Collecting debug logs, please wait...", false, false);
			}
		}

		@Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the background worker thread, so it gets its own uncaught-exception handler.
            Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
            NSLogger.i("doInBackground");
			synchronized(this) {
			FileOutputStream fos;
				// Create a zip file containing the latest files
                dumpInstalledApp();
				String debugPath = mApplication.getConfigPath() + File.separator +"nsdiag";
				File debugDir = new File(debugPath);
				// `mkdirs` returns false when the folder already exists, so `isDirectory` covers
				// that case.
				if (debugDir.mkdirs() || debugDir.isDirectory()) {

					NSLogger.i("Debug dir" + debugDir.getPath() + " is present.");


					// The zip is created inside the config folder it archives; `addDirToArchive`
					// skips `nsdiag`, so the bundle never includes itself or older bundles.
					localLogFile = new File(debugPath,isRemote? REMOTE_LOG_COLLECTION_FILE : TALTEDEX_LOG_ZIP_FILE);
					try {
						fos = new FileOutputStream(localLogFile);
						ZipOutputStream zipOut = new ZipOutputStream(fos);
						File source = new File(mApplication.getConfigPath() + "/");

						NSLogger.i("Source foder :  " + source.getName());

						addDirToArchive(zipOut, source);

						// Each command has its own try, so one failing command does not stop the
						// others from being added.
						try {
							// `-d` makes logcat dump and exit, which lets the read loop reach end
							// of stream.
							writeCommandOutputToZip("logcat -b main -d -v threadtime *:V", "logcat.log", zipOut);
						} catch (Exception e) {
							NSLogger.e("Logcat command failed");
							e.printStackTrace();
						}
						try {
							writeCommandOutputToZip("ip route", "iproute.log", zipOut);
						} catch (Exception e) {
							NSLogger.e("ip route command failed");
							e.printStackTrace();
						}
						try {
							writeCommandOutputToZip("ip addr", "ipaddr.log", zipOut);
						} catch (Exception e) {
							NSLogger.e("ip addr command failed");
							e.printStackTrace();
						}
						// Closing writes the zip's central directory; without it the archive
						// cannot be read.
						zipOut.close();

					} catch (IOException e) {
						NSLogger.e("IOException while addDirToArchive files:" + e);
						return false;
					}
					// Remote runs stop here, once the zip is written.
					if (isRemote)
						return true;

                    if (NSApplication.isChromebook()){
                        // Seconds since the epoch keep exported names distinct, e.g. 1700000000123
                        // ms gives TaltedexLogs_1700000000.zip.
                        String zipFileName = String.format("TaltedexLogs_%d.zip",System.currentTimeMillis()/1000);
                        // `ACTION_CREATE_DOCUMENT` lets the user pick the destination; the chosen
                        // URI returns to `MainActivity` under the `SAVE_LOG_FILE` request code.
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.setType("application/zip");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_TITLE, zipFileName);

                        MainActivity mainActivity = MainActivity.getMainActivity();
                        // Without a main activity, nothing is launched, yet the task still reports
                        // success.
                        if (mainActivity != null)
                            mainActivity.startActivityForResult(intent, NSActivityRequestCode.SAVE_LOG_FILE);

                    }else{


                    // `startActivity` needs the activity here, and `mContext` stays the activity
                    // afterwards, so the toast in `onPostExecute` uses it too.
                    mContext = MainActivity.getMainActivity();
                    // Send the email
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_TEXT, "Hi Taltedex Team,\nPlease find the attached client logs.");
                    // The package name is the `FileProvider` authority, so a provider must be
                    // declared with that authority and a path covering the `nsdiag` folder.
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), localLogFile);
                    intent.putExtra(Intent.EXTRA_STREAM,uri);
                    // Gives the receiving mail app read access to the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(Intent.createChooser(intent, "Send Email to Taltedex"));
                    }

                } else {
                    NSLogger.e("Failed to create Debug dir: " +  debugDir.getPath());
                    return false;
                }
            }
            return true;
        }

		@Override
		protected void onPostExecute(Boolean res) {
			// Runs on the UI thread after `doInBackground` returns its result.
			if (isRemote==false)
				mProgressDialog.dismiss();
			if(res==false)
				Toast.makeText(mContext,"Can not create log bundle", Toast.LENGTH_LONG).show();
		}
    }

    /**
     * When storage is not mounted, no task runs and the caller must read `getStatus` to learn why.
     */
    public void sendLogfiles() {

        // Create and start new AsyncTaks thread
        if (!isExternalStorageWritable())
        {
            mStatus = NSStatus.NS_EXTERNAL_MEDIA_NA;
            return;
        }
        new SendLogsTask(false).execute();
    }

    /**
     * `get()` blocks the calling thread until the bundle is written; interruption or an execution
     * error also returns false.
     */
    public boolean generateLogBundleForRemoteLogCollection() {
        NSLogger.i("generateLogBundleForRemoteLogcollection");
        try {
            SendLogsTask task = new SendLogsTask(true);
            return task.execute().get();
        } catch (Exception e){
            NSLogger.i("failed to generate log, error=" + e.getStackTrace().toString());
            return false;
        }
    }

    /**
     * Runs `cmd` and streams its standard output into a single zip entry named `fileName`;
     * standard error is not read.
     */
    private static void writeCommandOutputToZip(String cmd, String fileName, ZipOutputStream out) throws Exception {
        Process p = null;
        BufferedInputStream reader = null;
        try {
            byte[] buffer = new byte[8192];
            int count;
            p = Runtime.getRuntime().exec(cmd);
            reader = new BufferedInputStream(p.getInputStream(), 8192);

            out.putNextEntry(new ZipEntry(fileName));
            // `read` returns -1 at end of stream, which ends the loop.
            while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, count);
            }
            out.closeEntry();
        } catch (Throwable t) {
            throw t; // let the caller handle
        } finally {
            // The process is destroyed and the reader closed even when writing fails, before the
            // exception reaches the caller.
            if (p != null) {
                p.destroy();
            }
            if (reader != null){
                try{
                    reader.close();
                }catch (IOException e){
                    NSLogger.e("failed to close " + fileName);
                }
            }
        }
    }

    /**
     * Recurses through subfolders but names each entry by its file name only. If a name repeats an
     * earlier entry, `putNextEntry` throws a `ZipException` (an `IOException`), and that file is
     * logged and skipped.
     */
    private static void addDirToArchive(ZipOutputStream zos, File srcDir) {
        File[] files = srcDir.listFiles();
        // `listFiles` returns null when the path is not a readable directory.
        if (files == null)
            return;
        NSLogger.i("Adding directory: " + srcDir.getName() + " to zip");
        for (int i = 0; i < files.length; i++) {

            if (files[i].isDirectory()) {
                // Folders named `download` or `nsdiag` are skipped at any depth.
                if (files[i].getName().equals("download") || files[i].getName().equals("nsdiag") )
                    continue;
                addDirToArchive(zos, files[i]);
                continue;
            }

            // Any file whose name contains `nsbranding` is left out of the bundle.
            if (files[i].getName().contains("nsbranding")) {
                continue;
            }

            try {
                NSLogger.i("Adding file: " + files[i].getName() + "to zip");
                byte[] tmpBuf = new byte[1024];
                // try-with-resources closes the input even when writing the entry fails.
                try (FileInputStream in = new FileInputStream(files[i])) {

                    zos.putNextEntry(new ZipEntry(files[i].getName()));
                    int len;

                    while ((len = in.read(tmpBuf)) > 0) {
                        zos.write(tmpBuf, 0, len);
                    }
                    zos.closeEntry();
                }

            } catch (IOException e) {
                NSLogger.e("IOException while compressing debug files:" + e);
                continue;
            }

        }
    }

    /**
     * Returns null when the package cannot be looked up; the error is only printed.
     */
    public String getVersionName(String appPackageName) {
        String appVersion = null;

        try {
            appVersion = mContext.getPackageManager().getPackageInfo(appPackageName, PackageManager.GET_META_DATA).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    /**
     * Logs each installed package with its version, or null if the lookup fails.
     */
    public void dumpInstalledApp() {
        List<ApplicationInfo> apps = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            NSLogger.i("Installed package :" + app.packageName);
            NSLogger.i("          Version :" + getVersionName(app.packageName));

        }
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Copies the last bundle to `uri` in 1 KB chunks. A null `localLogFile` or an unopenable URI
     * is only logged, never thrown.
     */
    public static void exportLogFileForChrome(Uri uri){
        try (InputStream in = new FileInputStream(localLogFile);
             OutputStream out = MainActivity.getMainActivity().getContentResolver().openOutputStream(uri)) {
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            NSLogger.i("successfully exported log file to " + uri.toString());

        } catch (Exception e) {
            NSLogger.i("Failed to export log file to " + uri.toString() + " error msg:" + e.getMessage());
        }
    }
}
