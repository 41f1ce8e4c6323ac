/*
 * Stores the app's configuration, enrollment and tunnel values in one private SharedPreferences
 * file, with a getter and setter pair for each key. Every setter writes with commit(), so it
 * blocks until the value is on disk. Getters return a default when a key was never written: "" for
 * strings, 0 for ints, false for booleans, and "N/A" for the on-premises check. Instances opened
 * with the same file name see the same data, so a value set through one instance is readable
 * through another. A generic string getter and setter reach any key, including the public MDM keys
 * that have no dedicated accessor.
 */
package com.taltedex.netskopeclient;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class manages SharedPreferences for simplistic data management.
 * Constants are kept next to corresponding standard function to get/set it.
 *
 */
public class NSPreferences {
    //Config directory path
    private static final String CONFIG_DIR_PATH = "config_dir_path";

    //Gateway name from taltedex config file
    private static final String GATEWAY_NAME = "config_gw_name";

    //Org name from taltedex config file
    private static final String ORG_NAME = "config_org_name";

    //User email from taltedex config file
    private static final String USER_EMAIL = "config_user_email";

    // Tenant name coming from MDM integration.
    public static final String TENANT_NAME_FROM_MDM = "tenant_name_from_mdm";

    // User email coming from MDM integration.
    public static final String EMAIL_FROM_MDM = "email_from_mdm";

    // Host coming from MDM integration.
    public static final String HOST_FROM_MDM = "host_from_mdm";

    // Token coming from MDM integration.
    public static final String TOKEN_FROM_MDM = "token_from_mdm";

    // Config name from taltedex config file
    private static final String CONFIG_NAME = "config_name";

    //Steering Config name from taltedex config file
    private static final String STEERING_CONFIG_NAME = "steering_config_name";

    //Gateway IP from taltedex config file
    private static final String GATEWAY_IP = "gateway_IP";

    //Device classification status
    private static final String DEVICE_CLASS_STATUS = "device_classification_status";

    //Device classification status label
    private static final String DEVICE_CLASS_STATUS_LABEL = "device_classification_status_label";

    //Device ID
    private static final String DEVICE_ID = "device_id";

    //Config update timestamp
    private static final String CONFIG_UPDATE_TIMESTAMP = "config_update_timestamp";

    //NPA status
    private static final String NPA_STATUS = "npa_status";

    //ONPremises Tunnel check
    private static final String ON_PREMISES_CHECK = "on_premises_check";

    //Disable Tunnel reason
    private final static String DISABLE_TUNNEL_REASON  = "disable_tunnel_reason";

    //Tunnel state before sleeping
    private static final String TUNNEL_CONNECTED_BEFORE_SLEEPING = "tunnel_status_before_sleeping";

    //Tunnel status
    private static final String TUNNEL_STATUS = "tunnel_status";

    // Enrollment tokens.
    private static final String ENROLLMENT_TOKEN = "enrollauthtoken";
    /**
     * Stored data is found only by these key strings, so renaming a key makes values saved under
     * the old name unreachable.
     */
    private static final String ENCRYPTION_TOKEN = "enrollencryptiontoken";

    // Flag to identify if idPEnrollment started for tenant
    private static final String IDP_ENROLLMENT_STARTED_FLAG = "idPEnrollmentStartedFlag";


    //Preferences name / file name
    private static final String PREFERENCES_NAME = "com.taltedex.netskopeclient.preferences";

    //Preference manager
    private final SharedPreferences mPrefs;

    /**
     * MODE_PRIVATE limits the file to the calling app, and every instance opens the same named
     * file.
     */
    public NSPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when no reason has been stored; the meaning of other values is up to the callers.
     */
    public int getDisableTunnelReason() {
        return mPrefs.getInt(DISABLE_TUNNEL_REASON, 0);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded. Here, as in every
     * setter in this class, that result is discarded.
     */
    public void setDisableTunnelReason(int disableTunnelReason) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(DISABLE_TUNNEL_REASON, disableTunnelReason);
        editor.commit();
    }

