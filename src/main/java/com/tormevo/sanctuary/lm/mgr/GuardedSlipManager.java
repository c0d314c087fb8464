/*
 * Wraps SlipManager so that each init overload and load do their superclass work at most once per
 * instance, using two flags that are read and written under the instance lock. Both init overloads
 * share the initialized flag, so once either one succeeds, the other becomes a no-op as well.
 * clear resets only loaded, so a later load runs again while init stays done.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;

import java.io.File;

/**
 * A SlipManager that guards against multiple init and load calls on the
 * SlipManager
 */
public class GuardedSlipManager extends SlipManager {
    private boolean initialized = false;
    private boolean loaded = false;


    @Override
    public  synchronized  void init(
        File rootDir, File appDataDir, File workspaceDataDir, File importDir,
        int mode, int registrationKey
    )
    throws SanctException {
        if (!initialized) {
            super.init(rootDir, appDataDir, workspaceDataDir, importDir, mode, registrationKey);
            // The flag is set only after super.init returns, so an init that throws SanctException
            // can be called again.
            initialized = true;
        }
    }


    @Override
	public  synchronized  void init(File rootDir, File appDataDir, File workspaceDataDir, File importDir,
        int mode)
    throws SanctException {
        if (!initialized) {
            super.init(rootDir, appDataDir, workspaceDataDir, importDir, mode);
            initialized = true;
        }
    }


    @Override
	public  synchronized  void load() throws SanctException {
        if (!loaded) {
            super.load();
            loaded = true;
        }
    }
    
    
    @Override
    public synchronized void clear() {
        if (initialized) {
            super.clear();
            loaded = false;
        }
    }
}
