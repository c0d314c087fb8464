/*
 * Tests RenewalError's text form, which joins message, code and license identifier with ":_:".
 * Also tests how getLastErrorMessage chooses between the code's standard message and the encoded
 * server text.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.Assert.*;

import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.srs.v8.client.ErrorMessages;
import com.tormevo.sanctuary.srs.v8.common.TextCodec;

import org.junit.Test;

/**
 * The ":_:" text form of a renewal error and the message it gives.
 */
public class RenewalErrorTest {

    @Test
    public void textFormParsesBack() throws Exception {
        // The message is stored TextCodec-encoded, so its newline survives the one-line text form
        // and the parsed copy equals the original.
        final RenewalError error = new RenewalError(TextCodec.encode("no\nluck"), 22, "k1201");
        final RenewalError parsed = new RenewalError(error.toString());
        assertEquals(error, parsed);
        assertEquals(22, parsed.getLastErrorCode());
        assertEquals("k1201", parsed.getLicenseIdentifier());
        // A code field that is not a number reads as 0 instead of failing.
        assertEquals(0, new RenewalError("m:_:x:_:id").getLastErrorCode());
    }

    @Test
    public void textWithoutThreePartsIsRefused() {
        // Two fields or four are both refused with a SanctException carrying the not-parsable
        // message.
        for (String text : new String[] { "m:_:1", "m:_:1:_:id:_:more" }) {
            try {
                new RenewalError(text);
                fail(text);
            } catch (SanctException expected) {
                assertEquals(Messages.getString("SanctLicenseUpdateError.UPDATE_ERROR_RESPONSE_NOT_PARSABLE"), expected.getMessage());
            }
        }
    }

    @Test
    public void messageComesFromCodeOrFromEncodedText() {
        final String encoded = TextCodec.encode("Server says\nno");
        // Code 0 gives no message and 22 takes the standard text; 10001 and 77 return the decoded
        // server text; 77 with text that TextCodec did not encode falls back to the standard
        // message for code 1.
        assertNull(new RenewalError(encoded, 0, "id").getLastErrorMessage());
        assertEquals(ErrorMessages.getMessage(22), new RenewalError(encoded, 22, "id").getLastErrorMessage());
        assertEquals("Server says\nno", new RenewalError(encoded, 10001, "id").getLastErrorMessage());
        assertEquals("Server says\nno", new RenewalError(encoded, 77, "id").getLastErrorMessage());
        assertEquals(ErrorMessages.getMessage(1), new RenewalError("plain", 77, "id").getLastErrorMessage());
        // The single-line form puts a space where the newline was.
        assertEquals("Server says no", new RenewalError(encoded, 10001, "id").getSingleLineErrorMessage());
    }
}
