package com.lanrilor.sdk;

import android.os.ParcelFileDescriptor;
import com.lanrilor.bizlib.model.CertificateDefinition;

/**
 * The agent's SDK interface, as SDKManager, SecureAppInfo and CertificateRequestResolver call it.
 * Status results are SDKStatusCode values; profiles and policies travel as JSON.
 */
interface ILanriLorSDKService {
    int getAPIVersion();
    void saveSharedUIDPackageName(String packageName);
    String getDeviceUid();
    boolean hasAPIPermission();
    int isEnrolled();
    String getServerName();
    String getGroupId();
    int getAuthenticationType();
    int authenticateUser(String username, String password);
    String getPasscodePolicy();
    int setPasscode(String passcode);
    int validatePasscode(String passcode);
    int resetPasscode();
    int isCompliant();
    int isCompromised();
    int isEnterprise();
    String getRestrictionPolicy();
    String getApplicationProfile();
    int reportApplicationProfile(String profile, boolean fullReport);
    int reportAnalytics(String analyticsJson);
    int isDNDEnabled();
    int getDNDStatus();
    int setDNDStatus(boolean isDNDEnabled);
    int autoEnroll(String groupId, String username, String password, String discoveryServiceAddress);
    int autoUnenroll();
    int isSSOSessionValid();
    int createSSOSession();
    int isSSOEnabled();
    int getSSOGracePeriod();
    int getSSORemainingGracePeriod();
    String getAnchorAppStatus();
    float getConsoleVersion();
    String getIntegratedAuthenticationProfile();
    String checkOutDevice(String userName, String password, String groupId);
    int checkInDevice();
    String getSharedDeviceStatus();
    String acceptCheckoutEULA(String userName, boolean acceptEULA);
    String getSessionToken(int channelType);
    int setSessionToken(int channelType, String token);
    CertificateDefinition getAuthCertificate(String appPackageId);
    String getCustomSettings();
    void requestEnterpriseWipe();
    void requestEnterpriseReset();
    boolean registerProfileListener(String packageName);
    List<String> getProfileGroupJSONByType(String type);
    String getProfileGroupJSONByUUID(String uuid);
    void requestFactoryReset();
    List<String> getAllProfiles();
    boolean removeProfile(String uuid);
    void rebootDevice();
    int uploadApplicationLogs(in ParcelFileDescriptor logs);
    String getLoggingSettings();
    int sendAppDataForDiagnosticLog(String appData);
    long getDeviceLastCheckinTime();
    int isAllowedSSID();
    String getKerberosToken(String kerberosJson);
    List<String> getWhitelistedAppsForVPNProfileUUID(String profileUUID);
    String getAppConfigJSONbyPkgId(String packageId);
    String getMagCertificateKeys();
    int isBroadcastTokenValid(String token);
    String getApplicationConfigSetting();
    int requestCertificates(String easId, String appKey, IBinder receiver);
    String getEnrollmentUsername(String appKey);
    String getEnrollmentPassword(String appKey);
    String register(String appKey, String emailAddress, boolean forceRegistration);
    String getUserId(String appKey);
}
