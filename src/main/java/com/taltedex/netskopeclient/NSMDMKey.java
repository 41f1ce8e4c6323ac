package com.taltedex.netskopeclient;

/** 
 * This class contains the provisioning keys from MDM properties file.
 * 
 */
final class NSMDMKey {
		/**
		 * Same strings as the NSIntentCmd keys, so MDM values can be passed straight through as
		 * extras.
		 */
		public static final String ENROLLMENT_TOKEN = "enrollauthtoken";
		public static final String ENCRYPTION_TOKEN = "enrollencryptiontoken";
		public static final String INSTALL_TAGS = "installtag";
		/**
		 * File name used for install tags passed between stages.
		 */
		public static final String INSTTAGS_INTERMEDIATE_FILE = "nsinsttags.dat";
}
