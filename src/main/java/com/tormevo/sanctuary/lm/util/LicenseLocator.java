/*
 * Works out where the license file lives and where a backup copy of it is written. The constructor
 * settles licenseDir (explicit, legacy, or a fixed hidden folder under user.home) and creates it
 * if needed. getLicenseFile builds a name either in that directory or, when fallback is enabled,
 * in fallbackDir, and caches it in licenseFile; the name is fixed in legacy mode and otherwise
 * derived from a checksum of the directory path. saveLicenseCopy copies a given license to that
 * cached location. The static findLicenseDirectory picks a writable Windows application-data
 * folder through native calls.
 */
package com.tormevo.sanctuary.lm.util;

import com.tormevo.sanctuary.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class LicenseLocator {

    public static final int SCOPE_CURRENT_USER = 1;

    public static final int MODE_PLAIN = 0;
    public static final int MODE_LICENSES = 1;

    public static final String LICENSE_TITLE = "License";
    public static final String LICENSE_LOWER = "license";
    public static final String EXT_CGB = ".cgb";
    public static final String EXT_CG = ".cg";

    private static final String DELIMITER = "_";

    private File licenseDir;
    private File licenseFile;
    private File fallbackDir;

    private boolean fallbackEnabled;
    private boolean legacyNaming;

    /**
     * Computed once from licenseDir by getUniqueSuffix and reused by both naming paths.
     */
    private String uniqueSuffix;

    public LicenseLocator(File licenseDir, File legacyLicenseDir, File fallbackDir, boolean fallbackEnabled, boolean legacyNaming) {
        this.legacyNaming = legacyNaming;
        this.fallbackEnabled = fallbackEnabled;
        this.fallbackDir = fallbackDir;
        initDirectory(licenseDir, legacyLicenseDir, legacyNaming);
    }

    /**
     * This constructor leaves fallbackEnabled false and fallbackDir null, so getLicenseFile never
     * takes the fallback path and saveLicenseCopy never copies.
     */
    public LicenseLocator(File licenseDir, File legacyLicenseDir, boolean legacyNaming) {
        this.legacyNaming = legacyNaming;
        initDirectory(licenseDir, legacyLicenseDir, legacyNaming);
    }

    private void initDirectory(File licenseDir, File legacyLicenseDir, boolean legacyNaming) {
        File dir = licenseDir;

        if (dir == null) {
            // A legacy directory is used only when no explicit directory was given and legacy
            // naming is on; otherwise a fixed hidden folder in user.home is used.
            if ( (legacyLicenseDir != null) && legacyNaming) {
                dir = legacyLicenseDir.getAbsoluteFile();
            } else {
                File userDir = getUserHome();
                dir = new File(userDir, ".examplevendor"); 
            }
        }

        // FileUtil.prepareDirectory runs only on a directory this call created, and only if
        // creation succeeded.
        if ((dir != null) && !dir.exists()) {
            // If creation fails, licenseDir is still set to the missing directory below.
            dir.mkdirs();
            if (dir.exists()) {
                FileUtil.prepareDirectory(dir);
            }
        }

        this.licenseDir = dir;
    }

    public File getDirectory() {
        return licenseDir;
    }

    public static String getCanonicalLowerPath(File file) {
        if (file == null) {
            return null;
        }
        String lowerCanonicalPath = null;
		try {
			// Lower-casing makes paths that differ only in case compare equal; when
			// canonicalisation throws an IOException, the absolute path is used instead and
			// lower-cased the same way.
			lowerCanonicalPath = file.getCanonicalPath().toLowerCase();
		} catch (IOException e) {
			lowerCanonicalPath = file.getAbsolutePath().toLowerCase();
		}
		
		return lowerCanonicalPath;
	}

    public File getLicenseFile() {
        // Once set, the cached file is returned on every later call, including the one
        // saveLicenseCopy makes.
        if (licenseFile != null) {
            return licenseFile;
        }

        if (fallbackEnabled) {
            return getFallbackLicenseFile();
        }

        if (legacyNaming) {
            // Legacy mode always yields ".cg_license" inside licenseDir.
            licenseFile = new File(licenseDir, EXT_CG + DELIMITER + LICENSE_LOWER);
        } else {
            String uniqueSuffix = getUniqueSuffix();
            StringBuffer buf = new StringBuffer();
            buf.append(EXT_CG).append(DELIMITER).append(uniqueSuffix);
            licenseFile = new File(licenseDir, buf.toString());
        }
        return licenseFile;
    }

    private File getFallbackLicenseFile() {
        // Starts from the fixed name ".cgb_license" and switches to ".cgb_" plus the path-derived
        // suffix when legacy naming is off.
        String fallbackLicFileName = EXT_CGB + DELIMITER + LICENSE_LOWER;
        if (!legacyNaming) {
            StringBuffer buf = new StringBuffer();
            String uniqueSuffix = getUniqueSuffix();
            if (uniqueSuffix != null) {
                buf.append(EXT_CGB).append(DELIMITER).append(uniqueSuffix);
                fallbackLicFileName = buf.toString();
            }
        }
        
        if (fallbackDir == null) {
            if (legacyNaming) {
                // Without an explicit fallbackDir, legacy mode places the backup inside licenseDir
                // and other modes put it in user.home; the choice is stored in fallbackDir.
                fallbackDir = licenseDir.getAbsoluteFile();
            } else {
                fallbackDir = getUserHome();
            }
        }

        licenseFile = new File(fallbackDir, fallbackLicFileName);
        return licenseFile;
    }

    public synchronized void saveLicenseCopy(File sourceLicense) throws IOException {
        // Returns without copying unless fallback is enabled.
        if (!fallbackEnabled) {
            return;
        }

        File lic = getLicenseFile();

        if (lic != null) {
            // The copy goes to the fallback location getLicenseFile chose; the hide call returns
            // false without doing anything when the native library is absent.
            FileUtil.copyFile(sourceLicense, lic, false);
            // try to hide the license file
            WinRegistryUtil.hideRegistryFile(getCanonicalLowerPath(lic));
        }
    }

    private File getUserHome() {
        String userHome = System.getProperty("user.home");
        return new File(userHome);
    }

    private String getUniqueSuffix() {
        if ((this.uniqueSuffix == null) || "".equals(this.uniqueSuffix)) {
            int checksum = pathChecksum(licenseDir);

            StringBuffer buf = new StringBuffer();
            // The suffix is the checksum's decimal digits followed by the path length: for "/h/a"
            // the checksum is 47+104+47+97 = 295 and the length is 4, giving "2954" and a file
            // named ".cg_2954".
            buf.append(checksum).append(licenseDir.getAbsolutePath().length());
            this.uniqueSuffix = buf.toString();
        }
        return uniqueSuffix;
    }

    private static int pathChecksum(File licenseDir) {
        String s = null;
        int sum = 0;
        
        if (licenseDir != null) {
            s = licenseDir.getAbsolutePath().toLowerCase();
            if ((s != null) && (s.length() > 0)) {
                for(int i=0; i < s.length(); i++) {
                    // Character values are never negative, so this is a plain sum of the
                    // lower-cased path's character codes, and the letter case of the path does not
                    // affect it.
                    sum += Math.abs(s.charAt(i));
                }
            }
        }
        return  Math.abs(sum); 
    }

    public static String findLicenseDirectory(int scope, int mode) {
        // Without the native library the Windows folders cannot be queried, so null is returned.
        if (!NativeLibrary.isLoaded()) {
            return null;
        }

        // check whether the chosen apps dir is available for write

        String dirName = null; 
        boolean canWriteToLocalDir = false; 
        // Any scope other than SCOPE_CURRENT_USER selects the common application-data folder.
        if (scope == SCOPE_CURRENT_USER) {
            dirName = WinDirectoryUtil.getCurrentUserAppsDir();
        } else {
            dirName = WinDirectoryUtil.getCommonAppsDir();
        }
        
        if ( (dirName != null) && (dirName.length() > 0) ) {
            File localUserDir = new File(dirName);
            // The base folder must already exist as a directory and be writable before any
            // subfolder is added.
            if ((localUserDir.isDirectory()) && (localUserDir.canWrite())) {
                canWriteToLocalDir = true;
            }
        }
        
        String licDir = null;
        if (canWriteToLocalDir) {
            licDir = PathUtil.ensureTrailingSeparator(dirName) + Data.TORMEVO_DIR;
            // MODE_PLAIN adds a further ".licenses" level; MODE_LICENSES or any other mode stops
            // at the vendor folder.
            if (mode == MODE_PLAIN) {
                licDir = PathUtil.ensureTrailingSeparator(licDir) + Data.TORMEVO_LIC_DIR;
            }
            File dir = new File(licDir);
            if (!dir.exists()) {
                canWriteToLocalDir = dir.mkdirs();
            }
        }
        
        if (canWriteToLocalDir) {
            dirName = licDir;
        }

        // If the subfolder could not be created, the base folder from the native call is returned
        // instead; when that was unusable, its raw value (possibly null or empty) comes back.
        return dirName;
    }

}
