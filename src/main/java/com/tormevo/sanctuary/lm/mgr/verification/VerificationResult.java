/*
 * Carries one verification outcome as a ServiceNotification: a severity, the action the user
 * should take, a message, a title, a numeric code and a restart flag. Values are set only in the
 * constructors and read through getters, because the class has no setters.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

public class VerificationResult implements ServiceNotification {
	
	public enum Severity {
		WARNING,
		UPDATE,
		ERROR,
		IGNORE;
		
		/**
		 * Returns a cloned array, so a caller can reorder or overwrite it without affecting other
		 * callers.
		 */
		public static Severity[] copyValues() {
	        return values().clone();
	    }
	}
	
	public enum UserAction {
		NONE,
		RESTART,
		SHUTDOWN,
		VERIFY_ACCOUNT,
		CREATE_ACCOUNT,
		REGISTER_SERIAL,
		CHECK_EMAIL,
		SHOW_FINISH_PAGE;
		
		public static UserAction[] copyValues() {
	        return values().clone();
	    }
	}
	
	private Severity severity;
	private UserAction action;
	private String message;
	private String title;
	private int code;
	private boolean restartRequired;
	
	public VerificationResult(Severity severity,
							  String message,
							  int code,
							  UserAction action,
							  boolean restartRequired) {
		
		this.severity = severity;
		this.message = message;
		this.code = code;
		this.action = action;
		this.restartRequired = restartRequired;
		// Without a title argument the title is the empty string, so getTitle() returns non-null
		// for objects built this way.
		this.title = "";
	}
	
	public VerificationResult(String title,
			Severity severity,
			String message,
			int code,
			UserAction action,
			boolean restartRequired) {

		this.severity = severity;
		this.message = message;
		this.code = code;
		this.action = action;
		this.restartRequired = restartRequired;
		this.title = title;
	}
	
	public UserAction getAction() {
		return action;
	}
	
	public Severity getSeverity() {
		return severity;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isRestartRequired() {
		return this.restartRequired;
	}
	
	public int getCode() {
		return code;
	}

}
