package com.britevio.alarm;

import com.britevio.a.export.FileUtils;
import com.britevio.log.LogFileFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import unnamed.StringDecoder;

/**
	Class for managing log files.
	<p>
	The log file is placed in the log directory and named from the prefix,
	the year, month and day, and the log suffix. A new file is opened when
	that name changes.
*/
public class FileLogger
{

    private String directory = "" ;

    private String currentFile = null ;

    private String filePrefix = "" ;

    private PrintStream output = System.out ;


    /**
    The threshold is the cut off log level for the file to be appended.<br>
    Any level greater than the threshold will be ignored.
    */
    public int threshold = 1 ;



    /**
    Constants for pre-defined log levels (does not limit user defined levels).
    */
    public int errorLevel = 1 ;

    public int warnLevel = 2 ;

    public int infoLevel = 3 ;

    public int alwaysLevel = 0 ;


	/**
	Constructs a file logger.
	@param directory - the location of the log file.
	@param prefix - a prefix for the file name that has meaning to the application<br>
	<p>The file name is checked again whenever the stream is fetched.
	*/
    public FileLogger(String directory, String prefix)
    {
        open(directory, prefix);
    }

    public FileLogger()
    {
    }

    /**
    Returns the timestamp written in front of each log message.<p>
    This can be overriden to customize the timestamp
    */
    public String timestamp()
    {
        Date dt = new Date();

        return Constants.logDateFormat.format(dt) ;
    }


	/**
	By default the printstream is System.out.
	*/
    public void setOutput(PrintStream in)
    {
        output = in ;
    }

    /**
    Open the log file for the given directory and prefix.
    @param dir - the directory of the file.
    @param prefix - the file prefix
    */
    public void open(String dir, String prefix)
    {
        dir = FileUtils.expandEnvVars(dir) ;
        this.directory = dir ;
        setPrefix(prefix) ;
        try
        {
            currentFile = buildFileName(directory) ;
            if (currentFile != null)
            {
                FileOutputStream fos = new FileOutputStream(currentFile, true) ;
                if (output != System.out)
                    output.close() ;
                PrintStream nps = new PrintStream(fos) ;
                setOutput(nps) ;
            }
            printRaw(0, StringDecoder.decode("")) ;
            log(0, StringDecoder.decode("")) ;
            purgeOldLogs(dir) ;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    private void setPrefix(String prefix)
    {
        this.filePrefix = prefix ;
    }

    /**
    Change the threshold level where log messages above this level will be ignored.
    */
    public void setThreshold(int newThreshold)
    {
        log(1, StringDecoder.decode("") + newThreshold) ;
        threshold = newThreshold ;
    }

    public PrintStream getStream() {
        // if we couldn't create a stream in open, try again
        boolean error = output.checkError() ;
        if (error) {
            open(directory, filePrefix) ;
        }
        else {
            String fileName = buildFileName(directory) ;
            // rollover to new file
            if (fileName != null)
            {
                if (!fileName.equals(currentFile))
                {
                    try {
                        output.close() ;
                    }
                    catch (Throwable t)
                    {
                    }

                    open(directory, filePrefix) ;
                }
            }
        }
        return output ;
    }

    public String getDirectory()
    {
        return directory ;
    }

    public void log(int lvl, String s)
    {
        if (s == null)
            return ;
        if (lvl <= 0) {
            getStream() ;
        }

        if (lvl > threshold)
            return ;

        if (s.trim().length() > 0)
            getStream().println(timestamp() + StringDecoder.decode("") + lvl + StringDecoder.decode("") + s.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))) ;

    }

    public void printRaw(int lvl, String s)
    {
        if (s == null)
            return ;
        if (lvl > threshold)
            return ;
        getStream().println(s) ;
    }

    @Override
    protected void finalize()
    throws Throwable
    {
        super.finalize() ;
        if (output != System.out)
            output.close() ;
    }

    public String getPrefix()
    {
        return filePrefix ;
    }

    public void logFormatted(int lvl, String s, Object args[] )
    {
        if (lvl > threshold)
            return ;

        if (args != null)
        {
            // substitute the indexed arguments into the message
            for (int i=0; i<args.length; i++)
            {
                s = s.replace(StringDecoder.decode("") + i + StringDecoder.decode(""), args[i] + "") ;
            }
        }
        getStream().println(timestamp() + StringDecoder.decode("") + lvl + StringDecoder.decode("") + s.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))) ;
    }

    public int getThreshold()
    {
        return threshold ;
    }

    private String buildFileName(String dir)
    {
        if (dir == null)
            return null ;
        if (!dir.endsWith(File.separator))
            dir += File.separator ;
        Calendar now = Calendar.getInstance() ;
        StringBuffer buf = new StringBuffer() ;
        buf.append(filePrefix) ;
        buf.append(now.get(Calendar.YEAR)+ "") ;
        buf.append(String.format("%02d", now.get(Calendar.MONTH)+1)) ;
        buf.append(String.format("%02d", now.get(Calendar.DATE))) ;
        buf.append(Constants.logSuffix) ;
        return dir + buf.toString() ;
    }

    private void purgeOldLogs(String dir)
    {
        try
        {
            if (dir.endsWith(File.separator))
                dir = dir.substring(0, dir.length()-1) ;
            File dirFile = new File(dir) ;
            File deleteFiles[] = dirFile.listFiles(new LogFileFilter()) ;
            if (deleteFiles != null)
            {
                for (int i=0; i<deleteFiles.length; i++)
                {
                    String fn = deleteFiles[i].getName() ;
                    deleteFiles[i].delete() ;
                    com.britevio.log.FileLogger.log(4, StringDecoder.decode("") + fn + StringDecoder.decode("")) ;
                }
            }
        }
        catch (RuntimeException rte)
        {
            com.britevio.log.FileLogger.log(4, StringDecoder.decode(""), rte) ;
        }
    }

    public void logThrowable(int lvl, String s, Throwable t)
    {
        if (lvl > threshold)
            return ;
        getStream().println(timestamp() + StringDecoder.decode("") + lvl + StringDecoder.decode("") + s + StringDecoder.decode("") + t.getMessage()) ;
        t.printStackTrace(output) ;
    }

}
