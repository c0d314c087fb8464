package com.tormevo.sanctuary.lm.log;

/**
 * RegWizardLog.java Static utility class that manages the registration wizard log.
 */
public class RegWizardLog
{
    // log config and logger
    public static final LogConfig REGWIZARD_LOG_CONFIG;
    static
    {
        // The config holds the logger name used in start and stop entries and the file name
        // "regwizard.log".
        REGWIZARD_LOG_CONFIG = new LogConfig( 2,
                                              "Registration Wizard Log",
                                              "regwizard.log" );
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
     * Grab the registration wizard log writer instance
     *
     * @return The registration wizard log writer instance
     */
    private synchronized static LogWriter getLogger()
    {
        // Created lazily under the class lock. If the factory returns null, creation is retried on
        // every call.
        if ( logger == null )
        {
            logger = LogFactory.getLogWriter( REGWIZARD_LOG_CONFIG );
        }
        return logger;
    }
}
