/*
 * Integer codes naming message types, with distinct values from 0xff to 0x102.
 */
package com.taltedex.netskopeclient;

/** 
 * This class contains NS message types.
 *
 */
final class NSMsgCmd {
	public static final int NS_BLOCK_APP_NOTIFICATION = 0xff;
	public static final int NS_TUNNEL_STATUS = 0x100;
	public static final int NS_LANRILOR_SDK_CONFIG = 0x101;
	public static final int NS_APP_RESTRICTION_CONFIG = 0x102;
}
