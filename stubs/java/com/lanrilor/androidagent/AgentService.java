/*
 * Answers each SDK service call from its public fields, which a test sets before a call and reads
 * afterwards to see what was sent. Boolean state becomes SDKStatusCode success or fail through
 * status(), and getters that depend on enrolment give the not-enrolled message through ifEnrolled.
 * JSON replies are built with Gson from LinkedHashMaps, so keys keep their insertion order. State
 * carries across calls: checkOutDevice asks for the EULA if the user has not accepted it and keeps
 * the group in pendingCheckoutGroup, and acceptCheckoutEULA then completes the check-out with that
 * group. Wipe, reset and reboot requests are only appended to commands.
 */
package com.lanrilor.androidagent;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.sdk.ICertificateReceiver;
import com.lanrilor.sdk.ILanriLorSDKService;
import com.lanrilor.sdk.SDKStatusCode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device-management agent app (com.lanrilor.androidagent), which can't be had
 * here. It answers the SDK interface from plain in-memory state: the public fields are the
 * agent's state, tests set them before the call and read what the agent was sent after it.
 * Status results are SDKStatusCode values (1 success, 0 fail, negative errors); profiles and
 * policies are built as JSON from the fields, with the field names of the SDK's Gson models.
 */
public class AgentService extends ILanriLorSDKService.Stub {

    private static final int SUCCESS = SDKStatusCode.SDK_RES_SUCCESS.getStatusCode();
    private static final int FAIL = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
    private static final String NOT_ENROLLED = SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage();

    /** Check-out statuses sent in CheckoutResponse.Status. */
    public static final int CHECKOUT_DONE = 1;
    public static final int CHECKOUT_EULA_REQUIRED = 2;
    public static final int CHECKOUT_DENIED = 3;

    // Device and enrolment
    public int apiVersion = 4;
    public String sharedUidPackage;
    public boolean enrolled = true;
    public String deviceUid = "AGENT-DEVICE-0001";
    public boolean apiPermission = true;
    public String serverName = "https://console.agent.example";
    public String groupId = "field-staff";
    public float consoleVersion = 23.6f;
    public long lastCheckinTime = 1700000000000L;
    public boolean compliant = true;
    public boolean compromised = false;
    public boolean enterprise = true;
    public boolean allowedSsid = true;
    public String agentVersion = "23.06.0";

    // User and credentials
    public String userName = "jdoe";
    public String password = "enrol-pass";
    public String userId = "user-1001";
    public int authenticationType = 2;
    public String registeredEmail;

    // Passcode and its policy
    public String passcode;
    public int passcodeMinLength = 6;
    public boolean passcodeRequireAlphanumeric = true;
    public int passcodeMaxFailedAttempts = 5;
    public int passcodeExpirationDays = 90;

    // Restriction policy, application profile and other profiles
    public boolean preventCopyPaste = true;
    public boolean preventCamera = false;
    public boolean preventScreenCapture = true;
    public String profileId = "app-profile-7";
    public String profileName = "Default app profile";
    public String reportedProfile;
    public boolean reportedFullReport;
    public List<String> allowedSites = new ArrayList<String>(Arrays.asList("intranet.corp.example"));
    public boolean useEnrollmentCredentials = true;
    public String customSettings = "{\"theme\":\"dark\"}";
    public final Map<String, String> profileTypes = new LinkedHashMap<String, String>();
    public final Map<String, List<String>> vpnApps = new HashMap<String, List<String>>();
    public final List<String> profileListeners = new ArrayList<String>();

    // Application configuration, name to value
    public final Map<String, String> appConfig = new LinkedHashMap<String, String>();

    // Logging; a null logLevel means the agent has no logging profile
    public boolean loggingEnabled = true;
    public Integer logLevel = 4;
    public volatile byte[] uploadedLogs;
    public volatile String diagnosticAppData;

    // Analytics
    public String analyticsJson;

    // SSO
    public boolean ssoEnabled = true;
    public boolean ssoSessionValid = false;
    public int ssoGracePeriod = 15;
    public int ssoRemainingGracePeriod = 0;

    // Do not disturb
    public boolean dndEnabled = true;
    public boolean dndStatus = false;

    // Shared device
    public boolean checkedOut;
    public String checkoutUser;
    public String checkoutGroup;
    public int eulaContentId = 12;
    public String eulaContent = "Shared device terms of use";
    public final List<String> eulaAcceptedBy = new ArrayList<String>();
    private String pendingCheckoutGroup;

    // Session tokens per channel (ProxyType values)
    public final Map<Integer, String> sessionTokens = new HashMap<Integer, String>();

