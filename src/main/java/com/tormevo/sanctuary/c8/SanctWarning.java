package com.tormevo.sanctuary.c8;

/**
 * A problem found while loading licenses that does not stop the load.
 */
public interface SanctWarning {

    /**
     * Level 1 is a plain warning; 2 and above are high risk.
     */
    public int getWarningLevel();

    /**
     * Only the level decides whether a warning counts as high risk.
     */
    public String getMessage();
}
