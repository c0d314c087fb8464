package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;

/**
 * Error about a license file (slip) or the store that holds them. The message is taken from the
 * lm.mgr message bundle by code.
 */
public class SlipException extends SanctException {

	/**
	 * The text comes from the bundle key "SlipException." plus the code; the two-argument form
	 * appends ": " and the subject.
	 */
	public SlipException(int code) {
		super(code, Messages.getString("SlipException." + code));
	}

	/**
	 * @param subject the file or serial the error is about, appended to the message
	 */
	public SlipException(int code, String subject) {
		super(code, Messages.getString("SlipException." + code) + ": " + subject);
	}
}
