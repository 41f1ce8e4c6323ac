/*
 * Shows the agent's log settings, app version and configuration details on a preference screen,
 * and passes log level, log location and inner packet dump choices to native code. onCreate places
 * SettingsFragment as the whole content. Its onCreatePreferences fills the value-to-label maps,
 * sets summaries, applies the stored log level and location natively, then calls updateConfigInfo
 * and checkForUpdate. checkForUpdate runs the availability check and any forced update on a
 * two-thread pool and posts visibility changes back through a main-thread Handler. The volatile
 * isConfigUpdating flag is shared by the update click handler, the update callback and the refresh
 * menu. The static set... helpers at the end apply the same stored preferences natively without
 * the screen.
 */
package com.taltedex.netskopeclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NSSettingsActivity extends AppCompatActivity {

    private static final String TAG = "NSClient";
    /**
     * Keys into the default SharedPreferences; findPreference in the fragment looks up on-screen
     * entries by these exact strings, so changing one value breaks the lookup and orphans anything
     * already stored under the old key.
     */
    public static final String SAVE_BATTERY_WHEN_DEVICE_IN_SLEEP_MODE = "prefSaveBattery";
    public static final String LOG_LEVEL_SETTING = "prefDebugLogLevel";
    public static final String CLIENT_VERSION_SETTING = "prefClinetVersion";
    public static final String PKT_DUMP_SETTING = "prefInnerPacketDump";
    public static final String ORG_NAME = "prefOrgName";
    public static final String USER_EMAIL = "prefUserEmail";
    public static final String GATEWAY_NAME = "prefGatewayName";
    public static final String GATEWAY_IP = "prefGatewayIP";
    public static final String CONFIG_NAME = "prefConfigName";
    public static final String DEVICE_CLASS_STATUS = "prefDeviceClassificationStatus";
    public static final String CONFIG_UPDATE_TIMESTAMP = "prefConfigUpdateTimestamp";
    public static final String NPA_STATUS = "prefConfigNPAStatus";
    public static final String ON_PREMISES_CHECK = "prefOnPremisesStatus";
    public static final String TRAFFIC_STEERING_TYPE = "prefTrafficSteeringType";
    public static final String LOG_LOCATION_SETTING = "prefLogLocation";
    public static final String STEERING_CONFIG_NAME = "prefSteeringConfigName";

    public static final String  NS_ON_PREM_DETECTED = "On-Premises";
    public static final String  NS_ON_PREM_REMOTE = "Remote";
    public static final String NS_ON_PREM_NOT_CONFIGURED = "Not Configured";
    public static final String NS_ON_PREM_NA = "N/A";

    /**
     * One agent instance held statically and shared by every fragment and every background task;
     * gateway IP and traffic steering type are read through NSAgentService's static members
     * instead.
     */
    private static final NSAgentService mNSAgentService = new NSAgentService();

    /**
     * Map a stored preference value, such as "4", to its display label. They are filled in
     * onCreatePreferences and refilled each time the screen is built; the same keys are
     * overwritten, so repeats are harmless. A stored value with no entry gives a null summary.
     */
    private static final HashMap<String, String> mLogLevelMap = new HashMap<>();
    private static final HashMap<String, String> mLogLocationMap = new HashMap<>();

    // native methods
    private static native void nativeSetLogLocation(int logLocation);
    /**
     * Implemented in the native library. The int passed is the stored preference string parsed as
     * a number, so the resource values arrays define exactly what native code receives.
     */
    private static native void nativeSetLogLevel(int logLevel);
    /**
     * Receives 1 when the dump is enabled and 0 when it is disabled.
     */
    private static native void nativeEnableInnerPacketDump(int dumpStatus);

    /**
     * Two threads, so a forced update can run while an availability check is still in progress;
     * static, so queued tasks outlive the activity that submitted them.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(2);
    /**
     * Preference visibility and summaries must change on the UI thread, so every background result
     * is posted through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Set while a forced config update is running, so the refresh menu shows a notice instead of checking again
    private static volatile boolean isConfigUpdating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content makes the fragment the only content;
        // onOptionsItemSelected relies on it being fragment 0.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu resource must contain an item with id refresh for the handler below to act.
        inflater.inflate(R.menu.setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        final int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // isConfigUpdating is cleared on the update's own thread, hence volatile.
            if (isConfigUpdating) {
                Toast.makeText(this, getString(R.string.setting_configuration_updating), Toast.LENGTH_LONG).show();
            } else {
                // Assumes the first fragment is the SettingsFragment added in onCreate; an empty
                // list or another fragment type throws here instead of checking.
                SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().getFragments().get(0);
                settingsFragment.checkForUpdate();
            }
            return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the screen from pref_settings and, while resumed, reacts to edits of the log and dump
     * preferences by passing them to native code at once.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Installs the logging crash handler on the thread running this callback, the main
            // thread, so a crash there is logged before default handling.
            Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
            setPreferencesFromResource(R.xml.pref_settings, rootKey);

            Context context = getPreferenceManager().getContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String [] enArray = getResources().getStringArray(R.array.logLevel);
            String [] enIdxArray = getResources().getStringArray(R.array.logLevelValues);

            // The label and value arrays are paired by index, so they must be the same length and
            // in the same order; a shorter values array throws here.
            for (int i = 0; i < enArray.length;i++) {
                String idx = enIdxArray[i];
                String desc = enArray[i];
                mLogLevelMap.put(idx, desc);
            }

            String [] logLocEnArray = getResources().getStringArray(R.array.logLocation);
            String [] logLocEnIdxArray = getResources().getStringArray(R.array.logLocationValues);

            // Same pairing rule for the log location arrays.
            for (int i = 0; i < logLocEnArray.length;i++) {
                String idx = logLocEnIdxArray[i];
                String desc = logLocEnArray[i];
                mLogLocationMap.put(idx, desc);
            }

            // Update version info
            Preference versionPref = findPreference(CLIENT_VERSION_SETTING);
            // The instanceof check also covers a missing entry, since findPreference then returns
            // null; the summary is simply left unset.
            if (versionPref instanceof EditTextPreference) {
                EditTextPreference versionEditTextPref = (EditTextPreference) versionPref;
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    versionEditTextPref.setSummary("Version: " + info.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    NSLogger.e("Error retrieving app version" + e);
                }
            }

            // Update log level info
            Preference logLevelPref = findPreference(LOG_LEVEL_SETTING);
            // Unlike the version entry, this one must exist or setSummary throws. An unset
            // preference defaults to "4", which is both shown through the map and parsed; a
            // non-numeric stored value makes parseInt throw.
            logLevelPref.setSummary(mLogLevelMap.get(sharedPreferences.getString(LOG_LEVEL_SETTING, "4")));
            int logLevel = Integer.parseInt(
                    sharedPreferences.getString(LOG_LEVEL_SETTING, "4"));
            // Applied every time the screen is built, so native code matches the stored level even
            // if the user never changes it.
            nativeSetLogLevel(logLevel);

            // Update log location info
            Preference logLocationPref = findPreference(LOG_LOCATION_SETTING);
            // Same as the log level above, with "1" as the default value.
            logLocationPref.setSummary(mLogLocationMap.get(sharedPreferences.getString(LOG_LOCATION_SETTING, "1")));
            int loglocation = Integer.parseInt(
                    sharedPreferences.getString(LOG_LOCATION_SETTING, "1"));
            nativeSetLogLocation(loglocation);

            // Summaries are first filled from what is already known; checkForUpdate later calls
            // updateConfigInfo again once its background check returns.
            updateConfigInfo();
            checkForUpdate();
        }

        /**
         * Copies agent values into NSPreferences, then sets each summary from NSPreferences.
         * Gateway name, config name, org name and user email are fetched from the agent only when
         * the stored value is empty, so once set they persist. The other values are refreshed on
         * every call. It touches preferences, so it must run on the main thread.
         */
        public void updateConfigInfo() {
            NSPreferences pref = new NSPreferences(getPreferenceManager().getContext());

            // Populate shared preference, which will populate UI
            if (pref.getGatewayName().isEmpty()) {
                String gtwName = mNSAgentService.getGatewayName();
                pref.SetGatewayName(gtwName);
            }

            if (pref.getConfigName().isEmpty()) {
                String cfgName = mNSAgentService.getConfigName();
                pref.SetConfigName(cfgName);
            }

            if (pref.getOrgName().isEmpty()) {
                String orgName = mNSAgentService.getOrgName();
                pref.SetOrgName(orgName);
            }

            if (pref.getUserEmail().isEmpty()) {
                String userEmail = mNSAgentService.getUserEmail();
                pref.SetUserEmail(userEmail);
            }

            pref.SetDeviceClassificationStatus(mNSAgentService.getDeviceClassificationStatus());
            // An agent result of 1 picks the custom label and any other value picks the plain one;
            // the label becomes the prefix of the status summary below.
            pref.SetDeviceClassificationLabel(mNSAgentService.isCustomDCEnabled() == 1 ? "Custom Device Classification" : "Device Classification");
            String steeringConfigName = mNSAgentService.getSteeringConfigName();
            pref.SetSteeringConfigName(steeringConfigName);
            NSLogger.d("SteeringConfigName:" + steeringConfigName);
            pref.SetConfigUpdateTimestamp(mNSAgentService.getConfigUpdateTimestamp());
            pref.SetGatewayIP(NSAgentService.getGtwIP());
            pref.setNPAStatus(mNSAgentService.getNPAStatus());
            pref.setOnPremisesCheck(mNSAgentService.getOnPremisesStatus());

            // Each block below follows one pattern: skip an absent or differently typed entry, and
            // on an exception log it and keep the previous summary.
            Preference orgName = findPreference(ORG_NAME);
            if (orgName instanceof EditTextPreference) {
                EditTextPreference orgNameVal = (EditTextPreference) orgName;
                try {
                    orgNameVal.setSummary("Organization: " + pref.getOrgName());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving organization name from preference" + e);
                }
            }

            Preference gatewayName = findPreference(GATEWAY_NAME);
            if (gatewayName instanceof EditTextPreference) {
                EditTextPreference gatewayNameVal = (EditTextPreference) gatewayName;
                try {
                    gatewayNameVal.setSummary("Gateway: " + pref.getGatewayName());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving gateway name from preference" + e);
                }
            }

            Preference gatewayIP = findPreference(GATEWAY_IP);
            if (gatewayIP instanceof EditTextPreference) {
                EditTextPreference gatewayIpVal = (EditTextPreference) gatewayIP;
                try {
                    gatewayIpVal.setSummary("Gateway IP Address: " + pref.getGatewayIp());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving Gateway IP from preference" + e);
                }
            }

            Preference userEmail = findPreference(USER_EMAIL);
            if (userEmail instanceof EditTextPreference) {
                EditTextPreference emailVal = (EditTextPreference) userEmail;
                // An empty email leaves the entry's existing summary in place instead of showing
                // "User email: " alone.
                if (!pref.getUserEmail().isEmpty()) {
                    try {
                        emailVal.setSummary("User email: " + pref.getUserEmail());
                    } catch (Exception e) {
                        NSLogger.e("Error retrieving user email from preference" + e);
                    }
                }
            }

            Preference configName = findPreference(CONFIG_NAME);
            if (configName instanceof EditTextPreference) {
                EditTextPreference configNameVal = (EditTextPreference) configName;
                try {
                    configNameVal.setSummary("Client Configuration: " + pref.getConfigName());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving Configuration name from preference" + e);
                }
            }

            Preference steeringConfigNamePref = findPreference(STEERING_CONFIG_NAME);
            if (steeringConfigNamePref instanceof EditTextPreference) {
                EditTextPreference configNameVal = (EditTextPreference) steeringConfigNamePref;
                try {
                    configNameVal.setSummary("Steering Configuration: " + pref.getSteeringConfigName());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving Steering Configuration from preference" + e);
                }
            }

            Preference DC_status = findPreference(DEVICE_CLASS_STATUS);
            if (DC_status instanceof EditTextPreference) {
                EditTextPreference dcVal = (EditTextPreference) DC_status;
                try {
                    // For example, label "Device Classification" and status S give "Device
                    // Classification: S".
                    dcVal.setSummary(pref.getDeviceClassificationStatusLabel() +  ": " + pref.getDeviceClassificationStatus());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving Device Classification from preference" + e);
                }
            }

            Preference npaStatus = findPreference(NPA_STATUS);
            if (npaStatus instanceof EditTextPreference) {
                EditTextPreference npaVal = (EditTextPreference) npaStatus;
                try {
                    npaVal.setSummary("Private Access: " + pref.getNPAStatus());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving NPA status from preference" + e);
                }
            }
            
            Preference onPremCheck = findPreference(ON_PREMISES_CHECK);
            if (onPremCheck instanceof EditTextPreference) {
                EditTextPreference onPremVal = (EditTextPreference) onPremCheck;
                try {
                    onPremVal.setSummary("On-Premises Check: " + pref.getOnPremisesCheck());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving NPA status from preference" + e);
                }
            }
            
            
            Preference trafficSteeringType = findPreference(TRAFFIC_STEERING_TYPE);
            if (trafficSteeringType instanceof EditTextPreference) {
                EditTextPreference trafficVal = (EditTextPreference) trafficSteeringType;
                try {
                    // Read straight from the agent instance rather than from NSPreferences, so
                    // this value is never stored.
                    trafficVal.setSummary("Traffic Steering Type: " + NSAgentService.getInstance().getTrafficModeString());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving traffic mode string" + e);
                }
            }
            
            Preference configUpdateTimestamp = findPreference(CONFIG_UPDATE_TIMESTAMP);
            if (configUpdateTimestamp instanceof EditTextPreference) {
                EditTextPreference timestampVal = (EditTextPreference) configUpdateTimestamp;
                try {
                    timestampVal.setSummary("Config Updated: " + pref.getConfigUpdateTimestamp());
                } catch (Exception e) {
                    NSLogger.e("Error retrieving config update timestamp from preference" + e);
                }
            }
        }

        /**
         * Looks up four status entries whose keys are string resources, so all four must exist or
         * the calls below throw. Each call replaces the click listener on the update-available
         * entry, shows only "checking", and runs the availability check in the background. It is
         * called from onCreatePreferences and from the refresh menu.
         */
        public void checkForUpdate() {
            final Context context = getPreferenceManager().getContext();
            Preference checkingPref = findPreference(context.getString(R.string.setting_update_checking));
            Preference updatingPref = findPreference(context.getString(R.string.setting_updating));
            Preference updateAvailablePref = findPreference(context.getString(R.string.setting_update_available));
            Preference updatedPref = findPreference(context.getString(R.string.setting_update));

            // Clicking the "update available" entry forces a config update
            updateAvailablePref.setOnPreferenceClickListener((Preference preference) -> {
                // Immediate feedback after click
                Toast.makeText(context, context.getString(R.string.setting_configuration_updating), Toast.LENGTH_LONG).show();
                // While the update runs, only the updating entry is visible.
                updateAvailablePref.setVisible(false);
                updatedPref.setVisible(false);
                updatingPref.setVisible(true);
                // Set in the click handler, so a menu refresh before the task starts sees it.
                isConfigUpdating = true;
                // Trigger update in background threads
                executorService.submit(() -> {
                    // The callback may run off the main thread, so the flag is cleared here and
                    // the UI work is posted.
                    mNSAgentService.postForceConfigUpdate(success -> {
                        // Cleared before the UI post, so a refresh tapped in between starts a new
                        // check rather than showing the updating notice.
                        isConfigUpdating = false;
                        mainHandler.post(() -> {
                            updatingPref.setVisible(false);
                            if (success) {
                                updateAvailablePref.setVisible(false);
                                updatedPref.setVisible(true);
                                // On success the summaries are re-read so they show the new
                                // configuration.
                                updateConfigInfo();
                            } else {
                                // On failure the update-available entry is shown again so the user
                                // can retry.
                                updateAvailablePref.setVisible(true);
                                updatedPref.setVisible(false);
                            }
                        });
                    });
                });
                // Returning true marks the click as handled.
                return true;
            });
            // Initial UI state
            checkingPref.setVisible(true);
            updateAvailablePref.setVisible(false);
            updatedPref.setVisible(false);
            // Check for update in background
            executorService.submit(() -> {
                // Blocking call, kept off the main thread.
                boolean updateRequired = mNSAgentService.isConfigUpdateAvailable();
                mainHandler.post(() -> {
                    checkingPref.setVisible(false);
                    if (updateRequired) {
                        updateAvailablePref.setVisible(true);
                        updatedPref.setVisible(false);
                    } else {
                        updateAvailablePref.setVisible(false);
                        updatedPref.setVisible(true);
                    }
                    // Summaries are refreshed whatever the check returned.
                    updateConfigInfo();
                });
            });
        }

        /**
         * Receives changes only between onResume and onPause. It dispatches on key, and keys not
         * named here are ignored.
         */
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            NSLogger.i("onSharedPreferenceChanged " + key);

            if (PKT_DUMP_SETTING.equals(key)) {
                boolean enableDump = sharedPreferences.getBoolean(key, false);
                NSLogger.i("Inner packet dump status  " + Boolean.toString(enableDump));
                // true becomes 1 and false becomes 0, matching the native dump flag.
                int dumpStatus = (true == enableDump) ? 1 : 0;
                nativeEnableInnerPacketDump(dumpStatus);
            } else if (LOG_LEVEL_SETTING.equals(key)) {
                int logLevel = Integer.parseInt(sharedPreferences.getString(key, "4"));
                NSLogger.i("Log level " + logLevel);
                nativeSetLogLevel(logLevel);

                Preference pref = findPreference(LOG_LEVEL_SETTING);
                // The summary is updated after the native call, using the same map and the same
                // default "4".
                pref.setSummary(mLogLevelMap.get(sharedPreferences.getString(LOG_LEVEL_SETTING, "4")));
            } else if (CLIENT_VERSION_SETTING.equals(key)) {
                // Version no changes from user
                // No need to set again
                NSLogger.i("CLIENT_VERSION_SETTING " + key);
            } else if (LOG_LOCATION_SETTING.equals(key)) {
                // Defaults to "1" when unset and throws on a non-numeric stored value.
                int logLocation = Integer.parseInt(sharedPreferences.getString(key, "1"));
                NSLogger.i("Log location: " + logLocation);
                nativeSetLogLocation(logLocation);

                Preference pref = findPreference(LOG_LOCATION_SETTING);
                pref.setSummary(mLogLocationMap.get(sharedPreferences.getString(LOG_LOCATION_SETTING, "1")));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registration in onResume is paired with removal in onPause, so a paused fragment
            // does not receive changes.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Static helpers that read the same keys with the same defaults and pass the parsed values to
     * native code without the settings screen.
     */
    public static void setLogLocation(Context ctx)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        int loglocation = Integer.parseInt(sp.getString(LOG_LOCATION_SETTING, "1"));
        NSLogger.i("Log Location " + loglocation);
        nativeSetLogLocation(loglocation);
    }

    public static void setLogLevel(Context ctx)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        int logLevel = Integer.parseInt(sp.getString(LOG_LEVEL_SETTING, "4"));
        NSLogger.i("Log level " + logLevel);
        nativeSetLogLevel(logLevel);
        return;
    }

    public static void setInnerPacketDumpStatus(Context ctx)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults to false when unset, which sends 0.
        boolean enabledDump = sp.getBoolean(PKT_DUMP_SETTING, false);
        NSLogger.i("Inner packet dump status  " + Boolean.toString(enabledDump));
        int dumpStatus = (true == enabledDump) ? 1 : 0;
        nativeEnableInnerPacketDump(dumpStatus);
        return;
    }
}
