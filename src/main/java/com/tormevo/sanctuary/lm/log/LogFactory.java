package com.tormevo.sanctuary.lm.log;

import com.tormevo.sanctuary.c8.ICommonTeamSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one LogWriter per log config and knows where the logs are written.
 */
public class LogFactory
{
    /**
     * Keyed by config id. A later config with an id already present gets the earlier writer, which
     * keeps its own config.
     */
    private static final Map<Integer, LogWriter> writers = new HashMap<Integer, LogWriter>();

    private LogFactory()
    {
    }

    public static synchronized LogWriter getLogWriter( LogConfig config )
    {
        if ( config == null )
        {
            return null;
        }
        // Lookup and insert both run under the class lock, so concurrent callers get one writer
        // per id.
        LogWriter writer = writers.get( config.getId() );
        if ( writer == null )
        {
            writer = new LogWriter( config );
            writers.put( config.getId(), writer );
        }
        return writer;
    }

    /**
     * The log directory, {@code <user.home>/.tormevo}. Logs are written only where it exists.
     */
    public static File getLogDirectory()
    {
        return new File( System.getProperty( "user.home" ), ICommonTeamSettings.DEFAULT_COMMON_TEAM_DIR );
    }
}
