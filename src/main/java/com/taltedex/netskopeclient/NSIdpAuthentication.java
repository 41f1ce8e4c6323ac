/*
 * Starts identity-provider sign-in for a tenant. AuthenticationRunnable derives the authentication
 * URL, the bare tenant name and the form post data, then hands them to doIdpAuthentication, which
 * closes the login screen and opens the sign-in page. On ChromeOS above 107, or with an unknown
 * version, NSWebviewActivity POSTs the data directly. Otherwise a local HTML page, built from the
 * template.html asset, is written to app storage, exposed through FileProvider and opened in a
 * Custom Tab. All callers share static state: the in-progress flag and the Custom Tabs client
 * tracked by a service connection.
 */
package com.taltedex.netskopeclient;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class NSIdpAuthentication {
	/**
	 * Set true by doIdpAuthentication and never cleared in this class; other code resets it
	 * through setIdPAuthInProgressFlag.
	 */
	static private boolean bInProgress = false;
	private static CustomTabsClient mClient;
	private static CustomTabsServiceConnection mConnection;
	
	public static boolean isIdpAuthInProgress() {
		return bInProgress;
	}
	
	public static void setIdPAuthInProgressFlag(boolean bInProgress) {
		NSIdpAuthentication.bInProgress = bInProgress;
	}

    private static String generateAuthenticationUrl(String tenantName, String tenantDomain) {
    	String authUrl;
    	if(tenantDomain.equals("Custom"))
    		authUrl = "https://nsauth-" + tenantName;
    	else
    		authUrl = "https://nsauth-" + tenantName + "." + tenantDomain;
    	authUrl += "/nsauth/client/authenticate";
    	NSLogger.i("IDPCONFIG: auth service post url is " + authUrl);
    	
    	return authUrl;
    }

    /**
     * Builds a body of the form TenantName=acme&UTCEpoch=<seconds since
     * epoch>&OS=Android&source=client, using OS=ChromeOS on a Chromebook.
     */
    private static String generateAuthenticationPostData(String tenantName, String tenantDomain) {
    	boolean bChromeBook = NSApplication.isChromebook();

    	// For a custom host, only the first dot-separated label is sent, so "acme.example.net"
    	// becomes "acme". Input made only of dots splits to an empty array and yields "".
    	if(tenantDomain.equals("Custom")) { 
    		String[] data = tenantName.split("\\.");
    		if(data != null && data.length >= 1)
    			tenantName = data[0];
    		else
    			tenantName = "";
    	}

    	String postData = "TenantName=" + tenantName;
    	postData += "&UTCEpoch=";
    	postData += Long.toString(System.currentTimeMillis()/1000);
    	postData += "&OS=";
    	postData += (bChromeBook) ? "ChromeOS" : "Android";
    	postData += "&source=client";
    	NSLogger.i("IDPCONFIG: auth service post data is " + postData);
    	return postData;
    }
    
	/**
	 * Applies the same reduction as the post data: the first label for "Custom", and the unchanged
	 * name for any other domain.
	 */
	private static String findTenantName(String tenantName, String tenantDomain) {
    	String tenant = tenantName;
    	if (tenantDomain.equals("Custom")) { 
    		String[] data = tenantName.split("\\.");
    		if (data != null && data.length >= 1) {
    			tenant = data[0];
    		}
    		else {
    			tenant = "";
    		}
    	}
    	return tenant;
	}

	/**
	 * Carries the raw tenant text and domain into a worker. run derives the URL, tenant and body
	 * from this one pair so all three agree. The thread it runs on must not already have a Looper.
	 */
	protected static class AuthenticationRunnable implements Runnable {
		private String mTenant;
		private String mDomain;

		public AuthenticationRunnable(String tenant, String domain) {
			mTenant = tenant;
			mDomain = domain;
		}
		
		@Override
		public void run() {
    		// Installed before any work so that an exception thrown during sign-in setup on this
    		// thread goes to NSUncaughtExceptionHandler.
    		Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
			String postUrl = generateAuthenticationUrl(mTenant, mDomain);
			String tenantName = findTenantName(mTenant, mDomain);
			String postData = generateAuthenticationPostData(mTenant, mDomain);
			doIdpAuthentication(postUrl, tenantName, postData);
		}
	}
	
	public static void doIdpAuthentication(String postUrl, String tenantName, String postData) {
		NSLogger.i("IDPCONFIG starting doIdpAuthentication");
		setIdPAuthInProgressFlag(true);
		// The login activity is finished first. getInstance is non-null only between that
		// activity's onStart and onStop.
		if(NSLoginActivity.getInstance() != null)
			NSLoginActivity.getInstance().finish();
		
		// Looper.prepare throws if the current thread already has a Looper, so this method can run
		// only once per thread and never on the main thread.
		Looper.prepare();  // prepare a looper for the current thread
		
		// The page is built before the branch, so it is written even when the webview path below
		// uses postUrl and postData instead.
		Uri uri = prepareIdpLoginUri(postUrl, tenantName);

		int chromeOsVersion = NSApplication.getChromeOSVersion();
		// Example: a Chromebook reporting 108, or CHROMEOS_VERSION_UNKNOWN, takes the webview. One
		// reporting 107 or lower takes the Custom Tab routed through the ARC intent helper.
		if (NSApplication.isChromebook() && 
		    (chromeOsVersion > 107 || chromeOsVersion == NSApplication.CHROMEOS_VERSION_UNKNOWN)) {
			NSLogger.i("IDPCONFIG: launch webview for ChromeOS");
			Intent intent = new Intent(NSApplication.getInstance().getApplicationContext(), 
                                                   NSWebviewActivity.class);
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(NSWebviewActivity.HTTP_METHOD, "POST");
			intent.putExtra(NSWebviewActivity.HTTP_URL, postUrl);
			intent.putExtra(NSWebviewActivity.HTTP_POST_DATA, postData);
			NSApplication.getInstance().getApplicationContext().startActivity(intent);
		} else {
			CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (NSApplication.isChromebook()) {
				NSLogger.i("IDPCONFIG: launching custom table for ChromeOS");
				// On ChromeOS the tab intent is pinned to the ARC intent helper package rather
				// than resolved among Android apps.
				customTabsIntent.intent.setPackage(NSIdpProvisioning.ARC_INTENT_HELPER);
			}
			else {
				NSLogger.d("IDPCONFIG:launching custom table for android");
			}
			try {
				// If launching throws, for example when no Custom Tabs browser is present, the
				// catch logs it and the service binding below is skipped.
				customTabsIntent.launchUrl(NSApplication.getInstance().getApplicationContext(), uri);
				
				//Setup the service connection to track the custom tab client
				mConnection = new CustomTabsServiceConnection() {
					@Override
					public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
						mClient = client;
						NSLogger.d("IDPCONFIG: custom tab service conntected. client=" + mClient);
					}

					@Override
					public void onServiceDisconnected(ComponentName componentName) {
						NSLogger.d("IDPCONFIG: custom  tab service disconnected");
						mClient = null;
					}
				};
				
				//Bind to the service so that we get notifications
				CustomTabsClient.bindCustomTabsService(NSApplication.getInstance().getApplicationContext(), 
                                                                       NSIdpProvisioning.CHROME_BROWSER, mConnection);
				
			} catch(Exception e)  {
				NSLogger.e("IDPCONFIG: No browser found for custom tab:" + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * Fills the placeholders _url_, _tenant_name_, _utc_epoch_ and _os_ in template.html. The
	 * result is saved as caching/saml_page.html under the files directory, overwriting any earlier
	 * page. Returns null if reading or writing fails.
	 */
	private static Uri prepareIdpLoginUri(String url, String tenant) {
		File samlFile = null;
		Uri uri = null;
		try {
			BufferedWriter bw;
		    File internalPathDir = new File(NSApplication.getInstance().getApplicationContext().getFilesDir(), "caching");
		    if (!internalPathDir.exists()) {
		    	internalPathDir.mkdir();
		    }
			samlFile = new File (internalPathDir, NSIdpProvisioning.SAML_PAGE_FILE);
		    if (!samlFile.exists()) {
		        samlFile.createNewFile();
		    }
			StringBuilder builder = new StringBuilder();
			AssetManager assetManager = NSApplication.getInstance().getApplicationContext().getAssets();
		    InputStream templateStream = assetManager.open("template.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(templateStream, StandardCharsets.UTF_8));
			String line = null;
			// readLine strips line terminators, so the template lines are joined into a single
			// line.
			while((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			String content = builder.toString();
			content = content.replace("_url_", url);
			content = content.replace("_tenant_name_", tenant);
			// This epoch is read separately from the one in the post data, so the two values can
			// differ by a second.
			content = content.replace("_utc_epoch_", Long.toString(System.currentTimeMillis()/1000));
			content = content.replace("_os_", (NSApplication.isChromebook()) ? "ChromeOS" : "Android");
			bw = new BufferedWriter(new FileWriter(samlFile, false));
			bw.write(content);
			bw.close();
		}catch (Exception e) {
			NSLogger.e("IDPCONFIG: failed to save saml page to file. Error:" + Log.getStackTraceString(e));
			return null;
		}
		// getUriForFile requires NS_FILE_PROVIDER_AUTHORITY to match a FileProvider declared for
		// this app whose paths cover the caching directory.
		uri = FileProvider.getUriForFile(NSApplication.getInstance().getApplicationContext(), 
		 			NSIdpProvisioning.NS_FILE_PROVIDER_AUTHORITY, samlFile);
		Context context = NSApplication.getInstance().getApplicationContext();
		// Other apps cannot read a content URI without a grant, so each package that may render
		// the page gets read access.
		context.grantUriPermission(NSIdpProvisioning.CHROME_BROWSER, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission(NSIdpProvisioning.EDGE_BROWSER, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.grantUriPermission(NSIdpProvisioning.ARC_INTENT_HELPER, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return uri;
	}
	
	/**
	 * Dismisses any login progress dialog, then shows a network-error dialog on the main
	 * activity's UI thread; its OK button only closes the dialog.
	 */
	private static void showDownloadError() {
		MainActivity.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
				NSLoginActivity.dismissProgressBar();
				MainActivity mainActivity = MainActivity.getMainActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				LayoutInflater inflater = mainActivity.getLayoutInflater();
				View view = inflater.inflate(R.layout.alert_dialog_layout, null);
				TextView textView = view.findViewById(R.id.download_error_msg);
				textView.setText(R.string.check_network_connection);
				builder.setView(view);
				final AlertDialog dialog = builder.create();
				dialog.show();
				Button dialogOkButton = view.findViewById(R.id.ok_button);
				dialogOkButton.setText(R.string.ok);
				dialogOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}	
		});
	}
}
