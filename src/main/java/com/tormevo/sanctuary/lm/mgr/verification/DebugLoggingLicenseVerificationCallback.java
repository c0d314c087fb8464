/*
 * Implements the debug verification callback by writing each event at debug level through
 * LicenseLog, tagging every line with a bracketed method name and ending it with a newline.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;

import java.util.List;

public class DebugLoggingLicenseVerificationCallback implements IDebugLicenseVerificationCallback 
{

    public void beginVerificationThread(String dbgMessage)
    {
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.beginVerificationThread]", dbgMessage)));
    }

    public void exceptionOccurred(String dbgMessage, 
                                  Exception ex)
    {
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.exceptionOccurred]", dbgMessage)));
        // The exception's message, not its stack trace, is logged; a null message prints as
        // "null".
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s ex = %s\n", "[DebugLicenseVerificationCallback.exceptionOccurred]", ex.getMessage())));
    }

    public void debugMessage(String dbgMessage)
    {
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.debugMessage]", dbgMessage)));
    }

    public void noLicensesFor(List<Integer> productIds)
    {
        int pid;
        final StringBuffer sb = new StringBuffer();
        // Joins the ids with commas, e.g. [3, 8, 12] logs "(3,8,12)" and an empty list logs "()";
        // a null element throws NullPointerException when unboxed into pid.
        for (final Integer cid : productIds) {
            pid = cid;
            if (sb.length() > 0) sb.append(',');
            sb.append(pid);
        }
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s productIds = (%s)\n", "[DebugLicenseVerificationCallback.noLicensesFor]", sb.toString())));
    }

    public void onLicenseUpdate(String updateMessage, 
            boolean promptToRestart)
    {
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s updateMessage = %s\n", "[DebugLicenseVerificationCallback.onLicenseUpdate]", updateMessage)));
        // %b writes true or false; the flag is only logged, and no restart is triggered here.
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s promptToRestart = %b\n", "[DebugLicenseVerificationCallback.onLicenseUpdate]", promptToRestart)));
    }

    public void endVerificationThread(String dbgMessage)
    {
        com.tormevo.sanctuary.lm.log.LicenseLog.debug((String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.endVerificationThread]", dbgMessage)));
    }

}
