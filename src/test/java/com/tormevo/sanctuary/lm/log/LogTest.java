/*
 * Tests the two wizard logs, LicenseLog and RegWizardLog, by pointing user.home at a temporary
 * folder and reading the files they write under its .tormevo directory. The writers are per-JVM
 * state, so setUp and tearDown stop both and restore user.home. Each test that expects output
 * creates the log directory itself, because tryOpen fails without it, as the last test shows.
 */
package com.tormevo.sanctuary.lm.log;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The license and registration wizard logs, written under a user.home pointed at a temp folder.
 */
public class LogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String userHome;
    private File logDir;

    @Before
    public void setUp() {
        // the writers live once per JVM: close what another test may have opened
        LicenseLog.stop();
        RegWizardLog.stop();
        userHome = System.getProperty("user.home");
        // user.home is swapped before any tryOpen so the logs land under the temp folder; the
        // original value is kept in userHome for tearDown.
        System.setProperty("user.home", tmp.getRoot().getPath());
        logDir = new File(tmp.getRoot(), ".tormevo");
    }

    @After
    public void tearDown() {
        LicenseLog.stop();
        RegWizardLog.stop();
        System.setProperty("user.home", userHome);
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(new File(logDir, name).toPath());
    }

    @Test
    public void licenseLogWritesStartEachKindOfLineAndStop() throws Exception {
        // The directory must exist before tryOpen, or nothing is opened.
        assertTrue(logDir.mkdir());
        assertTrue(LicenseLog.tryOpen());
        assertTrue(LicenseLog.isEnabled());
        LicenseLog.start();
        LicenseLog.info("plain");
        LicenseLog.success("done");
        LicenseLog.warning("careful");
        LicenseLog.error("broken");
        LicenseLog.debug("detail");
        LicenseLog.error("failed", new IOException("disk"));
        LicenseLog.error(new IllegalStateException("state"));
        LicenseLog.stop();
        assertFalse(LicenseLog.isEnabled());

        final List<String> lines = lines("sanct.log");
        assertTrue(lines.get(0).startsWith("Exampleware License Manager Loader Log Logger started: "));
        // These are the patterns for the lines after the start header. They are an empty line,
        // then one line per call, with the two-argument error appending the exception's text. The
        // exception-only error is followed by the exception line and then its first stack frame.
        // The bracket spacing differs between plain level lines and lines carrying an exception.
        final String[] expected = { "", "\\[.+  \\] plain", "\\[.+  \\(Success\\) \\] done", "\\[.+  \\(Warning\\) \\] careful",
            "\\[.+  \\(Error\\) \\] broken", "\\[.+  \\(Debug\\) \\] detail", "\\[.+ \\(Error\\)\\] failed java.io.IOException: disk",
            "\\[.+ \\(Error\\)\\]  java.lang.IllegalStateException: state", "java.lang.IllegalStateException: state", "\\s+at .+" };
        // Matching starts at index 1 because index 0 is the start header checked above.
        for (int i = 0; i < expected.length; i++) assertTrue(lines.get(i + 1), lines.get(i + 1).matches(expected[i]));
        assertTrue(lines.get(lines.size() - 1).startsWith("Exampleware License Manager Loader Log Logger stopped: "));
    }

    @Test
    public void regWizardLogHasItsOwnFileAndReopeningTruncatesIt() throws Exception {
        assertTrue(logDir.mkdir());
        assertTrue(RegWizardLog.tryOpen());
        RegWizardLog.start();
        RegWizardLog.info("first run");
        RegWizardLog.stop();
        // Reopening after stop starts the file over: the first run's lines are gone. Since start
        // is not called again, no header comes before the warning, and the file ends up with three
        // lines ending in the stop footer.
        assertTrue(RegWizardLog.tryOpen());
        RegWizardLog.warning("second run");
        RegWizardLog.stop();

        final List<String> lines = lines("regwizard.log");
        assertTrue(lines.get(0), lines.get(0).matches("\\[.+  \\(Warning\\) \\] second run"));
        assertTrue(lines.get(2).startsWith("Exampleware Registration Wizard Log Logger stopped: "));
        assertEquals(3, lines.size());
        // The registration log never creates the license log file.
        assertFalse(new File(logDir, "sanct.log").exists());
    }

    @Test
    public void nothingIsWrittenWithoutLogDirectory() {
        assertFalse(LicenseLog.tryOpen());
        // Logging while not open writes nothing and does not create the directory.
        LicenseLog.info("lost");
        assertFalse(LicenseLog.isEnabled());
        assertFalse(logDir.exists());
    }
}
