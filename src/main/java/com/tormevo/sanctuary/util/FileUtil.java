package com.tormevo.sanctuary.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the license directories.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Opens a new license directory to every user of the machine, as all of them keep their
     * license files there.
     */
    public static void prepareDirectory(File dir) {
        // With ownerOnly false, each permission is granted to all users, not only the owner.
        dir.setReadable(true, false);
        dir.setWritable(true, false);
        dir.setExecutable(true, false);
    }

    /**
     * Copies a file.
     *
     * @param keepExisting when true, an existing target is left as it is
     */
    public static void copyFile(File source, File target, boolean keepExisting) throws IOException {
        // The exists check and the copy are separate steps, so a target created between them is
        // replaced.
        if (keepExisting && target.exists()) return;
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
