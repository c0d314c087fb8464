/*
 * Tests SlipManager's registration and renewal jobs against a local serial service started for
 * each test. The jobs are local and remote registration, the stored registrant, the console text
 * wizard, deployment updates and silent activation. Stores and licenses come from the helpers of
 * SanctLicenseUpdateManagerTest. console swaps System.in and System.out so wizard dialogues can be
 * scripted and their output checked.
 */
package com.tormevo.sanctuary.lm.mgr;

import static com.tormevo.sanctuary.lm.mgr.SanctLicenseUpdateManagerTest.accept;
import static com.tormevo.sanctuary.lm.mgr.SanctLicenseUpdateManagerTest.newStore;
import static com.tormevo.sanctuary.lm.mgr.SanctLicenseUpdateManagerTest.portOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tormevo.sanctuary.c8.IESlipRenewalError;
import com.tormevo.sanctuary.c8.ILicenseUpdateError;
import com.tormevo.sanctuary.c8.Registrant;
import com.tormevo.sanctuary.c8.SanctLicenseState;
import com.tormevo.sanctuary.c8.SerialNumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SerialServiceServer;

/**
 * Registration, user data, the console wizard, deployment updates and silent renewal on
 * SlipManager, behind the licence check, against the serial service stand-in.
 */
public class SlipManagerRegistrationTest {

