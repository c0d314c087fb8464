/*
 * Holds an update offered for one license and moves it to and from a four-part text form built
 * with UpdateRequestProfile's join and split. The text constructor needs exactly four parts and
 * throws SanctException otherwise. getUpdateId and getUpdateLevel both read currentUpdate, the
 * latter as its decimal text.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdateSession;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.util.Transformer;

/**
 * An update offered for one license. The text form is title, page, update and identifier joined by
 * ":_:", an empty part standing for null.
 */
public class UpdateSession implements ILicenseUpdateSession {

    private String suiteTitle;
    private String availableUpdateHTML;
    private int currentUpdate;
    private String licenseIdentifier;

    public UpdateSession(String suiteTitle, String availableUpdateHTML, int currentUpdate, String licenseIdentifier) {
        this.suiteTitle = suiteTitle;
        this.availableUpdateHTML = availableUpdateHTML;
        this.currentUpdate = currentUpdate;
        this.licenseIdentifier = licenseIdentifier;
    }

    public UpdateSession(String text) throws SanctException {
        final String[] parts = UpdateRequestProfile.split(text, 4);
        suiteTitle = parts[0];
        availableUpdateHTML = parts[1];
        // A missing or non-numeric update part becomes -1 instead of failing; e.g. "x" and an
        // empty part both give -1.
        currentUpdate = Transformer.parseInt(parts[2], -1);
        licenseIdentifier = parts[3];
    }

    @Override
    public String getLicenseIdentifier() { return licenseIdentifier; }

    @Override
    public int getUpdateId() { return currentUpdate; }

    @Override
    public String getUpdateLevel() { return Integer.toString(currentUpdate); }

    @Override
    public String toString() {
        // Uses the same part order the text constructor reads, so parsing this text gives back the
        // same fields, as long as no field holds the separator or is an empty string.
        return UpdateRequestProfile.join(new Object[] { suiteTitle, availableUpdateHTML, currentUpdate, licenseIdentifier });
    }
}
