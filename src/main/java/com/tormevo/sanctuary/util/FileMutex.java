package com.tormevo.sanctuary.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mutex across processes, held as an exclusive lock on a file. acquire does not wait: when
 * another holder has the file, isLocked stays false.
 */
public class FileMutex {

    /** Files this process holds: a second handle on one of them, once closed, would drop its lock. */
    private static final Set<File> HELD = ConcurrentHashMap.newKeySet();

    private final File file;
    private RandomAccessFile access;
    private FileLock lock;

    /**
     * Package-private, so instances come from FileMutexFactory. The absolute file is the key in
     * HELD and in toString.
     */
    FileMutex(File file) {
        this.file = file.getAbsoluteFile();
    }

    public synchronized void acquire() {
        // Returns at once when this instance already holds the lock, or when another instance in
        // this process has registered the file in HELD.
        if (lock != null || !HELD.add(file)) return;
        try {
            access = new RandomAccessFile(file, "rw");
            // tryLock gives null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already does.
            lock = access.getChannel().tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            lock = null;
        }
        // On failure the file is closed and the HELD entry dropped, so a later acquire can try
        // again.
        if (lock == null) {
            closeFile();
            HELD.remove(file);
        }
    }

    public synchronized boolean isLocked() {
        // isValid turns false once the channel is closed.
        return lock != null && lock.isValid();
    }

    public synchronized void release() {
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException e) {
                // the lock goes with the channel below
            }
            lock = null;
            closeFile();
            // The entry leaves HELD only after the channel is closed, so no other instance in this
            // process opens the file while this one holds it.
            HELD.remove(file);
        }
    }

    private void closeFile() {
        if (access != null) {
            try {
                access.close();
            } catch (IOException e) {
                // nothing is held any more
            }
            access = null;
        }
    }

    @Override
    public String toString() {
        return "FileMutex[" + file.getAbsolutePath() + ", locked=" + isLocked() + "]";
    }
}
