/*
 * Carries one notification as read-only values: a severity, title, detail text, numeric code,
 * silent flag and the next step that should follow. Fields are set only by the two constructors
 * and exposed through getters, so an instance does not change after construction.
 */
package com.tormevo.sanctuary.lm.mgr.verification;

public class VerificationRequest implements ServiceNotification {
    private Severity severity;
    private String title;
    private String detail;
    private NextStep nextStep;
    private boolean silent;
    private int code;
    
    public VerificationRequest(
        Severity severity,
        String title,
        int code,
        NextStep nextStep,
        boolean silent
    ) {
        this.severity = severity;
        this.title = title;
        this.code = code;
        this.nextStep = nextStep;
        this.silent = silent;
        // Stores an empty detail rather than null, so getDetail is never null for instances built
        // here.
        this.detail = "";
    }
    
    /**
     * An enlarged constructor to allow caller to specify the detail
     * (<code>String detail</code>) as well.
     */
    public VerificationRequest(
            String detail,
            Severity severity,
            String title,
            int code,
            NextStep nextStep,
            boolean silent
        ) {
            this.severity = severity;
            this.title = title;
            this.code = code;
            this.nextStep = nextStep;
            this.silent = silent;
            // Detail comes first in this constructor's parameters and is stored as given, so a
            // null argument makes getDetail return null.
            this.detail = detail;
        }

    public NextStep getNextStep() {
        return nextStep;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public boolean isSilent() {
        return silent;
    }

    public int getCode() {
        return code;
    }

    /**
     * The Severity class describe the type of severity.
     */
    public enum Severity {
        WARNING,
        UPDATE,
        ERROR,
        IGNORE;

        public static Severity[] copyValues() {
            // Returns a separate array, so a caller that changes its elements does not affect
            // other callers.
            return values().clone();
        }

        private Severity() {
        }
    }

    /**
     * NextStep describes the step that follows the request.
     */
    public enum NextStep {
        NONE,
        RESTART,
        SHUTDOWN,
        VERIFY_ACCOUNT,
        CREATE_ACCOUNT,
        REGISTER_SERIAL,
        CHECK_EMAIL,
        SHOW_FINISH_PAGE;
        
        public static NextStep[] copyValues() {
            // Same copy as Severity.copyValues, for the next-step constants.
            return values().clone();
        }
        
        private NextStep() {
        }
    }
}
