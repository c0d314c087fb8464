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
        File rootPath, File publicPath, File privatePath, File lockPath,
        int slipChecksGranularity, int option
    )
    throws SanctException {
        if (!initialized) {
            super.init(rootPath, publicPath, privatePath, lockPath, slipChecksGranularity, option);
            initialized = true;
        }
    }


    @Override
	public  synchronized  void init(File rootPath, File publicPath, File privatePath, File lockPath,
        int slipChecksGranularity)
    throws SanctException {
        if (!initialized) {
            super.init(rootPath, publicPath, privatePath, lockPath, slipChecksGranularity);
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