    // Certificates
    public CertificateDefinition authCertificate;
    public final List<CertificateDefinition> certificates = new ArrayList<CertificateDefinition>();

    // Commands the app sent: wipe, reset, factory reset, reboot, enrol, unenrol
    public final List<String> commands = new ArrayList<String>();

    public String magCertificateKeys = "mag-key-1,mag-key-2";
    public String broadcastToken = "broadcast-token-1";

    private int status(boolean value) {
        return value ? SUCCESS : FAIL;
    }

    private String ifEnrolled(String value) {
        return enrolled ? value : NOT_ENROLLED;
    }

    private String checkoutResponse(int statusCode, String message) {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("EulaContentId", eulaContentId);
        response.put("EulaContent", statusCode == CHECKOUT_EULA_REQUIRED ? eulaContent : null);
        response.put("Status", statusCode);
        response.put("Message", message);
        return new Gson().toJson(response);
    }

    private String profileJson(String uuid) {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        profile.put("uuid", uuid);
        profile.put("type", profileTypes.get(uuid));
        return new Gson().toJson(profile);
    }

    @Override
    public int getAPIVersion() {
        return apiVersion;
    }

    @Override
    public void saveSharedUIDPackageName(String packageName) {
        sharedUidPackage = packageName;
    }

    @Override
    public String getDeviceUid() {
        return deviceUid;
    }

    @Override
    public boolean hasAPIPermission() {
        return apiPermission;
    }

    @Override
    public int isEnrolled() {
        return status(enrolled);
    }

    @Override
    public String getServerName() {
        return ifEnrolled(serverName);
    }

    @Override
    public String getGroupId() {
        return ifEnrolled(groupId);
    }

    @Override
    public int getAuthenticationType() {
        return authenticationType;
    }

    @Override
    public int authenticateUser(String username, String password) {
        if (!enrolled) {
            return SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusCode();
        }
        return status(userName.equals(username) && this.password.equals(password));
    }

    @Override
    public String getPasscodePolicy() {
        Map<String, Object> policy = new LinkedHashMap<String, Object>();
        policy.put("minLength", passcodeMinLength);
        policy.put("requireAlphanumeric", passcodeRequireAlphanumeric);
        policy.put("maxFailedAttempts", passcodeMaxFailedAttempts);
        policy.put("expirationDays", passcodeExpirationDays);
        return new Gson().toJson(policy);
    }

    @Override
    public int setPasscode(String passcode) {
        if (passcode == null || passcode.length() < passcodeMinLength) {
            return FAIL;
        }
        if (passcodeRequireAlphanumeric && !(passcode.matches(".*[A-Za-z].*") && passcode.matches(".*[0-9].*"))) {
            return FAIL;
        }
        this.passcode = passcode;
        return SUCCESS;
    }

    @Override
    public int validatePasscode(String passcode) {
        return status(this.passcode != null && this.passcode.equals(passcode));
    }

    @Override
    public int resetPasscode() {
        passcode = null;
        return SUCCESS;
    }

    @Override
    public int isCompliant() {
        return status(compliant);
    }

    @Override
    public int isCompromised() {
        return status(compromised);
    }

    @Override
    public int isEnterprise() {
        return status(enterprise);
    }

    @Override
    public String getRestrictionPolicy() {
        Map<String, Object> policy = new LinkedHashMap<String, Object>();
        policy.put("preventCopyPaste", preventCopyPaste);
        policy.put("preventCamera", preventCamera);
        policy.put("preventScreenCapture", preventScreenCapture);
        return new Gson().toJson(policy);
    }

    @Override
    public String getApplicationProfile() {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        profile.put("id", profileId);
        profile.put("name", profileName);
        return new Gson().toJson(profile);
    }

    @Override
    public int reportApplicationProfile(String profile, boolean fullReport) {
        reportedProfile = profile;
        reportedFullReport = fullReport;
        return SUCCESS;
    }

    @Override
    public int reportAnalytics(String analyticsJson) {
        this.analyticsJson = analyticsJson;
        return status(analyticsJson != null);
    }

    @Override
    public int isDNDEnabled() {
        return status(dndEnabled);
    }

    @Override
    public int getDNDStatus() {
        return status(dndStatus);
    }

    @Override
    public int setDNDStatus(boolean isDNDEnabled) {
        if (!dndEnabled) {
            return FAIL;
        }
        dndStatus = isDNDEnabled;
        return SUCCESS;
    }

    @Override
    public int autoEnroll(String groupId, String username, String password, String discoveryServiceAddress) {
        commands.add("autoEnroll");
        this.groupId = groupId;
        this.userName = username;
        this.password = password;
        this.serverName = discoveryServiceAddress;
        enrolled = true;
        return SUCCESS;
    }

