package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseUpdateError;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.srs.v8.client.ErrorMessages;
import com.tormevo.sanctuary.srs.v8.common.TextCodec;
import com.tormevo.sanctuary.util.Transformer;

/**
 * Error reported for a license that failed to renew.
 * 
 */
public class RenewalError implements ILicenseUpdateError {
	private Exception lastException;
	private int lastErrorCode;
	private String lastErrorMessage;
	private String licenseIdentifier;

	public RenewalError(String string) throws SanctException {
		parse(string);
	}

	public RenewalError(String lastErrorMessage, int lastErrorCode,
			String licenseIdentifier) {
		this.lastErrorMessage = lastErrorMessage;
		this.lastErrorCode = lastErrorCode;
		this.licenseIdentifier = licenseIdentifier;
	}

	public RenewalError(Exception lastException, String lastErrorMessage,
			int lastErrorCode, String licenseIdentifier) {
		this.lastException = lastException;
		this.lastErrorMessage = lastErrorMessage;
		this.lastErrorCode = lastErrorCode;
		this.licenseIdentifier = licenseIdentifier;
	}

	/**
	 * Return the last encountered error code.
	 * 
	 * @return Error code.
	 */
	public int getLastErrorCode() { return lastErrorCode; }
	
	/**
	 * Return a human-readable error message.
	 * 
	 * @return Error message.
	 */
	public String getLastErrorMessage() {
		// Any code of 0 or below means no error, and null is returned.
		if (lastErrorCode <= 0) return null;
		// For codes of 10000 and above the stored message is decoded and takes priority over the
		// built-in table.
		if (lastErrorCode >= 10000 &&
			lastErrorMessage != null && lastErrorMessage.length() > 0) {
			final String decoded = TextCodec.decode(lastErrorMessage);
			if (decoded != null && decoded.length() > 0) return decoded;
		}
		String lastMessage = ErrorMessages.getMessage(lastErrorCode);
		if (lastMessage == null || lastMessage.length() == 0) {
			// Next falls back to the decoded stored message, then to the generic message for code
			// 1.
			lastMessage = TextCodec.decode(lastErrorMessage);
		}
		if (lastMessage == null || lastMessage.length() == 0) {
			lastMessage = ErrorMessages.getMessage(1);
		}
		return lastMessage;
	}

	public String getSingleLineErrorMessage() {
		// The character class also replaces '|' characters. Throws when the error code is 0 or
		// less, because the message is then null.
		return getLastErrorMessage().replaceAll("[\r|\n]", " ");
	}
	
	/**
	 * Return the last encountered exception (if it's available).
	 * 
	 * @return Last exception report.
	 */
	public Exception getLastException() { return lastException; }
	
	/**
	 * Return the identifier of the license that failed to renew.
	 * 
	 * @return License ID.
	 */
	@Override
	public String getLicenseIdentifier() { return licenseIdentifier; }

	/**
	 * @param lastErrorCode The lastErrorCode to set.
	 */
	public void setLastErrorCode(int lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	/**
	 * @param lastErrorMessage The lastErrorMessage to set.
	 */
	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	/**
	 * @param lastException The lastException to set.
	 */
	public void setLastException(Exception lastException) {
		this.lastException = lastException;
	}

	/**
	 * @param licenseIdentifier The licenseIdentifier to set.
	 */
	public void setLicenseIdentifier(String licenseIdentifier) {
		this.licenseIdentifier = licenseIdentifier;
	}

	public void parse(String string) throws SanctException {
		// The string must be exactly message, code and identifier joined by ":_:". An empty
		// trailing identifier drops the last part and fails the check. A code that does not parse
		// becomes 0.
		final String []parts = string.split(":_:");
		if (parts.length != 3)
			throw new SanctException(Messages.getString("SanctLicenseUpdateError.UPDATE_ERROR_RESPONSE_NOT_PARSABLE"));
		this.lastErrorMessage = parts[0];
		this.lastErrorCode = Transformer.parseInt(parts[1], 0);
		this.licenseIdentifier = parts[2];
	}
	
    @Override
    public int hashCode() { return this.toString().hashCode(); }

    @Override
    public boolean equals(Object o) {
    	if (o == null || !(o instanceof RenewalError)) return false;
    	return ((RenewalError) o).toString().equals(this.toString());
    }

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		// Mirrors parse. A null field is written as the text "null".
		buffer.append(lastErrorMessage).append(":_:")
			.append(lastErrorCode).append(":_:")
			.append(licenseIdentifier);
		return buffer.toString();
	}

}
