package com.tormevo.sanctuary.lm.log;

/**
 * LicenseLog.java Static utility class that manages the license log
 */
public class LicenseLog
{
    /**
     * Formatting constants for callers that write license details to this log.
     */
    public static final String SEPARATOR_LINE = "-----------------------------";
    public static final String KEY_VALUE_SEPARATOR = " = ";
    public static final String DETAILS_HEADER = "License Details:";
    public static final String EMPTY_TEXT = "";
    public static final String SPACE_TEXT = " ";

    // license log config and logger
    public static final LogConfig LICENSE_LOG_CONFIG;
    static
    {
        // The config holds the logger name used in start and stop entries and the file name
        // "sanct.log".
        LICENSE_LOG_CONFIG = new LogConfig( 1,
                                            "License Manager Loader Log",
                                            "sanct.log" );
    }
    private static LogWriter logger;

    /**
     * Write a normal message to the log
     *
     * @param message The message text
     */
    public static void info( String message )
    {
        LogWriter loggerInst = getLogger();
        // Messages are dropped silently unless tryOpen has succeeded first.
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeMessage( message );
        }
    }

    /**
     * Write a success to the log
     *
     * @param message The message text
     */
    public static void success( String message )
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeSuccess( message );
        }
    }

    /**
     * Write an error message to the log
     *
     * @param message The message text
     */
    public static void error( String message )
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeError( message );
        }
    }

    /**
     * Write an exception to the log without stack trace
     *
     * @param exception The exception to write
     */
    public static void logException( Exception exception )
    {
        // Writes an empty message with the exception text only, without a stack trace.
        error( "", exception );
    }

    /**
     * Write an error message to the log
     *
     * @param message The message text
     * @param exception The exception
     */
    public static void error( String message, Exception exception )
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeError( message, exception );
        }
    }

    /**
     * Write an exception with stack trace to the log
     *
     * @param exception The exception to write
     */
    public static void error( Exception exception )
    {
        // Unlike logException, this overload writes the full stack trace.
        errorWithStack( "", exception );
    }

    /**
     * Write an error message with stack trace to the log
     *
     * @param message The message text
     * @param exception The exception to write with stack trace
     */
    public static void errorWithStack( String message, Exception exception )
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeErrorWithStack( message, exception );
        }
    }

    /**
     * Write a warning message to the log
     *
     * @param message The message text
     */
    public static void warning( String message )
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeWarning( message );
        }
    }

    /**
     * Write a debug message to the log
     *
     * @param message The message text
     */
    public static void debug( String message )
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeLine( "(Debug)", message );
        }
    }

    /**
     * Check to see if logging is enabled
     *
     * @return true, if logging is enabled
     */
    public static boolean isEnabled()
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null )
        {
            // Enabled means the log file is currently open, not merely that a writer exists.
            return loggerInst.isOpen();
        }
        return false;
    }

    /**
     * Start the log
     */
    public static void start()
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            loggerInst.writeStart();
        }
    }

    /**
     * Try to open the log
     *
     * @return true, if the log was successfully opened
     */
    public static boolean tryOpen()
    {
        LogWriter loggerInst = getLogger();
        // Returns false when the log is already open, so false does not mean the log is unusable.
        if ( loggerInst != null && !loggerInst.isOpen() )
        {
            return loggerInst.openFile();
        }
        return false;
    }

    /**
     * Stop the log
     */
    public static void stop()
    {
        LogWriter loggerInst = getLogger();
        if ( loggerInst != null && loggerInst.isOpen() )
        {
            // Closing writes the stop entry. A later tryOpen reopens the file and truncates it.
            loggerInst.close();
        }
    }

    /**
     * Grab the license log writer instance
     *
     * @return The license log writer instance
     */
    private synchronized static LogWriter getLogger()
    {
        // Created lazily under the class lock. If the factory returns null, creation is retried on
        // every call.
        if ( logger == null )
        {
            logger = LogFactory.getLogWriter( LICENSE_LOG_CONFIG );
        }
        return logger;
    }
}
