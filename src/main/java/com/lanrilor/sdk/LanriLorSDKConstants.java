/*
 * Collects the string keys, action names and suffixes shared by the SDK's broadcast receiver,
 * intent services and icon handling, plus the list of anchor app packages. Values that start with
 * a dot are suffixes appended to a package name at run time, not complete names.
 */
package com.lanrilor.sdk;

/**
 * <p>This class defines the various constants used intra-class.</p>
 * 
 * 
 */
public class LanriLorSDKConstants {
  /**
   * Private so the class cannot be instantiated, since it only holds static constants.
   */
  private LanriLorSDKConstants() {
    // Not Used.
  }
  
  // This constant is used in android logcat to identify this component's log messages.
  public static final String TAG = "LanriLorSDK"; 
  public static final String CONFIGURATION = "configuration";
  public static final String NAME = "name";
  public static final String VALUE = "value";

  
  public static final String CONNECT_PACKAGENAME = ".connect";
  public static final String AGENT_APP_NAME = "com.lanrilor.androidagent";
  public static final String WORKSPACE_APP_NAME = "com.lanrilor.workspace";
  /**
   * Appended to the host app's package name, and the result is the action the receiver treats as
   * its own SDK message rather than a package event.
   */
  public static final String DEFAULT_INTENT_ACTION_NAME = ".airwatchsdk.BROADCAST";
  /**
   * Also appended to the host package name, e.g. "com.example.LanriLorSDKIntentService", which
   * names the service that every received broadcast is forwarded to.
   */
  public static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = ".LanriLorSDKIntentService";
  public static final String PG_INSTALLED_EXTRA = "profileGroupStatus";
  public static final String PG_UUID_EXTRA = "profileGroupUUID";
  public static final String PG_TYPE_EXTRA = "profileGroupType";
  
  public static final int RESULT_CODE_SSO_MODE_DISABLED = 1;
  public static final String EXTRA_ALARM_VARIANT_ID = "extra_alarm_variant_id";
  
  /**
   * Intent extra keys read by the base intent service: the message type selects the handler, and
   * the token and the local flag decide whether a clear-data command is accepted.
   */
  public static final String EXTRA_MESSAGE_TOKEN = "message_token";
  public static final String EXTRA_MESSAGE_TYPE = "message_type";
  public static final String EXTRA_MESSAGE_IS_LOCAL = "is_local_broadcast";
  
  public static final String SDK_REQUEST_APP_LOGS = "req_app_logs";
  public static final String PG_TUNNEL_APP_LIST = "profile_group_tunnel_appList";
  public static final String PG_TUNNEL_APP_LIST_OPERATION_TYPE_EXTRA = "tunnel_app_list_operation_type";
  public static final String PG_TUNNEL_UUID_EXTRA = "tunnel_UUID";
  public static final String PG_TUNNEL_APP_PACKAGE_NAME_EXTRA = "tunnel_app_package_name";
  
  public static final String SDK_ANCHOR_APP_STATUS = "anchor_app_status";
  public static final String SDK_APPLICATION_PROFILE = "application_profile";
  public static final String SDK_CLEAR_APP_DATA = "clear_app_data";
  public static final String SDK_NEED_CLEAR_APPDATA = "need_clear_appdata";
  public static final String SDK_PROFILE_ID = "profile_id";
  public static final String SDK_ANCHOR_APP_UPGRADED = "anchor_app_upgraded";
  public static final String SDK_IS_ANCHORAPP_UPGRADE = "is_anchorapp_upgrade";
  public static final String SDK_PROFILE_BROADCAST = "profile_broadcast";
  
  public static final String PROFILE_BROADCAST_ACTION = "com.lanrilor.sdk.PROFILE_BROADCAST_ACTION";
  public static final String INTENT_ANCHORAPP_UPGRADED = "com.lanrilor.sdk.INTENT_ANCHORAPP_UPGRADED";
  public static final String INTENT_CREDENTIALS_UPDATED = "com.lanrilor.sdk.INTENT_CREDENTIALS_UPDATED";
  public static final String INTENT_LANRILOR_APPLICATION_CONFIGURATION_AVAILABLE = "com.lanrilor.sdk.INTENT_APPCONFIG_AVAILABLE";
  
  public static final String KERBEROS_SITE = "KERBEROS_SITE";
  public static final String KERBEROS_SITE_USERNAME = "KERBEROS_SITE_USERNAME";
  public static final String KERBEROS_SITE_PASSWORD = "KERBEROS_SITE_PASSWORD";
  
  public static final String LOG_FILENAME = "awlog.txt";
  public static final String TIMED_LOG_FILENAME = "awlog_timed.txt";
  /**
   * Appended to the app's package name to form the hide and unhide actions that AppIconHideService
   * compares against.
   */
  public static final String HIDE_ICON_INTENT_ACTION_NAME = ".HIDE_ICON";
  public static final String UNHIDE_ICON_INTENT_ACTION_NAME = ".UNHIDE_ICON";
  public static final String AIRWATCHSDK_INTERFACE_NAME = "com.lanrilor.sdk.ILanriLorSDKService";
  
  /**
   * Four display labels, in the same order as the four packages in ANCHOR_APP_PACKAGES.
   */
  public static final String[] ANCHOR_APP_PACKAGE_NAMES = new String[] {"Agent", "Agent(Connect)", "Workspace", "Workspace(Connect)"};
  
  /**
   * Expands to the agent and workspace packages plus each of them with ".connect" appended, e.g.
   * "com.lanrilor.androidagent.connect".
   */
  public static final String[] ANCHOR_APP_PACKAGES = new String[] {AGENT_APP_NAME, AGENT_APP_NAME + CONNECT_PACKAGENAME, WORKSPACE_APP_NAME, 
    WORKSPACE_APP_NAME + CONNECT_PACKAGENAME};
}
