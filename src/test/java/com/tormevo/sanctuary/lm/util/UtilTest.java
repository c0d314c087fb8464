/*
 * Checks PathUtil's path and date helpers, CharsetNames' resolution of charset names, and which
 * file a LicenseLocator uses and when it writes a copy. The license tests build their directories
 * under a TemporaryFolder that JUnit makes fresh for each test, so no test sees files left by
 * another.
 */
package com.tormevo.sanctuary.lm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Path rules, charset names and the license locations.
 */
public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pathPartsFollowTheLastSeparatorAndDatesTheirPattern() {
        // The parent is taken up to the last separator, but a lone leading separator is kept, so
        // "/a" gives "/" and a name with no separator gives "".
        assertEquals("/a", PathUtil.getParentDirectory("/a/b"));
        assertEquals("/", PathUtil.getParentDirectory("/a"));
        assertEquals("", PathUtil.getParentDirectory("a"));
        // Only the text from the last dot counts, so "x.y.slip" gives ".slip", and a dot in a
        // directory name yields no extension.
        assertEquals(".slip", PathUtil.getExtension("/dir/x.y.slip"));
        assertEquals("", PathUtil.getExtension("/dir.x/file"));
        assertEquals("file.txt", PathUtil.getFileName("/dir/file.txt"));
        assertEquals("/dir/", PathUtil.getDirectoryPart("/dir/file.txt"));
        assertEquals("/dir/", PathUtil.ensureTrailingSeparator("/dir"));
        assertEquals("/dir", PathUtil.removeTrailingSeparator("/dir/"));
        assertFalse(PathUtil.equalsPath("/Dir", "/dir"));
        // GregorianCalendar months count from zero, so 1 is February; 2024 is a leap year, so the
        // 29th exists, and the 13:05 time drops out of both formats.
        final long t = new java.util.GregorianCalendar(2024, 1, 29, 13, 5).getTimeInMillis();
        assertEquals("2024-02-29", PathUtil.formatDate(t));
        assertEquals("29/02/2024", PathUtil.formatDate("dd/MM/yyyy", t));
    }

    @Test
    public void charsetNamesResolveThroughTheJvmAndFallBackToFileEncoding() {
        final String fileEncoding = System.getProperty("file.encoding");
        assertEquals("ISO-8859-1", CharsetNames.canonicalCharsetName("8859_1"));
        assertEquals("UTF-8", CharsetNames.canonicalCharsetName("utf8"));
        // An unknown name falls back to the raw file.encoding value, while "default" gives that
        // encoding's canonical name.
        assertEquals(Charset.forName(fileEncoding).name(), CharsetNames.resolveCharsetName("default"));
        assertEquals(fileEncoding, CharsetNames.resolveCharsetName("no-such-charset"));
    }

    @Test
    public void licenseFileIsNamedAfterItsDirectory() throws Exception {
        final File dir = new File(tmp.getRoot(), "lic");
        final LicenseLocator unique = new LicenseLocator(dir, null, false);
        assertTrue(dir.isDirectory());
        int sum = 0;
        // The expected name is ".cg_", then the sum of the lower-cased absolute path's chars, then
        // the path's length; for "/ab" that is 47+97+98=242 and 3, so ".cg_2423".
        for (char c : dir.getAbsolutePath().toLowerCase().toCharArray()) sum += c;
        assertEquals(new File(dir, ".cg_" + sum + dir.getAbsolutePath().length()), unique.getLicenseFile());

        final File second = tmp.newFolder("second");
        assertEquals(new File(second, ".cg_license"), new LicenseLocator(null, second, true).getLicenseFile());
    }

    @Test
    public void licenseCopyGoesToFallbackOnlyWhenEnabled() throws Exception {
        final File dir = tmp.newFolder("lic");
        final File fallback = tmp.newFolder("fallback");
        final File source = tmp.newFile("source");
        Files.write(source.toPath(), "new".getBytes("UTF-8"));

        new LicenseLocator(dir, null, fallback, false, true).saveLicenseCopy(source);
        assertEquals(0, fallback.list().length);

        // With the fourth argument true the fallback's ".cgb_license" is the license file, and
        // saving a copy overwrites "old" with the source's "new".
        final LicenseLocator locator = new LicenseLocator(dir, null, fallback, true, true);
        final File copy = new File(fallback, ".cgb_license");
        assertEquals(copy, locator.getLicenseFile());
        Files.write(copy.toPath(), "old".getBytes("UTF-8"));
        locator.saveLicenseCopy(source);
        assertEquals("new", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

}
