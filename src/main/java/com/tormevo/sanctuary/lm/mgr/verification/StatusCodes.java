/*
 * Gives names to numeric status codes, and isRecoverable decides which of them count as
 * recoverable. CODE_57_ALT and CODE_58_ALT hold the same values as CODE_57 and CODE_58.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

public class StatusCodes {
	
	public static final int CODE_41 = 41;
	
	public static final int CODE_42 = 42;
	
	public static final int CODE_43 = 43;
	
	public static final int CODE_44 = 44;
	
	public static final int CODE_40 = 40;
	
	public static final int CODE_46 = 46;
	
	public static final int CODE_47 = 47;
	
	public static final int CODE_48 = 48;
	
    public static final int CODE_50 = 50;
    
    public static final int CODE_51 = 51;
    
    public static final int CODE_58 = 58;
	
	public static final int CODE_45 = 45;
	
	public static final int CODE_52 = 52;
	
	public static final int CODE_53 = 53;
	
	public static final int CODE_54 = 54;
	
	public static final int CODE_55 = 55;
	
	public static final int CODE_56 = 56;
	
	public static final int CODE_57 = 57;
	
	public static final int CODE_49 = 49;
	public static final int CODE_100 = 100;
	
	public static final int CODE_57_ALT = 57;
	public static final int CODE_58_ALT = 58;
	
	/**
	 * Compares against literal values, not the named constants. It is true only for 40, 46 to 48,
	 * 50, 51 and 58, so 47 gives true while 45, 49 and 100 give false.
	 */
	public static boolean isRecoverable(int statusCode) {
		return statusCode == 40 || (statusCode >= 46 && statusCode <= 48) || statusCode == 50 || statusCode == 51 ||
			statusCode == 58;
	}
}
