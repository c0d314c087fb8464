package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.c8.ILicenseVerificationCallback;

import java.util.List;

/**
 * Implements both callback interfaces and writes every event to LicenseLog with a "[Subscription
 * Client]" prefix.
 */
public class SanctLicenseVerificationCallback implements IDebugLicenseVerificationCallback,
        ILicenseVerificationCallback {

    /**
     * Logs the specified error message and code.
     *
     * @param message The error message.
     * @param code The error code.
     * @param shutdown The shutdown flag; not logged.
     */
    public void onVerificationError(final String message, final int code, final boolean shutdown) {
        // The shutdown flag is only received here; this method takes no shutdown action.
        com.tormevo.sanctuary.lm.log.LicenseLog.info(String.format("[Subscription Client] License Error:%s (%s)", message, java.lang.Integer.toString(code)));
    }
    /**
     * Logs the specified warning message and code.
     *
     * @param message The verification warning message.
     * @param code The verification warning code.
     */
    public void onVerificationWarning(final String message, final int code) {
        com.tormevo.sanctuary.lm.log.LicenseLog.info( String.format("[Subscription Client] Warning:%s (%s)", message, Integer.toString(code)));        
    }
    
    /**
     * Logs the specified message.
     *
     * @param message The begin verification thread message.
     */
    public void beginVerificationThread(final String message) {     
       com.tormevo.sanctuary.lm.log.LicenseLog.info( String.format("[Subscription Client] %s", message));   
    }
    
    /**
     * Logs the specified message together with the exception's message.
     *
     * @param message Log message.
     * @param ex Exception occured.
     */
    public void exceptionOccurred(final String message, final Exception ex) {
        // A null ex throws NullPointerException here; an exception with no message is logged as
        // "null".
        com.tormevo.sanctuary.lm.log.LicenseLog.info( String.format("[Subscription Client] %s -- %s", message, ex.getMessage()));      
    }
    
    /**
     * Logs the specified message.
     *
     * @param message Log message.
     */
    public void debugMessage(final String message) {
        com.tormevo.sanctuary.lm.log.LicenseLog.info(String.format("[Subscription Client] %s", message));        
    }

    /**
     * Logs the product ids for which no licenses were present.
     *
     * @param productIds The product ids.
     */
    public void noLicensesFor(final List<Integer> productIds) {
        int pid;
        final StringBuffer sb = new StringBuffer();
        for (final Integer cid : productIds) {
            // Unboxing throws NullPointerException for a null element in the list.
            pid = cid;
            // Puts a comma between ids only, giving for example "3,7,12" with no trailing comma.
            if (sb.length() > 0) sb.append(',');
            sb.append(pid);
        }
        com.tormevo.sanctuary.lm.log.LicenseLog.info( String.format("[Subscription Client] There were no licenses present for the following productids:%s", sb.toString()));             
    }

    /**
     * Logs the specified update message.
     *
     * @param updateMessage The update message
     * @param promptToRestart The restart flag; not logged.
     */
    public void onLicenseUpdate(final String updateMessage, final boolean promptToRestart) {
        // promptToRestart is ignored; no restart prompt is shown from here.
        com.tormevo.sanctuary.lm.log.LicenseLog.info(String.format("[Subscription Client] %s", updateMessage));
                    
    }
    
    /**
     * Logs the specified message.
     *
     * @param message End verification thread message.
     */
    public void endVerificationThread(final String message) {
        com.tormevo.sanctuary.lm.log.LicenseLog.info(String.format("[Subscription Client] %s", message));
    }

}
