package com.cyridor.devicetracker.datatypes;

/**
 * Status values are single bits and can be combined; STATUS_UNKNOWN is -1, which has every bit
 * set.
 */
public interface StatusFlags {
	public static final int STATUS_NONE 	= 0x0;
	public static final int STATUS_ACTIVE 	= 0x1;
	public static final int STATUS_PENDING  = 0x2;
	public static final int STATUS_DONE 	= 0x4;
	public static final int STATUS_FAILED 	= 0x8;
	
	public static final int STATUS_UNKNOWN = -0x1;
	
	public static final int MODE_NONE   		 	= 0x0;
	public static final int MODE_PRIMARY   			= 0x1;
	public static final int MODE_SECONDARY   		= 0x2;
	public static final int MODE_LIMIT   			= 0x10000;
	
	/**
	 * True when every bit of flag is set in status.
	 */
	public static boolean hasFlag(int status, int flag) {
		return (status & flag) == flag;
	}
	
	/**
	 * A reply status is a success when no bit is set.
	 */
	public static boolean isSuccess(int status) {
		return status == STATUS_NONE;
	}
}
