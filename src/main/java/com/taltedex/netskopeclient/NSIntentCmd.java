/*
 * String keys for intent extras passed between components; for example, NSLoginActivity sends
 * IDP_INITIATED_ACTION and CONFIG_TENANT to NSAgentService. Extras match by exact string, so
 * sender and receiver must use the same constant.
 */
package com.taltedex.netskopeclient;

/** 
 * Keys used in intent extras.
 * 
 */
final class NSIntentCmd {
	public static final String CONFIG_HOST ="host";
	public static final String CONFIG_TENANT ="tenant";
	public static final String CONFIG_TOKEN = "token";
	/**
	 * The value contains a space. Refer to this constant rather than retyping the text so both
	 * sides always match.
	 */
	public static final String DO_NOT_SHOW_BLOCK_APP_MSG = "donot_show block_app_msg";
	public static final String APPRESTRICTION_CONFIG_TENANT = "AppRestrictionConfigTenant";
	public static final String LANRILOR_CONFIG = "LanrilorConfig";
	public static final String NOTIFICATION_TYPE = "notification_tyep";
	public static final String INSTALL_TAGS = "installtag";
	/**
	 * ENROLLMENT_TOKEN, ENCRYPTION_TOKEN and INSTALL_TAGS hold the same strings as the matching
	 * NSMDMKey constants.
	 */
	public static final String ENROLLMENT_TOKEN = "enrollauthtoken";
	public static final String ENCRYPTION_TOKEN = "enrollencryptiontoken";
	public static final String USER_EMAIL_ID = "emailid";
	public static final String APPLINK_CONFIG = "AppLinkConfig";
	public static final String USERKEY_BASED_CONFIG = "UserKeyBasedConfig";
	public static final String NETWORK_STATE = "network_status";
	public static final String TUNNEL_DISCONNECT_REASON = "tunnel_disconnect_reason";
	public static final String UI_INITIALIZED_ACTION = "ui_initialized_action";
	public static final String USER_INITIATED_ACTION = "user_initiated_action";
	public static final String IDP_INITIATED_ACTION = "idp_initiated_action";
	public static final String START_TUNNEL_BY_EXTERNAL_EVENT = "start_tunnel";
	public static final String PLAY_STORE_REFERRER_KEY = "referrer";
	public static final String ROOT_CA_INSTALLED = "RootCAInstalled";
	public static final String APP_UNIQUE_ID = "AppId";
}
