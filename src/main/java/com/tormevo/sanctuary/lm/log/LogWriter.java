package com.tormevo.sanctuary.lm.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Date;

/**
 * LogWriter.java Base class for writing to a file, and the methods which write different kinds of entries -- normal message, error, exception. Also writes the start and stop entries,
 * using one common timestamp.
 */
public class LogWriter
{
    private LogConfig config;
    private PrintWriter writer;
    /**
     * One Date instance is reused and reset before every entry. Methods are not synchronized, so
     * concurrent writes share it.
     */
    private Date timestamp;
    private boolean open;

    /**
     * The platform line separator
     */
    protected static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

    private static final MessageFormat START_FORMAT = new MessageFormat( "Exampleware {0} Logger started: {1}" + LINE_SEPARATOR + LINE_SEPARATOR );
    private static final MessageFormat STOP_FORMAT = new MessageFormat( LINE_SEPARATOR + "Exampleware {0} Logger stopped: {1}" + LINE_SEPARATOR );
    /**
     * {0} is given the Date object itself, so MessageFormat renders it in the default locale's
     * short date/time style. Start and stop entries use Date.toString instead.
     */
    private static final MessageFormat LINE_FORMAT = new MessageFormat( "[{0}  {1} ] {2}" + LINE_SEPARATOR );
    private static final MessageFormat ERROR_FORMAT = new MessageFormat( "[{0} {1}] {2} {3}" + LINE_SEPARATOR );

    {
        timestamp = new Date();
    }

    /**
     * Creates a log writer for the given config.
     * 
     * @param config The log config
     */
    protected LogWriter(LogConfig config)
    {
        this.config = config;
    }

    /**
     * Opens the log file in the log directory.
     * 
     * @return true, if the file was successfully opened
     */
    protected synchronized boolean openFile()
    {
        // Returns false without reopening when there is no config or the file is already open.
        if ((config != null) && !isOpen())
        {
            String fileName = config.getFileName();
            if (fileName == null)
            {
                // no file name is defined
                return false;
            }

            File appDir = LogFactory.getLogDirectory();
            if (appDir == null || !appDir.exists())
            {
                // there is no place to write it to
                return false;
            }

            // try to write in it
            File logFile = new File(appDir, fileName);
            try
            {
                // FileWriter without append truncates any existing log file on every open.
                writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
                open = true;
                return true;
            }
            catch (IOException ioe)
            {
                open = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Writes the stop entry and closes the log file.
     */
    public void close()
    {
        // Stamps the stop entry with the close time.
        timestamp.setTime(System.currentTimeMillis());

        if (writer != null)
        {
            // write close entry if a LogConfig exists and has a Logger Name
            if (config != null)
            {
                String loggerName = config.getLoggerName();
                if (loggerName != null)
                {
                    // The stop entry is written only when a logger name exists. The file is closed
                    // either way.
                    writer.write(STOP_FORMAT.format(new Object[] { loggerName, timestamp.toString() }));
                }
            }
            writer.close();
            writer = null;
        }

        // Marks the writer closed even if it was never opened.
        open = false;
    }

    /**
     * Check to see if the output writer is open
     * 
     * @return true, if the output writer is open
     */
    protected boolean isOpen()
    {
        return open;
    }

    /**
     * Entry for when the logger starts.
     */
    protected void writeStart()
    {
        // Writes nothing without a config, an open file and a logger name.
        if (config == null || !isOpen() || config.getLoggerName() == null)
        {
            return;
        }

        String loggerName = config.getLoggerName();
        try
        {
            timestamp.setTime(System.currentTimeMillis());
            if (writer != null)
            {
                writer.write(START_FORMAT.format(new Object[] { loggerName, timestamp.toString() }));
                writer.flush();
            }
        }
        catch (Throwable t)
        {
            // logging failures are ignored
        }
    }

    /**
     * Write a line of data to the log.
     * 
     * @param prepend prepend this string between the timestamp field and the message field
     * @param message the message field
     */
    protected void writeLine(String prepend, String message)
    {
        try
        {
            timestamp.setTime(System.currentTimeMillis());
            if (writer != null)
            {
                // An empty prepend still leaves the spacing from the format, e.g. "[date   ]
                // text".
                writer.write(LINE_FORMAT.format(new Object[] { timestamp, prepend, message }));
                writer.flush();
            }
        }
        catch (Throwable t)
        {
            // logging failures are ignored
        }
    }

    /**
     * Write an info message
     * 
     * @param message The message
     */
    protected void writeMessage(String message)
    {
        writeLine("", message);
    }

    /**
     * Write a success message
     * 
     * @param message The message
     */
    protected void writeSuccess(String message)
    {
        writeLine("(Success)", message);
    }

    /**
     * Write a warning
     * 
     * @param message The message
     */
    protected void writeWarning(String message)
    {
        writeLine("(Warning)", message);
    }

    /**
     * Write an exception (alias)
     * 
     * @param exception The exception
     */
    protected void writeException(Exception exception)
    {
        writeError("", exception);
    }

    /**
     * Write an error
     * 
     * @param errorText The error text
     */
    protected void writeError(String errorText)
    {
        writeLine("(Error)", errorText);
    }

    /**
     * Write an error with an exception; without an exception only the error text is written
     * 
     * @param errorText The error text
     * @param exception The exception
     */
    protected void writeError(String errorText, Exception exception)
    {
        try
        {
            // Without an exception this is the same as writeError(String), with no exception
            // field.
            if (exception == null)
            {
                writeError(errorText);
                return;
            }

            timestamp.setTime(System.currentTimeMillis());

            if (writer != null)
            {
                writer.write(ERROR_FORMAT.format(new Object[] { timestamp, "(Error)", errorText, exception.toString() }));
                writer.flush();
            }
        }
        catch (Throwable t)
        {
            // logging failures are ignored
        }
    }

    /**
     * Write an error message with stack trace
     * 
     * @param exception The exception
     */
    protected void writeError(Exception exception)
    {
        writeErrorWithStack("", exception);
    }

    /**
     * Write an error with stack trace
     * 
     * @param errorText The error text
     * @param exception The exception
     */
    protected void writeErrorWithStack(String errorText, Exception exception)
    {
        // Unlike the other writers, this one is not wrapped in a catch, so a failure while
        // formatting or printing propagates to the caller.
        if (exception == null)
        {
            writeError(errorText);
            return;
        }

        timestamp.setTime(System.currentTimeMillis());

        // Read once: a concurrent close sets the field to null, and a closed PrintWriter ignores
        // writes.
        PrintWriter out = writer;
        if (out != null)
        {
            out.write(ERROR_FORMAT.format(new Object[] { timestamp, "(Error)", errorText, exception.toString() }));
            // The stack trace follows the formatted line and is written straight to the same
            // writer.
            exception.printStackTrace(out);
            out.flush();
        }
    }
}