    /**
     * SharedPreferences treats a null value as removing the key, so after setConfigDirectory(null)
     * the getter returns "".
     */
    public void setConfigDirectory(String path) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(CONFIG_DIR_PATH, path);
        editor.commit();
    }

    /**
     * Because the default is "", callers cannot tell an unset path from one explicitly set to
     * empty.
     */
    public String getConfigDirectory() {
        return mPrefs.getString(CONFIG_DIR_PATH, "");
    }

    /**
     * Pairs with getGatewayName further down, which reads the same GATEWAY_NAME key.
     */
    public void SetGatewayName(String gatewayName) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(GATEWAY_NAME, gatewayName);
        editor.commit();
    }

    /**
     * Enrollment related api
     **/
    public void setEncryptionToken(String encryptionToken) {
        // The token is saved exactly as passed; this class applies no encoding of its own.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ENCRYPTION_TOKEN, encryptionToken);
        editor.commit();
    }

    public String getEncryptionToken() {
        return mPrefs.getString(ENCRYPTION_TOKEN, "");
    }

    public void setEnrollmentToken(String enrollmentToken) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ENROLLMENT_TOKEN, enrollmentToken);
        editor.commit();
    }

    /**
     * Returns "" when no enrollment token has been saved.
     */
    public String getEnrollmentToken() {
        return mPrefs.getString(ENROLLMENT_TOKEN, "");
    }

    /**
     * Writes the IDP_ENROLLMENT_STARTED_FLAG key, which getEnrollmentStartedFlag reads despite the
     * different name.
     */
    public void setIdPEnrollmentStartedFlag(boolean flag) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(IDP_ENROLLMENT_STARTED_FLAG, flag);
        editor.commit();
    }

    /**
     * Defaults to false, so a fresh install reads as enrollment not started.
     */
    public boolean getEnrollmentStartedFlag() {
        return mPrefs.getBoolean(IDP_ENROLLMENT_STARTED_FLAG, false);
    }

    /**
     * Enrollment ended here
     **/

    public String getGatewayName() {
        return mPrefs.getString(GATEWAY_NAME, "");
    }
    public void SetConfigName(String configName) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(CONFIG_NAME, configName);
        editor.commit();
    }

    public String getConfigName() {
        return mPrefs.getString(CONFIG_NAME, "");
    }

    public void SetOrgName(String orgName) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ORG_NAME, orgName);
        editor.commit();
    }

    public String getOrgName() {
        return mPrefs.getString(ORG_NAME, "");
    }

    public void SetUserEmail(String userEmail) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(USER_EMAIL, userEmail);
        editor.commit();
    }

    public String getUserEmail() {
        return mPrefs.getString(USER_EMAIL, "");
    }

    public void SetDeviceClassificationStatus(String deviceClassStatus) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEVICE_CLASS_STATUS, deviceClassStatus);
        editor.commit();
    }

    /**
     * Status and label are kept under separate keys, so setting one never updates the other.
     */
    public void SetDeviceClassificationLabel(String deviceClassLabel) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEVICE_CLASS_STATUS_LABEL, deviceClassLabel);
        editor.commit();
    }

    public String getDeviceClassificationStatus() {
        return mPrefs.getString(DEVICE_CLASS_STATUS, "");
    }

    public String getDeviceClassificationStatusLabel() {
        return mPrefs.getString(DEVICE_CLASS_STATUS_LABEL, "");
    }

    public void SetSteeringConfigName(String steeringConfigName) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(STEERING_CONFIG_NAME, steeringConfigName);
        editor.commit();
    }

    public String getSteeringConfigName() {
        return mPrefs.getString(STEERING_CONFIG_NAME, "");
    }

    /**
     * Pairs with getGatewayIp, which reads the same GATEWAY_IP key.
     */
    public void SetGatewayIP(String gatewayIP) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(GATEWAY_IP, gatewayIP);
        editor.commit();
    }

    /**
     * Stored as a boolean, so reading this key with getString would fail.
     */
    public void setTunnelConnectedBeforeSleepingFlag(boolean tunnelConnectedBeforeSleeping) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(TUNNEL_CONNECTED_BEFORE_SLEEPING, tunnelConnectedBeforeSleeping);
        editor.commit();
    }

    /**
     * Defaults to false when nothing was recorded, which reads as the tunnel not being connected
     * before sleep.
     */
    public boolean getTunnelConnectedBeforeSleepingFlag() {
        return mPrefs.getBoolean(TUNNEL_CONNECTED_BEFORE_SLEEPING, false);
    }

    public String getGatewayIp(){
        return mPrefs.getString(GATEWAY_IP, "");
    }

    /**
     * Kept as a string with no parsing or format check.
     */
    public void SetConfigUpdateTimestamp(String configUpdateTimestamp) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(CONFIG_UPDATE_TIMESTAMP, configUpdateTimestamp);
        editor.commit();
    }

    public String getConfigUpdateTimestamp(){
        return mPrefs.getString(CONFIG_UPDATE_TIMESTAMP, "");
    }

    public void SetTunnelStatus(int tunnelStatus) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(TUNNEL_STATUS, tunnelStatus);
        editor.commit();
    }

    /**
     * Returns 0 when no status was ever written.
     */
    public int getTunnelStatus(){
        return mPrefs.getInt(TUNNEL_STATUS, 0);
    }

    public String getNPAStatus(){
        return mPrefs.getString(NPA_STATUS, "");
    }

    public void setNPAStatus(String status){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(NPA_STATUS, status);
        editor.commit();
    }

    /**
     * The only getter here whose default is not empty; it returns "N/A" when the check was never
     * stored.
     */
    public String getOnPremisesCheck(){
        return mPrefs.getString(ON_PREMISES_CHECK, "N/A");
    }

    public void setOnPremisesCheck(String check){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(ON_PREMISES_CHECK, check);
        editor.commit();
    }

    public String getDeviceId(){
        return mPrefs.getString(DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEVICE_ID, deviceId);
        editor.commit();
    }

    public String getTenantNameFromMdm(){
        return mPrefs.getString(TENANT_NAME_FROM_MDM, "");
    }

    /**
     * TENANT_NAME_FROM_MDM is public, so the same value can also be read through getStringKeyValue
     * with that key.
     */
    public void saveTenantNameFromMdm(String tenantName){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(TENANT_NAME_FROM_MDM, tenantName);
        editor.commit();
    }
    public boolean getSaveBatteryFlag() {
        // The key name comes from NSSettingsActivity, but the value is read from this class's own
        // preferences file, defaulting to false.
        return mPrefs.getBoolean(NSSettingsActivity.SAVE_BATTERY_WHEN_DEVICE_IN_SLEEP_MODE, false);
    }
    /**
     * The parameter is a boxed Boolean, so passing null throws a NullPointerException when it is
     * unboxed for putBoolean.
     */
    public void setSaveBatteryFlag(Boolean flag){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(NSSettingsActivity.SAVE_BATTERY_WHEN_DEVICE_IN_SLEEP_MODE, flag);
        editor.commit();
    }
    /**
     * Reaches any key, for example EMAIL_FROM_MDM, HOST_FROM_MDM or TOKEN_FROM_MDM, which have no
     * dedicated getters here. Reading a key that holds a non-string value, such as the int under
     * DISABLE_TUNNEL_REASON, makes SharedPreferences throw ClassCastException.
     */
    public String getStringKeyValue(String key){
        return mPrefs.getString(key, "");
    }

    /**
     * Can overwrite any key, including those with typed accessors. Storing a string under an int
     * or boolean key makes the typed getter throw ClassCastException afterwards.
     */
    public void setStringKeyValue(String key, String value){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
