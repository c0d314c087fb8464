/*
 * Turns each debug verification notification into debug lines through LicenseLog. Every line
 * starts with a bracketed tag naming the callback and the method, and ends in a newline. Nothing
 * is returned or stored.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

import com.tormevo.sanctuary.c8.IDebugLicenseVerificationCallback;
import com.tormevo.sanctuary.lm.log.LicenseLog;

import java.util.List;

public class DebugLicenseCallback implements IDebugLicenseVerificationCallback {

	@Override
	public void beginVerificationThread(String dbgMessage) {
		LicenseLog.debug(String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.beginVerificationThread]", dbgMessage));
	}

	@Override
	public void exceptionOccurred(String dbgMessage, Exception ex) {
		// The message and the exception go on separate lines. Only ex.getMessage() is written, so
		// the stack trace does not reach the log, and an exception without a message prints as
		// null.
		LicenseLog.debug(String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.exceptionOccurred]", dbgMessage));
		LicenseLog.debug(String.format("%s ex = %s\n", "[DebugLicenseVerificationCallback.exceptionOccurred]", ex.getMessage()));
	}

	@Override
	public void debugMessage(String dbgMessage) {
		LicenseLog.debug(String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.debugMessage]", dbgMessage));
	}

	@Override
	public void noLicensesFor(List<Integer> productIds) {
		StringBuffer sbProductIds = new StringBuffer();
		// Ids are joined with commas and no spaces: [3, 7] becomes "(3,7)" and an empty list
		// becomes "()". Each element is unboxed to int, so a null entry throws
		// NullPointerException.
		for (int productId : productIds) {
			if (sbProductIds.length() > 0) {
				sbProductIds.append(',');
			}
			sbProductIds.append(productId);
		}
		LicenseLog.debug(String.format("%s productIds = (%s)\n", "[DebugLicenseVerificationCallback.noLicensesFor]", sbProductIds.toString()));
	}

	@Override
	public void onLicenseUpdate(String updateMessage, boolean promptToRestart) {
		LicenseLog.debug(String.format("%s updateMessage = %s\n", "[DebugLicenseVerificationCallback.onLicenseUpdate]", updateMessage));
		LicenseLog.debug(String.format("%s promptToRestart = %b\n", "[DebugLicenseVerificationCallback.onLicenseUpdate]", promptToRestart));
	}

	@Override
	public void endVerificationThread(String dbgMessage) {
		LicenseLog.debug(String.format("%s dbgMessage = %s\n", "[DebugLicenseVerificationCallback.endVerificationThread]", dbgMessage));
	}

}
