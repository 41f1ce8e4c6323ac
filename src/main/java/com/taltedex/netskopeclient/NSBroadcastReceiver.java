/*
 * Reacts to system and management broadcasts by starting or steering NSAgentService through
 * foreground-service intents. onReceive checks the intent action. On boot it deletes a cached DNS
 * file, and on boot or the periodic-check action it starts the service on a worker thread if
 * branding data exists. Install or upgrade events for this package start the tunnel and return
 * early, and the install referrer's query parameters become service extras. Managed-configuration
 * and app-restriction broadcasts become host, token and email extras. With the save-battery
 * preference on, screen off and on spawn ScreenOffRunnable and ScreenOnRunnable, which coordinate
 * through static running flags, the stored thread references and a persisted "connected before
 * sleeping" flag.
 */
package com.taltedex.netskopeclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSBroadcastReceiver extends BroadcastReceiver {
	protected static final String LOG_TAG = "NSBroadcastReceiver";

	/**
	 * Action strings for the management broadcasts; onReceive matches them with contentEquals
	 * against the incoming action.
	 */
	protected static final String LANRILOR_MGMT_CONFIG_ACTION = "com.lanrilor.android.MANAGEMENT_CONFIG_ACTION";
	protected static final String LANRILOR_MGMT_STATUS_ACTION = "com.lanrilor.android.MANAGEMENT_STATUS_ACTION";
	protected static final String APP_RESTRICTION_CONFIG_ACTION = Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED;

	/**
	 * Extra keys read from those broadcasts: the configuration JSON string and the boolean status.
	 */
	protected static final String LANRILOR_MANAGED_CONFIGURATION = "managed_configuration";
	protected static final String LANRILOR_MANAGEMENT_STATUS_CHANGED = "management_status_change";

	/**
	 * Returns true only when the private files directory exists and
	 * NSAgentService.isBrandingAvailable returns 0 for nsbranding.json inside it; any other return
	 * code, or a missing directory, gives false.
	 */
	static boolean isBrandingAvailable(Context ctx) {
		// java.io.File normalizes the path and drops the appended slash, so getPath gives the bare
		// directory and a separator is added again before the file name.
		File dir = new File(ctx.getFilesDir() + "/");
		NSLogger.i("Private dir " + dir.getPath());
		if (dir.isDirectory()) {
			NSLogger.i("Private dir"+dir.getPath()+" is present.");
			String brandfilepath = dir.getPath()+"/nsbranding.json";
			// A return code of 0 is the only value taken as success.
			if (0 == NSAgentService.isBrandingAvailable(brandfilepath)) {
				NSLogger.i("isBrandingAvailable true");
				return true;
			} else {
				NSLogger.i("isBrandingAvailable false");
			}
			return false;
		} else {
			NSLogger.i("Private dir : " + dir.getPath() + " is not present.");
			return false;
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		NSLogger.d(LOG_TAG +" Broadcast Message " + intent.getAction());

		// Remove the local DNS cache on boot
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// The DNS cache file sits in the cache directory and is removed only on boot; a failed
			// delete is only logged and the remaining handlers still run.
			File dir = new File(ctx.getCacheDir() + "/");
			String dnscachefile = dir.getPath() + "/npaDnsCache.tmp";
			File file = new File(dnscachefile);
            if (file.exists()) {
                if (file.delete()) {
                    NSLogger.i("Removed local DNS Cache " + dnscachefile);
                } else {
                    NSLogger.i("Removed local DNS Cache " + dnscachefile + " failed");
                }
            }
        }

        /** start the agent service when this package has been installed or upgraded */
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) &&
                (ctx.getPackageName().equals(intent.getDataString().substring("package:".length()))))) {
            // MY_PACKAGE_REPLACED always qualifies, while the generic package actions qualify only
            // when the data string minus its "package:" prefix equals this app's package name,
            // e.g. "package:com.taltedex.netskopeclient" matches.
            try {
                Intent agentIntent = new Intent(ctx, NSAgentService.class);
                // The start is flagged with START_TUNNEL_BY_EXTERNAL_EVENT so the service can tell
                // it apart from other start requests.
                agentIntent.putExtra(NSIntentCmd.START_TUNNEL_BY_EXTERNAL_EVENT, true);
                if (ctx.startForegroundService(agentIntent) == null) {
                    NSLogger.i("failure to start NS Agent service " + intent.getAction());
                } else {
                    NSLogger.i("successful to start NS Agent service " + intent.getAction());
                }
                // Returning skips every later handler for this broadcast; if
                // startForegroundService throws, the catch only logs and processing falls through
                // to the checks below.
                return;
            } catch (Exception e){
                NSLogger.i("startForegroundService fail because of the exception " + e.getMessage());
            }
        }

		// with the save battery flag the tunnel is disconnected on screen off and reconnected on screen on
		NSPreferences preferences = new NSPreferences(ctx.getApplicationContext());
		// Read on every broadcast but consulted only for the two screen actions.
		boolean saveBatteryFlag = preferences.getSaveBatteryFlag();
		NSLogger.d("NSBroadcastReceiver Save battery flag=" + saveBatteryFlag);

		// The screen work gets its own thread because it polls, joins and sleeps for seconds,
		// which would block the main thread that onReceive runs on.
		if (saveBatteryFlag && (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {
			(new Thread() {
				public void run() {
					// wait up to 5 seconds for the service instance to come up
					for (int retries = 50; NSAgentService.getInstance() == null && retries > 0; retries--) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {}
					}

					// Both branches share one pattern: skip if a thread of the same kind is
					// running, wait up to 15 seconds for the opposite thread, then recheck the
					// real screen state with isScreenOn so a quick off/on toggle does not act on a
					// stale event.
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						NSLogger.ii(LOG_TAG+" SCREEN OFF...");
						if (false == isScreenOffThreadRunning) {
							// screen off thread cannot run at same time as screen on thread
							if (isScreenOnThreadRunning) {
								try {
									NSLogger.d(LOG_TAG+" wait for SCREEN ON thread to finish...");
									
									// join with a timeout returns after 15000 ms even if the
									// screen-on thread has not finished.
									screenOnThread.join(15000);

									NSLogger.d(LOG_TAG+" wait for SCREEN ON thread to finish...done");
								} catch (Exception exp) {
								}
							}

							// check if screen is still off
							if (!isScreenOn()) {
								// The reference is kept so a later screen-on event can join on
								// this thread.
								screenOffThread = new Thread(new ScreenOffRunnable());
								screenOffThread.start();
							} else {
								NSLogger.d(LOG_TAG+" screen no longer in OFF state, not to disconnect tunnel");
							}
						} else {
							NSLogger.d(LOG_TAG+" SCREEN OFF thread already running..");
						}
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						NSLogger.ii(LOG_TAG+" SCREEN ON...");
						if (false == isScreenOnThreadRunning) {
							// screen on thread cannot run at same time as screen off thread
							if (isScreenOffThreadRunning) {
								try {
									NSLogger.d(LOG_TAG+" wait for SCREEN OFF thread to finish...");

									// Same bounded wait as above, here for the screen-off thread
									// that may still be stopping the tunnel.
									screenOffThread.join(15000);

									NSLogger.d(LOG_TAG+" wait for SCREEN OFF thread to finish...done");
								} catch (Exception exp) {
								}
							}

							// check if screen is still on
							if (isScreenOn()) {
								// Stored so a later screen-off event can join on it.
								screenOnThread = new Thread(new ScreenOnRunnable());
								screenOnThread.start();
							} else {
								NSLogger.d(LOG_TAG+" screen no longer in ON state, not to connect tunnel");
							}
						} else {
							NSLogger.d(LOG_TAG+" SCREEN ON thread already running..");
						}
					}

				}
			}).start();
		}

		// The application context is captured for the worker thread, since the receiver's context
		// is only meant for use during onReceive.
		final Context appContext = ctx.getApplicationContext();
		// Boot and the custom periodic-check action both start the service only when branding data
		// exists; the check touches files, so it runs on a separate thread.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("com.taltedex.netskopeclient.PERIODIC_CHECK")) {
			new Thread(new Runnable() {
				public void run() {
					if (isBrandingAvailable(appContext)) {
						// start service and connect
						NSNetworkMonitor.startNSAgentService(appContext.getApplicationContext(), null);
					}
				}
			}).start();
		}

		// The referrer branch always ends in a return, so none of the management checks below run
		// for it.
		if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			String referrer = intent.getStringExtra(NSIntentCmd.PLAY_STORE_REFERRER_KEY);
			if (referrer != null) {
				// Prefixing a placeholder URL makes the referrer a query string Uri can parse;
				// only %3D and %26 are decoded first so the parameters split, e.g.
				// utm_source%3Dabc%26utm_medium%3Dxyz becomes ?utm_source=abc&utm_medium=xyz.
				String referrerUrl = "http://dummy.com?" + referrer;

				referrerUrl = referrerUrl.replace("%3D", "=");
				referrerUrl = referrerUrl.replace("%26", "&");

				Uri referrerUri = Uri.parse(referrerUrl);
				NSLogger.i("Referrer dummy url received");
				NSLogger.i("utm_source " + referrerUri.getQueryParameter("utm_source"));
				NSLogger.i("utm_medium " + referrerUri.getQueryParameter("utm_medium"));
				// Term and campaign are logged only as present or missing, unlike source and
				// medium, whose values are logged.
				NSLogger.i("utm_term " + (referrerUri.getQueryParameter("utm_term") != null ? "present" : "missing"));
				NSLogger.i("utm_campaign " + (referrerUri.getQueryParameter("utm_campaign") != null ? "present" : "missing"));

		        try {
		            Intent agentIntent = new Intent(ctx, NSAgentService.class);
		            // Mapping is source to nscloud, medium to tid, term to ukey and campaign to
		            // activationKey; getQueryParameter returns null for an absent parameter, so
		            // such extras are put as null.
		            agentIntent.putExtra("nscloud", referrerUri.getQueryParameter("utm_source"));
		            agentIntent.putExtra("tid", referrerUri.getQueryParameter("utm_medium"));
		            agentIntent.putExtra("ukey", referrerUri.getQueryParameter("utm_term"));
		            agentIntent.putExtra("activationKey", referrerUri.getQueryParameter("utm_campaign"));
		            if (ctx.startForegroundService(agentIntent) == null) {
		                NSLogger.i("com.android.vending.INSTALL_REFERRER failed to start NS Agent service");
		            } else {
		                NSLogger.i("com.android.vending.INSTALL_REFERRER successed to start NS Agent service");
		            }
		        } catch (Exception e){
                    NSLogger.i("startForegroundService fail because of the exception " + e.getMessage());
		        }
			}
            else {
				NSLogger.e("referrer is null");
			}
			return;
		}

		// Only one of these three actions can match; the configuration JSON is passed on unparsed.
		if (intent.getAction().contentEquals(LANRILOR_MGMT_CONFIG_ACTION)) {
			/**
			 * Expected form: {"configuration":[{"name":"User Email Address", "value":...},
			 * {"name":"token", "value":...}, {"name":"host", "value":...}]}
			 */
			String lanrilorConfig = intent.getStringExtra(LANRILOR_MANAGED_CONFIGURATION);
			handleLanrilorManagementConfiguration(ctx, lanrilorConfig);
		} else if (intent.getAction().contentEquals(LANRILOR_MGMT_STATUS_ACTION)) {
			// A missing status extra reads as false.
			boolean status = intent.getBooleanExtra(LANRILOR_MANAGEMENT_STATUS_CHANGED, false);
			handleLanrilorManagementStatusChanged(ctx, status);
		} else if (intent.getAction().contentEquals(APP_RESTRICTION_CONFIG_ACTION)) {
			handleAppRestrictionChanged(ctx);
		}
	}

	/**
	 * Starts the agent service from managed app restrictions, using either a tenant or a host,
	 * token and email set, and stores the values in preferences so an unchanged broadcast does not
	 * restart it. A non-empty tenant takes precedence and returns without reading the other keys;
	 * a null or empty tenant falls through to the email path.
	 */
	public static void handleAppRestrictionChanged(Context context) {
		NSPreferences pref = new NSPreferences(NSApplication.getInstance().
				getApplicationContext());

		RestrictionsManager restrictionsManager =
				(RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		if (restrictionsManager == null) {
			NSLogger.e("Failed to get RestrictionsManager");
			return;
		}

		Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

		if (appRestrictions == null) {
			NSLogger.e("Failed to get appRestrictions");
			return;
		}

		if (appRestrictions.containsKey("tenant")) {
			String tenant = appRestrictions.getString("tenant");
			NSLogger.i("IDPCONFIG received mdm config tenant="+tenant);

			if (tenant != null && !tenant.equals("")) {
				String tenantFromMDM = pref.getStringKeyValue("tenant_name_from_mdm");
				// Only a tenant that differs from the stored one starts the service; a repeated
				// tenant returns without action.
				if (!tenantFromMDM.equals(tenant)) {
					pref.setStringKeyValue("tenant_name_from_mdm", tenant);
					// start service and connect
					Intent serviceIntent = new Intent(context, NSAgentService.class);
					serviceIntent.putExtra(NSIntentCmd.CONFIG_TENANT, tenant);
					serviceIntent.putExtra(NSIntentCmd.APPRESTRICTION_CONFIG_TENANT, "");
					context.startForegroundService(serviceIntent);
				}
				return;
			}
		}
		NSLogger.i("Getting branding info from apprestriction change");

		String email = "";
		String host = "";
		String token = "";
		// Email, host and token must each be present as keys; a missing one returns before
		// anything is stored or started.
		if (appRestrictions.containsKey("User Email Address")) {
			email = appRestrictions.getString("User Email Address");
		} else {
			NSLogger.e("Failed to get email from appRestrictions");
			return;
		}
		if (appRestrictions.containsKey("host")) {
			host = appRestrictions.getString("host");
		} else {
			NSLogger.e("Failed to get host from appRestrictions");
			return;
		}
		if (appRestrictions.containsKey("token")) {
			token = appRestrictions.getString("token");
		} else {
			NSLogger.e("Failed to get tokens from appRestrictions");
			return;
		}

		// Empty values are rejected as well as missing keys.
		if (email.length() == 0 || token.length() == 0 || host.length() == 0) {
			NSLogger.e("App restriction is invalid.");
			return;
		}

		// If the same info was received before, do nothing
		String emailPreviousValue = pref.getStringKeyValue("email_from_mdm");
		String tokenPreviousValue = pref.getStringKeyValue("token_from_mdm");
		String hostPreviousValue = pref.getStringKeyValue("host_from_mdm");
		if (email.equals(emailPreviousValue) && token.equals(tokenPreviousValue) &&
				host.equals(hostPreviousValue)) {
			NSLogger.i("no changes in app restrictions, skip.");
			return;
		}
		// Values are stored before the service start, so a repeat broadcast with the same triple
		// is skipped even if the start below fails.
		pref.setStringKeyValue("email_from_mdm", email);
		pref.setStringKeyValue("token_from_mdm", token);
		pref.setStringKeyValue("host_from_mdm", host);

		// start service and connect
		Intent serviceIntent = new Intent(context, NSAgentService.class);
		serviceIntent.putExtra(NSIntentCmd.CONFIG_HOST, host);
		serviceIntent.putExtra(NSIntentCmd.CONFIG_TOKEN, token);
		serviceIntent.putExtra(NSIntentCmd.USER_EMAIL_ID, email);
		// LANRILOR_CONFIG is added with an empty value, as in the managed-configuration handler.
		serviceIntent.putExtra(NSIntentCmd.LANRILOR_CONFIG, "");
		if (appRestrictions.containsKey(NSMDMKey.ENCRYPTION_TOKEN)) {
			serviceIntent.putExtra(NSIntentCmd.ENCRYPTION_TOKEN,
					appRestrictions.getString(NSMDMKey.ENCRYPTION_TOKEN));
		}
		if (appRestrictions.containsKey(NSMDMKey.ENROLLMENT_TOKEN)) {
			serviceIntent.putExtra(NSIntentCmd.ENROLLMENT_TOKEN,
					appRestrictions.getString(NSMDMKey.ENROLLMENT_TOKEN));
		}
		if (appRestrictions.containsKey(NSMDMKey.INSTALL_TAGS)) {
			String installtag = appRestrictions.getString(NSMDMKey.INSTALL_TAGS);
			serviceIntent.putExtra(NSIntentCmd.INSTALL_TAGS, installtag);
			// Install tags go both into the intent and into an intermediate file written through
			// NSAgentService.writeToFile.
			NSAgentService.writeToFile(installtag, NSMDMKey.INSTTAGS_INTERMEDIATE_FILE, context);
		}
		// save enrollment tokens into NSPreferences
		NSPreferences nsPreferences = new NSPreferences(context.getApplicationContext());
		// Stored whether or not the keys exist; Bundle.getString returns null for a missing key.
		nsPreferences.setEncryptionToken(appRestrictions.getString(NSMDMKey.ENCRYPTION_TOKEN));
		nsPreferences.setEnrollmentToken(appRestrictions.getString(NSMDMKey.ENROLLMENT_TOKEN));

		context.startForegroundService(serviceIntent);
	}

	/**
	 * Parses the "configuration" array of name/value objects, matching names case-insensitively,
	 * so a later duplicate overwrites an earlier one. It then starts the service with host, token
	 * and email. Fewer than three entries or any missing name returns without starting, and
	 * malformed JSON ends in the JSONException catch.
	 */
	protected void handleLanrilorManagementConfiguration(Context ctx, String lanrilorConfig) {
		String nshost = null, nstoken = null, nsemailid = null;

		NSLogger.i("Lanrilor app configuration json received");

		try {
			JSONObject jsonObject = new JSONObject(lanrilorConfig);
			JSONArray jsonArray = jsonObject.getJSONArray("configuration");

			NSLogger.i("Lanrilor config array received");
			int len = jsonArray.length();
			NSLogger.i("Aitwatch config count " + len);
			// len - 3 < 0 means fewer than three entries; extra entries with other names are
			// allowed and ignored.
			if (len - 3 < 0) {
				NSLogger.e("Insufficient param counts, must be 3.");
				return;
			}

			for (int i = 0; i < len; i++) {
				JSONObject configEntry = jsonArray.getJSONObject(i);
				String key = configEntry.getString("name");

				if (key != null) {
					if (key.compareToIgnoreCase("User Email Address") == 0) {
						nsemailid = configEntry.getString("value");
						NSLogger.i("email: " + nsemailid);
					} else if (key.compareToIgnoreCase("token") == 0) {
						nstoken = configEntry.getString("value");
						NSLogger.i("token: received");
					} else if (key.compareToIgnoreCase("host") == 0) {
						nshost = configEntry.getString("value");
						NSLogger.i("host: " + nshost);
					}
				}
			}

			// Checked in the order email, token, host; only the first missing value is logged.
			if (nsemailid == null) {
				NSLogger.e("Lanrilor invalid config, email is missing");
				return;
			} else if (nstoken == null) {
				NSLogger.e("Lanrilor invalid config, token is missing");
				return;
			} else if (nshost == null) {
				NSLogger.e("Lanrilor invalid config, host is missing");
				return;
			}

			try {
				NSLogger.i("Passing Lanrilor Param to NSAgentService");
				// pass host, token and email to the agent service
				Intent serviceIntent = new Intent(ctx, NSAgentService.class);
				serviceIntent.putExtra(NSIntentCmd.CONFIG_HOST, nshost);
				serviceIntent.putExtra(NSIntentCmd.CONFIG_TOKEN, nstoken);
				serviceIntent.putExtra(NSIntentCmd.USER_EMAIL_ID, nsemailid);
				serviceIntent.putExtra(NSIntentCmd.LANRILOR_CONFIG, "");
				if (ctx.startForegroundService(serviceIntent) == null) {
					NSLogger.i("managed_configuration failed to start NS Agent service");
				} else {
					NSLogger.i("managed_configuration successed to start NS Agent service");
				}
			} catch (Exception e){
				NSLogger.i("startForegroundService fail because of the exception " + e.getMessage());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only logs the new status; no other code here reacts to it.
	 */
	protected void handleLanrilorManagementStatusChanged(Context ctx, boolean status) {
		NSLogger.i("Lanrilor status state " + status);
	}
	
	/**
	 * Whether the device is in an interactive state.
	 */
	static boolean isScreenOn() {
		// Uses the application singleton's PowerManager, so the worker threads can call this
		// without a receiver context.
		PowerManager pm = (PowerManager) NSApplication.getInstance().getSystemService(
				Context.POWER_SERVICE);
		return pm.isInteractive();
	}

	// Boolean to indicate if screen off runnable thread is running
	protected static boolean isScreenOffThreadRunning = false;
	// Boolean to indicate if screen on runnable thread is running
	protected static boolean isScreenOnThreadRunning = false;
	
	// screen off thread
	protected static Thread screenOffThread = null;
	// screen on thread
	protected static Thread screenOnThread = null;
	/**
	 * 
	 * Screen Off thread runnable
	 * 
	 */
	static class ScreenOffRunnable implements Runnable {
		/**
		 * Screen Off runnable
		 */
		public void run() {

			// set default exception handler to handle force close
			Thread.currentThread().setUncaughtExceptionHandler(
					new NSUncaughtExceptionHandler());

			// Cleared again on both exit paths below, including the early return.
			isScreenOffThreadRunning = true;
			NSLogger.d(LOG_TAG+" SCREEN OFF thread... start");
			
			// give a pending screen on action a chance to show up
			// sleep for 3 seconds
			try {
				Thread.sleep(3000);
			} catch (Exception exp) {
			}

			boolean shouldWait = true;
			
			NSAgentService agentService = NSAgentService.getInstance();
			NSPreferences preferences = new NSPreferences(NSApplication.getInstance().
					getApplicationContext());
			// tunnel has already been stopped for save battery mode
			if (preferences.getTunnelConnectedBeforeSleepingFlag() == true) {
				isScreenOffThreadRunning = false;
				return;
			}

			// With no service instance nothing is stopped, and the wait loop below is skipped
			// because agentService is null.
			if (agentService != null) {
				// Disconnect tunnel and set disable status
				try {
					// 0: user status disabled
					if (agentService.getUserStatus() != 0) {
						
						NSLogger.ii(LOG_TAG + " SCREEN OFF..., trying to disconnect tunnel");
						
						// set save battery mode to start tunnel multi second stop
						agentService.setSaveBatteryMode(1);
						// set the flag that tunnel was connected before sleeping
						preferences.setTunnelConnectedBeforeSleepingFlag(true);
						// The flag is written before stopTunnel, so a later screen-on pass
						// reconnects even if the stop call throws.
						agentService.stopTunnel(13);	
					} else {
						
						NSLogger.ii(LOG_TAG + " SCREEN OFF "
								+ "tunnel in disabled status");
						
						// set the flag that tunnel is in disable status
						preferences.setTunnelConnectedBeforeSleepingFlag(false);
						
						// A disabled tunnel needs no stop, so the wait is skipped.
						shouldWait = false;
					}
				} catch (Exception exp) {
					// An exception leaves shouldWait true, so the loop below still polls the
					// tunnel status.
					NSLogger.i("stopTunnel exception:"+ exp.toString());
				}
			}
			
			// Wait for 5 seconds for tunnel stop
			int retries = 50;
			// Polls at most 50 times at 100 ms and exits as soon as the status is anything other
			// than CONNECTED.
			while ( shouldWait && 
					null != agentService && 
					agentService.getNSTunnelStatus() == NSTunnelStatus.NSTUNNEL_CONNECTED && retries > 0) {
				// sleep for 100 milliseconds and try again
				try {
					Thread.sleep(100);
				} catch (Exception exp) {
				}
				retries--;
			}

			NSLogger.d(LOG_TAG+" SCREEN OFF thread... done");
			isScreenOffThreadRunning = false;
		}
	}

	/**
	 * 
	 * Screen On thread runnable
	 * 
	 */
	static class ScreenOnRunnable implements Runnable {
		/**
		 * Screen ON runnable
		 */
		public void run() {

			// set default exception handler to handle force close
			Thread.currentThread().setUncaughtExceptionHandler(
					new NSUncaughtExceptionHandler());

			// Unlike the screen-off pass there is no initial delay; the decision rests only on the
			// persisted flag.
			isScreenOnThreadRunning = true;
			

			NSPreferences preferences = new NSPreferences(NSApplication.getInstance().
					getApplicationContext());
			// check if tunnel connected flag is set to true if yes, trigger saveBatteryOn=0
			boolean startTunnelConnectedBeforeSleepingFlag =
					preferences.getTunnelConnectedBeforeSleepingFlag();
			
			NSLogger.d(LOG_TAG+" SCREEN ON thread... startTunnelConnectedBeforeSleepingFlag="
					+ startTunnelConnectedBeforeSleepingFlag);

			// Acts only when a screen-off pass recorded that it disconnected a connected tunnel.
			if (startTunnelConnectedBeforeSleepingFlag == true) {
				
				NSLogger.ii(LOG_TAG + " SCREEN ON...trying to connect tunnel");
				
				// set save battery mode to start tunnel service
				if (null != NSAgentService.getInstance())
					NSAgentService.getInstance().setSaveBatteryMode(0);

				// start tunnel
				final Context appContext = NSApplication.getInstance().getApplicationContext();
				// The start request is sent even when no instance exists; in that case only
				// setSaveBatteryMode(0) above is skipped.
				Intent serviceIntent = new Intent(appContext, NSAgentService.class);
				serviceIntent.putExtra(NSIntentCmd.USER_INITIATED_ACTION, true);
				appContext.startForegroundService(serviceIntent);
				
				// reset flag
				preferences.setTunnelConnectedBeforeSleepingFlag(false);
			
				// Looked up again after the start request; if still null, the wait loop does not
				// run.
				NSAgentService agentService = NSAgentService.getInstance();
				
				// Wait for 5 seconds for tunnel connection to get established
				int retries = 50;
				NSLogger.d(LOG_TAG+" SCREEN ON...waiting for tunnel to be connected");
				// Leaves early once the status reaches CONNECTED, or after 50 polls of 100 ms.
				while ( null != agentService && 
						agentService.getNSTunnelStatus() != NSTunnelStatus.NSTUNNEL_CONNECTED && 
						retries > 0) {
					// sleep for 100 milliseconds and try again
					try {
						Thread.sleep(100);
					} catch (Exception exp) {
					}
					retries--;
				}
				NSLogger.d(LOG_TAG+" SCREEN ON...waiting for tunnel to be connected DONE");
			} else {
				NSLogger.ii(LOG_TAG + " SCREEN ON...no action");
			}

			NSLogger.d(LOG_TAG+" SCREEN ON thread... end");
			// Cleared only after the wait, so a screen-off event arriving meanwhile joins on this
			// thread first.
			isScreenOnThreadRunning = false;
		}
	}

}
