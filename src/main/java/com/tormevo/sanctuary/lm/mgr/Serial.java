package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseState;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.util.Data;

/**
 * A serial number: groups of Data.ALPHABET32 characters split by '-'. Lower case is read as upper
 * case; anything else is refused.
 */
public class Serial implements SerialNumber {

	private final String serial;

	public Serial(String text) throws SanctException {
		if (text == null) throw new SlipException(SanctLicenseState.ERROR_INVALID_SERIAL, "null");
		// The normalized form is the one stored, so getSerial returns trimmed upper case text.
		final String s = text.trim().toUpperCase();
		// The -1 limit keeps trailing empty groups, so "AB-" yields an empty last group and is
		// rejected.
		final String[] groups = s.split("-", -1);
		// At least two groups, none of them empty, every character from the alphabet.
		boolean valid = groups.length > 1;
		for (int g = 0; valid && g < groups.length; g++) {
			valid = groups[g].length() > 0;
			for (int i = 0; valid && i < groups[g].length(); i++) {
				valid = Data.ALPHABET32.indexOf(groups[g].charAt(i)) >= 0;
			}
		}
		// The message carries the text as given, before trimming and upper-casing.
		if (!valid) throw new SlipException(SanctLicenseState.ERROR_INVALID_SERIAL, text);
		serial = s;
	}

	@Override
	public String getSerial() { return serial; }
}
