/*
 * Command-line check of a file mutex: it creates one for the named lock file, acquires it, reports
 * whether it is held, holds it for the given milliseconds, then releases it and exits.
 */
package com.tormevo.sanctuary.util.filelock;

import com.tormevo.sanctuary.util.FileMutexFactory;
import com.tormevo.sanctuary.util.FileMutex;

import java.io.File;

public class FileMutexTest {

	public static void main(String[] args) {
		// Parse args.
		String fileName = "my.lock";
		long sleep = 0;
		// Missing arguments keep the defaults; more than two exit with status 1.
		if (args.length > 2) {
			System.out.println("usage: FileMutexTest <fileName> <sleep>");
			System.exit(1);
		}
		if (args.length > 0) {
			fileName = args[0];
		}
		if (args.length > 1) {
			sleep = Long.parseLong(args[1]);
		}
		System.out.println("fileName = " + fileName +
		                        ", sleep = " + sleep);

		// Call the test method.
		File file = new File(fileName);
		System.out.println("file = " + file.getAbsolutePath());
		FileMutex fileMutexImpl = FileMutexFactory.createMutex(file);
		System.out.println("fileMutexImpl = " + fileMutexImpl);

		fileMutexImpl.acquire();
		boolean locked = fileMutexImpl.isLocked();
		System.out.println("locked = " + locked);
		if (locked) {
			System.out.print("sleeping");
			while (sleep > 0) {
				System.out.print('.');
				// Sleeps in slices of at most 1000 ms, one dot each, so 2500 runs as 1000, 1000,
				// 500.
				long t = (sleep > 1000) ? 1000 : sleep;
				try {
					Thread.sleep(t);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sleep -= t;
			}
			System.out.println();
		}
		fileMutexImpl.release();
		System.out.println("done.");
		System.exit(0);
	}
}
