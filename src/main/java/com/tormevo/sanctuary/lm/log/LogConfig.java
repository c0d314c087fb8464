package com.tormevo.sanctuary.lm.log;

/**
 * Describes one log: its id, the logger name written in the start and stop entries, and its file
 * name in the log directory.
 */
public class LogConfig
{
    /**
     * The factory uses this as its key, so configs with the same id share one writer.
     */
    private final int id;
    private final String loggerName;
    private final String fileName;

    public LogConfig( int id, String loggerName, String fileName )
    {
        this.id = id;
        this.loggerName = loggerName;
        this.fileName = fileName;
    }

    public int getId()
    {
        return id;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public String getFileName()
    {
        return fileName;
    }
}
