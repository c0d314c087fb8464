/*
 * Holds the fields of one license update request and writes them as a single text line. Its static
 * join and split helpers are reused by UpdateSession for its own text form. join writes the parts
 * in order between separators and writes nothing for a null part. split cuts a text back into a
 * fixed number of parts and turns empty parts into null. updateId stays -1 until setUpdateId is
 * called, and toString always writes eight parts, ending with updateId.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdateRequestProfile;
import com.tormevo.sanctuary.c8.SanctException;

/**
 * What an update request says of one license. The text form is its fields joined by ":_:",
 * starting with the license identifier; an empty part stands for null.
 */
public class UpdateRequestProfile implements ILicenseUpdateRequestProfile {

    /**
     * Used both as the literal joiner in join and as the regular expression in split; it holds no
     * regex metacharacters, so both read it the same way.
     */
    static final String SEPARATOR = ":_:";

    private String licenseIdentifier;
    private String contactId;
    private long maintenanceExpiration;
    private int termTypeId;
    private long dateCreated;
    private String updateLevel;
    private int requestType;
    /**
     * -1 marks an update id that setUpdateId has not yet set; toString then writes "-1" as the
     * last part.
     */
    private int updateId = -1;

    public UpdateRequestProfile(String licenseIdentifier, String contactId, long maintenanceExpiration,
                                int termTypeId, long dateCreated, String updateLevel, int requestType) {
        this.licenseIdentifier = licenseIdentifier;
        this.contactId = contactId;
        this.maintenanceExpiration = maintenanceExpiration;
        this.termTypeId = termTypeId;
        this.dateCreated = dateCreated;
        this.updateLevel = updateLevel;
        this.requestType = requestType;
    }

    @Override
    public String getSuiteIdentifier() { return licenseIdentifier; }

    @Override
    public void setUpdateId(int updateId) { this.updateId = updateId; }

    @Override
    public void setCurrentUpdateLevel(String updateLevel) { this.updateLevel = updateLevel; }

    @Override
    public String toString() {
        // The part order is what a reader of the text must expect: identifier first, update id
        // last. Numbers are appended through their boxed values, so 0 is written "0" and never as
        // an empty part.
        return join(new Object[] { licenseIdentifier, contactId, maintenanceExpiration, termTypeId,
                                   dateCreated, updateLevel, requestType, updateId });
    }

    static String join(Object[] parts) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes before every part but the first, so n parts give n-1 separators;
            // e.g. {"a", null, 3} becomes "a:_::_:3".
            if (i > 0) sb.append(SEPARATOR);
            if (parts[i] != null) sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Splits a text form into exactly count parts, empty parts read as null.
     */
    static String[] split(String text, int count) throws SanctException {
        // Limit -1 keeps trailing empty parts, so "a:_::_:" gives three parts, not one. A null
        // text gives zero parts and fails the count check unless count is 0. A value that itself
        // holds the separator adds parts and so also fails the count.
        final String[] parts = (text == null) ? new String[0] : text.split(SEPARATOR, -1);
        if (parts.length != count)
            throw new SanctException(Messages.getString("SanctLicenseUpdateError.UPDATE_ERROR_RESPONSE_NOT_PARSABLE"));
        for (int i = 0; i < parts.length; i++) {
            // Turns empty parts into null, which undoes join writing null as nothing; an
            // empty-string value also comes back as null.
            if (parts[i].length() == 0) parts[i] = null;
        }
        return parts;
    }
}
