/*
 * Wraps the SlipManager lifecycle in flags, so either init overload runs only on the first call
 * and later calls do nothing. load runs once until clear resets it. All four methods synchronize
 * on the instance, so concurrent callers cannot run the guarded work twice.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;

import java.io.File;

/**
 * Slip manager that guards against repeated initialization and loading.
 * Initialization runs only once; loading runs once until clear() is called.
 * 
 */
public class GuardedSlipManager extends SlipManager {
	private boolean initialized;
	private boolean loaded;
	
	@Override
	public synchronized void init(File slipRoot, File defaultRoot, File keyPath, 
	    File stopWarehouse, int nodeLockVersion, int sessionLockVersion) throws SanctException {
	    if (!initialized) {
	        super.init(slipRoot, defaultRoot, keyPath, stopWarehouse, nodeLockVersion, sessionLockVersion);
	        initialized = true;
	    }
	}

	@Override
	public synchronized void init(File slipRoot, File defaultRoot, File keyPath, 
	    File stopWarehouse, int nodeLockVersion) throws SanctException {
	    if (!initialized) {
	        super.init(slipRoot, defaultRoot, keyPath, stopWarehouse, nodeLockVersion);
	        initialized = true;
	    }
	}

	@Override
	public synchronized void load() throws SanctException {
	    if (!loaded) {
	        super.load();
	        loaded = true;
	    }
	}

	@Override
	public synchronized void clear() {
	    // Before init, clear does nothing. Afterwards it allows another load, but initialized
	    // stays true, so init is never repeated.
	    if (initialized) {
	        super.clear();
	        loaded = false;
	    }
	}
}