    /**
     * Serial of product 1201 in the tests that accept it.
     */
    private static final String SERIAL = "ABC2-DE34-FGHJ";
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private SlipManager slm;
    private HttpServer service;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("root");
        slm = newStore(root);
        service = SerialServiceServer.start(portOf("sanctuary.serialservice.url"));
    }

    @After
    public void tearDown() {
        service.stop(0);
    }

    private Vector registerLocal(String serials) {
        // Fixed registrant data; the full name is split into first and last name, as
        // theRegistrantSurvivesANewSlipManager shows.
        return slm.registerLocal(serials, "Ada Lovelace", "Acme", "555", "1 Main St", "Springfield", "IL", "62701", "ada@example.com");
    }

    @Test
    public void registerLocalRegistersKnownSerialsAndRefusesTheRest() throws Exception {
        accept(slm, 1201, SERIAL);
        // The serials are split on commas and spaces and upper-cased. Results come in input order:
        // the held serial as a SerialNumber, and the malformed one and the unknown one as
        // SlipWarnings.
        final Vector result = registerLocal("abc2-de34-fghj, NOT-A-SERIAL ZZZZ-ZZZZ");
        assertEquals(3, result.size());
        assertEquals(SERIAL, ((SerialNumber) result.get(0)).getSerial());
        assertTrue(slm.isRegistered((SerialNumber) result.get(0)));
        assertTrue(result.get(1) instanceof SlipWarning);
        assertTrue(result.get(2) instanceof SlipWarning);
        assertEquals(SanctLicenseState.ERROR_INVALID_SERIAL, slm.getSerialError("NOT-A-SERIAL"));
        // The only held serial is now registered, so none remain unregistered.
        assertEquals(0, slm.getUnregisteredSerialSet().length);
    }

    @Test
    public void registerRemoteBringsBackTheServicesRefusal() throws Exception {
        accept(slm, 1201, SERIAL);
        // The service refuses the registration; the refusal is returned, kept as the serial's
        // error, and the serial stays unregistered.
        final Vector result = slm.registerRemote(SERIAL, "Ada Lovelace", "Acme", "555", "1 Main St", null, "Springfield",
                                                 "IL", "62701", "ada@example.com", 0);
        assertEquals(1, result.size());
        final ILicenseUpdateError refusal = (ILicenseUpdateError) result.get(0);
        assertEquals(SerialServiceServer.REGISTRATION_REFUSED, refusal.getLastErrorCode());
        assertEquals("The license server refused the registration of serial " + SERIAL + ".", refusal.getLastErrorMessage());
        assertEquals(SerialServiceServer.REGISTRATION_REFUSED, slm.getSerialError(SERIAL));
        assertEquals(0, slm.getRegisteredSerialSet().length);
        // With the service down the call returns an error with code 4 instead of throwing.
        service.stop(0);
        final ILicenseUpdateError down = (ILicenseUpdateError) slm.registerRemote(SERIAL, "Ada", null, null, null, null,
            null, null, null, "ada@example.com", 0).get(0);
        assertEquals(4, down.getLastErrorCode());
    }

    @Test
    public void theRegistrantSurvivesANewSlipManager() throws Exception {
        // No serials, only the user data; a second manager on the same root reads the registrant
        // back.
        registerLocal("");
        final Registrant read = newStore(root).getUserInfo();
        assertEquals("Ada", read.get(Registrant.FIRST_NAME));
        assertEquals("Lovelace", read.get(Registrant.LAST_NAME));
        assertEquals("ada@example.com", read.get(Registrant.EMAIL));
    }

    @Test
    public void theTextWizardAnswersAScriptedConsole() throws Exception {
        // An unsigned slip file for product 1300, which the wizard cannot import.
        final File unsigned = new File(tmp.getRoot(), "unsigned.slip");
        TestSlips.write(TestSlips.slip(TestSlips.product("productid", "1300", "productsku", "1", "serialno",
            "ABC2-DE34-TUVW", "rndkey", "k1300", "termtype", "0")), unsigned);
        accept(slm, 1201, SERIAL);
        registerLocal("");
        // Script lines in order: a malformed serial, a new well-formed serial, the held SERIAL,
        // the unsigned slip's path, and an empty line that ends the dialogue.
        final String out = console("NOT-A-SERIAL\nabc2-de34-tuvw\n" + SERIAL + "\n" + unsigned.getPath() + "\n\n",
                                   () -> slm.launchTextWizard(1300, 1));
        assertTrue(out, out.contains("product 1300"));
        assertTrue(out, out.contains(Messages.getString("SlipException.5") + ": NOT-A-SERIAL"));
        // a well-formed serial is registered with the user's data: by the service when new, here when held
        assertTrue(out, out.contains("The license server refused the registration of serial ABC2-DE34-TUVW."));
        assertTrue(out, out.contains("Serial registered: " + SERIAL));
        assertTrue(slm.isRegistered(new Serial(SERIAL)));
        assertEquals("ada@example.com", slm.getUserInfo().get(Registrant.EMAIL));
        // The unsigned slip is refused with the 7013 message, and product 1300 stays unlicensed.
        assertTrue(out, out.contains(Messages.getString("SlipException.7013")));
        assertTrue(out, out.endsWith("The product is not licensed." + System.lineSeparator()));
        // a licensed product asks nothing
        assertTrue(console("", () -> slm.launchTextWizard(1201, 1)).contains("The product is licensed."));

        final boolean[] answers = new boolean[3];
        // The script offers "maybe", "YES" and an empty line. The first question ends yes, the
        // second takes its FALSE default, and the third, with the input used up, takes its TRUE
        // default.
        console("maybe\nYES\n\n", () -> {
            answers[0] = slm.askTextWizardQuestion("Register now?", "no", "yes", null);
            answers[1] = slm.askTextWizardQuestion("Again?", "no", "yes", Boolean.FALSE);
            answers[2] = slm.askTextWizardQuestion("At the end?", "no", "yes", Boolean.TRUE);
        });
        assertTrue(answers[0]);
        assertFalse(answers[1]);
        assertTrue(answers[2]);
    }

    /** Runs the action on a scripted System.in and returns what it printed. */
    private static String console(String script, Runnable action) {
        // The originals are saved first and restored in finally, so a failing action does not
        // leave the streams replaced for later tests.
        final InputStream in = System.in;
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true));
            action.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Decoded with the platform default charset, the same charset this PrintStream encodes
        // with.
        return printed.toString();
    }

    @Test
    public void updateDeploymentIsRefusedWithoutTheVendorsSignature() throws Exception {
        // With dploy 1 the call reaches the signature check and is refused with 7013, leaving
        // maintenance expiration 100 and level 1 unchanged; the plain license without dploy is
        // rejected as ERROR_INVALID_LIC.
        final OrderedProductInfo deployed = accept(slm, 1201, SERIAL, "dploy", "1", "med", "100", "updatelevel", "1");
        final OrderedProductInfo plain = accept(slm, 1202, "ABC2-DE34-KLMN");
        assertEquals(7013, slm.updateDeployment(deployed, 200L, "2", "c2lnbmF0dXJl"));
        assertEquals(100L, deployed.getMaintenanceExpiration());
        assertEquals("1", deployed.getCurrentUpdateLevel());
        assertEquals(SanctLicenseState.ERROR_INVALID_LIC, slm.updateDeployment(plain, 200L, "2", "c2lnbmF0dXJl"));
    }

    @Test
    public void silentActivationReportsEachRenewalFailureToTheListener() throws Exception {
        final String xpdays = Long.toString(5 * DAY);                       // 4 days left
        // Of the three licenses only 1201 is both due and in the family set passed below, so it
        // alone is renewed, and the service's refusal reaches the listener.
        accept(slm, 1201, SERIAL, "silent_activation", "1", "termtype", "2", "xpdays", xpdays, "|", "contactid", "c1");
        accept(slm, 1202, "ABC2-DE34-KLMN", "silent_activation", "1", "|", "contactid", "c2");   // permanent: not due
        accept(slm, 1203, "ABC2-DE34-PQRS", "silent_activation", "1", "termtype", "2", "xpdays", xpdays, "|",
               "contactid", "c3");                                                             // of another family
        final List<IESlipRenewalError> failures = new ArrayList<IESlipRenewalError>();
        // The call takes false, the listener, a supplier of 10 and the family {1201, 1202}; the
        // failures are already collected when it returns, as the assertions right after it show.
        slm.configSilentActivation(false, failures::add, () -> 10, new HashSet<Integer>(Arrays.asList(1201, 1202)));
        assertEquals(1, failures.size());
        assertEquals(SERIAL, failures.get(0).getLicenseIdentifier());
        assertEquals(SerialServiceServer.UPDATE_REFUSED, failures.get(0).getLastErrorCode());
        assertEquals("The license server refused the update of license " + SERIAL + ".", failures.get(0).getLastErrorMessage());
    }
}