    @Override
    public int autoUnenroll() {
        commands.add("autoUnenroll");
        if (!enrolled) {
            return FAIL;
        }
        enrolled = false;
        return SUCCESS;
    }

    @Override
    public int isSSOSessionValid() {
        return status(ssoSessionValid);
    }

    @Override
    public int createSSOSession() {
        if (!ssoEnabled) {
            return FAIL;
        }
        ssoSessionValid = true;
        ssoRemainingGracePeriod = ssoGracePeriod;
        return SUCCESS;
    }

    @Override
    public int isSSOEnabled() {
        return status(ssoEnabled);
    }

    @Override
    public int getSSOGracePeriod() {
        return ssoGracePeriod;
    }

    @Override
    public int getSSORemainingGracePeriod() {
        return ssoRemainingGracePeriod;
    }

    @Override
    public String getAnchorAppStatus() {
        Map<String, Object> anchor = new LinkedHashMap<String, Object>();
        anchor.put("version", agentVersion);
        anchor.put("ssoMode", ssoEnabled);
        anchor.put("enrolled", enrolled);
        return new Gson().toJson(anchor);
    }

    @Override
    public float getConsoleVersion() {
        return consoleVersion;
    }

    @Override
    public String getIntegratedAuthenticationProfile() {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        profile.put("allowedSites", allowedSites);
        profile.put("useEnrollmentCredentials", useEnrollmentCredentials);
        return new Gson().toJson(profile);
    }

    @Override
    public String checkOutDevice(String userName, String password, String groupId) {
        if (checkedOut || !this.userName.equals(userName) || !this.password.equals(password)) {
            return checkoutResponse(CHECKOUT_DENIED, "Check out refused");
        }
        if (!eulaAcceptedBy.contains(userName)) {
            pendingCheckoutGroup = groupId;
            return checkoutResponse(CHECKOUT_EULA_REQUIRED, "EULA acceptance required");
        }
        checkedOut = true;
        checkoutUser = userName;
        checkoutGroup = groupId;
        return checkoutResponse(CHECKOUT_DONE, "Checked out to " + userName);
    }

    @Override
    public int checkInDevice() {
        if (!checkedOut) {
            return FAIL;
        }
        checkedOut = false;
        checkoutUser = null;
        checkoutGroup = null;
        return SUCCESS;
    }

    @Override
    public String getSharedDeviceStatus() {
        Map<String, Object> shared = new LinkedHashMap<String, Object>();
        shared.put("checkedOut", checkedOut);
        shared.put("userName", checkoutUser);
        shared.put("groupId", checkoutGroup);
        return new Gson().toJson(shared);
    }

    @Override
    public String acceptCheckoutEULA(String userName, boolean acceptEULA) {
        if (!acceptEULA || pendingCheckoutGroup == null) {
            return checkoutResponse(CHECKOUT_DENIED, "EULA not accepted");
        }
        eulaAcceptedBy.add(userName);
        checkedOut = true;
        checkoutUser = userName;
        checkoutGroup = pendingCheckoutGroup;
        pendingCheckoutGroup = null;
        return checkoutResponse(CHECKOUT_DONE, "Checked out to " + userName);
    }

    @Override
    public String getSessionToken(int channelType) {
        return sessionTokens.get(channelType);
    }

    @Override
    public int setSessionToken(int channelType, String token) {
        sessionTokens.put(channelType, token);
        return SUCCESS;
    }

    @Override
    public CertificateDefinition getAuthCertificate(String appPackageId) {
        return authCertificate;
    }

    @Override
    public String getCustomSettings() {
        return customSettings;
    }

    @Override
    public void requestEnterpriseWipe() {
        commands.add("enterpriseWipe");
    }

    @Override
    public void requestEnterpriseReset() {
        commands.add("enterpriseReset");
    }

    @Override
    public boolean registerProfileListener(String packageName) {
        if (profileListeners.contains(packageName)) {
            return false;
        }
        profileListeners.add(packageName);
        return true;
    }

    @Override
    public List<String> getProfileGroupJSONByType(String type) {
        List<String> profiles = new ArrayList<String>();
        for (Map.Entry<String, String> entry : profileTypes.entrySet()) {
            if (entry.getValue().equals(type)) {
                profiles.add(profileJson(entry.getKey()));
            }
        }
        return profiles;
    }

    @Override
    public String getProfileGroupJSONByUUID(String uuid) {
        return profileTypes.containsKey(uuid) ? profileJson(uuid) : null;
    }

    @Override
    public void requestFactoryReset() {
        commands.add("factoryReset");
    }

