/*
 * Runs FileMutexTest in child JVMs against one lock file, and reads each child's "locked = " line
 * to see whether it got the lock. The first test keeps one child holding the lock while a second
 * child and this JVM try it. The second test holds the lock through one FileMutex of this JVM,
 * then checks that a second FileMutex and a child are refused until it is released.
 */
package com.tormevo.sanctuary.util;

import static org.junit.Assert.*;

import com.tormevo.sanctuary.util.filelock.FileMutexTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file mutex across processes, run as the README runs FileMutexTest: twice at once.
 */
public class FileMutexExclusionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Process startFileMutexTest(File lock, long sleep) throws Exception {
        // The child uses the java binary of this JVM's java.home, so it runs on the same runtime.
        final String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        final String classes = new File(FileMutexTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The error stream is merged into standard output, so one reader sees all of the child's
        // output.
        return new ProcessBuilder(java, "-cp", classes, FileMutexTest.class.getName(), lock.getPath(), Long.toString(sleep))
            .redirectErrorStream(true).start();
    }

    /** Reads the program's output up to its "locked = " line and gives that line. */
    private static String lockedLine(BufferedReader out) throws Exception {
        // Returns null at end of stream, so a child that exits without a "locked = " line fails
        // the assertion instead of hanging.
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("locked = ")) return line;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void secondProcessDoesNotLockWhileFirstSleeps() throws Exception {
        final File lock = new File(tmp.getRoot(), "my.lock");
        final Process first = startFileMutexTest(lock, 20000);
        try {
            final BufferedReader firstOut = new BufferedReader(new InputStreamReader(first.getInputStream()));
            // The second child starts only after the first reports its lock, so it is sure to try
            // while the lock is held.
            assertEquals("locked = true", lockedLine(firstOut));

            final Process second = startFileMutexTest(lock, 0);
            final BufferedReader secondOut = new BufferedReader(new InputStreamReader(second.getInputStream()));
            assertEquals("locked = false", lockedLine(secondOut));
            // With a sleep of 0 the second child should exit; waitFor is true only if it did so
            // within 20 seconds.
            assertTrue(second.waitFor(20, TimeUnit.SECONDS));

            // nor does this JVM
            final FileMutex here = FileMutexFactory.createMutex(lock);
            here.acquire();
            assertFalse(here.isLocked());
        } finally {
            // Runs even when an assertion fails, so the sleeping child does not outlive the test.
            first.destroy();
            first.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test(timeout = 60000)
    public void monitorIsExclusiveWithinJvmUntilReleased() throws Exception {
        final File lock = new File(tmp.getRoot(), "store.lock");
        final FileMutex first = FileMutexFactory.createMutex(lock);
        final FileMutex second = FileMutexFactory.createMutex(lock);
        first.acquire();
        assertTrue(first.isLocked());
        // A second monitor in the same JVM is refused while the first holds the lock.
        second.acquire();
        assertFalse(second.isLocked());
        // the refused second monitor leaves the first one's lock in force for other processes
        assertTrue(first.isLocked());
        final Process other = startFileMutexTest(lock, 0);
        assertEquals("locked = false", lockedLine(new BufferedReader(new InputStreamReader(other.getInputStream()))));
        assertTrue(other.waitFor(20, TimeUnit.SECONDS));

        first.release();
        assertFalse(first.isLocked());
        second.acquire();
        assertTrue(second.isLocked());
        second.release();
    }
}
