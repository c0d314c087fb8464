/*
 * Holds integer code constants and a predicate that picks a fixed subset of them.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

public class ReturnCodes {
    public static final int CODE_40 = 40;
    public static final int CODE_41 = 41;
    public static final int CODE_42 = 42;
    public static final int CODE_43 = 43;
    public static final int CODE_44 = 44;
    public static final int CODE_45 = 45;
    public static final int CODE_46 = 46;
    public static final int CODE_47 = 47;
    public static final int CODE_48 = 48;
    public static final int CODE_49 = 49;
    public static final int CODE_50 = 50;
    public static final int CODE_51 = 51;
    public static final int CODE_52 = 52;
    public static final int CODE_53 = 53;
    public static final int CODE_54 = 54;
    public static final int CODE_55 = 55;
    public static final int CODE_56 = 56;
    public static final int CODE_57 = 57;
    public static final int CODE_58 = 58;
    public static final int CODE_100 = 100;
    
    /**
     * Same values as CODE_57 and CODE_58, so either name compares equal and isSpecialCode treats
     * each pair alike.
     */
    public static final int CODE_57_ALT = 57;
    public static final int CODE_58_ALT = 58;
    
    public static boolean isSpecialCode(int code) {
        // True only for 40, 46, 47, 48, 50, 51 and 58; every other value, including 57 and 100,
        // falls through to false.
        switch(code) {
        case 40:
        case 46:
        case 47:
        case 48:
        case 50:
        case 51:
        case 58:
            return true;
        }
        
        return false;
    }
}