    @Override
    public List<String> getAllProfiles() {
        List<String> profiles = new ArrayList<String>();
        for (String uuid : profileTypes.keySet()) {
            profiles.add(profileJson(uuid));
        }
        return profiles;
    }

    @Override
    public boolean removeProfile(String uuid) {
        vpnApps.remove(uuid);
        return profileTypes.remove(uuid) != null;
    }

    @Override
    public void rebootDevice() {
        commands.add("reboot");
    }

    /**
     * Keeps the bytes of the log file the app sent. Bound in-process, the agent gets the caller's
     * own descriptor object, so closing it is left to the caller.
     */
    @Override
    public int uploadApplicationLogs(ParcelFileDescriptor logs) {
        if (logs == null) {
            return FAIL;
        }
        try {
            InputStream in = new FileInputStream(logs.getFileDescriptor());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            uploadedLogs = out.toByteArray();
            return SUCCESS;
        } catch (IOException e) {
            return FAIL;
        }
    }

    @Override
    public String getLoggingSettings() {
        if (logLevel == null) {
            return null;
        }
        Map<String, Object> logging = new LinkedHashMap<String, Object>();
        logging.put("loggingEnabled", loggingEnabled);
        logging.put("logLevel", logLevel);
        return new Gson().toJson(logging);
    }

    @Override
    public int sendAppDataForDiagnosticLog(String appData) {
        diagnosticAppData = appData;
        return SUCCESS;
    }

    @Override
    public long getDeviceLastCheckinTime() {
        return lastCheckinTime;
    }

    @Override
    public int isAllowedSSID() {
        return status(allowedSsid);
    }

    /**
     * Makes a token from the site, user name and password the app sent; null when one is missing.
     */
    @Override
    public String getKerberosToken(String kerberosJson) {
        JsonObject request = JsonParser.parseString(kerberosJson).getAsJsonObject();
        if (!request.has("KERBEROS_SITE") || !request.has("KERBEROS_SITE_USERNAME")
                || !request.has("KERBEROS_SITE_PASSWORD")) {
            return null;
        }
        String principal = request.get("KERBEROS_SITE_USERNAME").getAsString() + "@"
                + request.get("KERBEROS_SITE").getAsString().toUpperCase();
        String secret = request.get("KERBEROS_SITE_PASSWORD").getAsString();
        return "krb5:" + principal + ":" + Integer.toHexString((principal + secret).hashCode());
    }

    @Override
    public List<String> getWhitelistedAppsForVPNProfileUUID(String profileUUID) {
        List<String> apps = vpnApps.get(profileUUID);
        return apps == null ? new ArrayList<String>() : new ArrayList<String>(apps);
    }

    /**
     * The agent holds the configuration of the app that bound to it; other packages have none.
     */
    @Override
    public String getAppConfigJSONbyPkgId(String packageId) {
        if (packageId == null || !packageId.equals(sharedUidPackage)) {
            return null;
        }
        return getApplicationConfigSetting();
    }

    @Override
    public String getMagCertificateKeys() {
        return magCertificateKeys;
    }

    @Override
    public int isBroadcastTokenValid(String token) {
        return status(broadcastToken != null && broadcastToken.equals(token));
    }

    @Override
    public String getApplicationConfigSetting() {
        List<Map<String, String>> configuration = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, String> entry : appConfig.entrySet()) {
            Map<String, String> item = new LinkedHashMap<String, String>();
            item.put("name", entry.getKey());
            item.put("value", entry.getValue());
            configuration.add(item);
        }
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        config.put("configuration", configuration);
        return new Gson().toJson(config);
    }

    @Override
    public int requestCertificates(String easId, String appKey, IBinder receiver) throws RemoteException {
        ICertificateReceiver certificateReceiver = ICertificateReceiver.Stub.asInterface(receiver);
        if (certificateReceiver == null) {
            return FAIL;
        }
        certificateReceiver.handleCertificates(new ArrayList<CertificateDefinition>(certificates));
        return SUCCESS;
    }

    @Override
    public String getEnrollmentUsername(String appKey) {
        return ifEnrolled(userName);
    }

    @Override
    public String getEnrollmentPassword(String appKey) {
        return ifEnrolled(password);
    }

    @Override
    public String register(String appKey, String emailAddress, boolean forceRegistration) {
        if (!enrolled) {
            return NOT_ENROLLED;
        }
        if (registeredEmail != null && !forceRegistration) {
            return registeredEmail;
        }
        registeredEmail = emailAddress;
        return registeredEmail;
    }

    @Override
    public String getUserId(String appKey) {
        return ifEnrolled(userId);
    }
}
