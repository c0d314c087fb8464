/*
 * Carries a warning level plus a message, an exception, or both; the message-only constructor
 * defaults the level to 1. When no message was given, getMessage uses the exception's localized
 * message.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctWarning;

/**
 * Warning about a problem with a license file.
 * 
 */
public class SlipWarning implements SanctWarning {
	private SanctException exception;
	private String message;
	private int warningLevel;

	public SlipWarning(String message, int warningLevel) {
		this.message = message;
		this.warningLevel = warningLevel;
	}
	
	public SlipWarning(String message) {
		this.message = message;
		this.warningLevel = 1;
	}
	
	public SlipWarning(SanctException exception, int warningLevel) {
		this.exception = exception;
		this.warningLevel = warningLevel;
	}

	public SlipWarning(SanctException exception, String message, int warningLevel) {
		this.exception = exception;
		this.message = message;
		this.warningLevel = warningLevel;
	}

	public SanctException getException() { return exception; }

	public String getMessage() {
		// The exception text is stored in the message field, so later calls return it without
		// asking the exception again.
		if (message == null) message = exception.getLocalizedMessage();
		return message;
	}

	@Override
	public int getWarningLevel() { return warningLevel; }

}
