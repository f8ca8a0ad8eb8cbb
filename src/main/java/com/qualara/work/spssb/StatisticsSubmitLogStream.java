/*
 * Exposes a file as a LogStream: the constructor opens a FileReader at once, and fails if the file
 * is missing. getLength reads the file size at each call. close closes the reader and logs any
 * failure instead of throwing it.
 */
package com.qualara.work.spssb;

import com.qualara.process.work.spi.LogStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

import org.apache.log4j.Logger;

public class StatisticsSubmitLogStream implements LogStream{

	public StatisticsSubmitLogStream(File source) throws FileNotFoundException
	{
		iv_Source = source;
		iv_Reader = new FileReader(iv_Source);
	}
	public long getLength() 
	{
		return iv_Source.length();


	}

	public Reader getReader() 
	{
		return iv_Reader;

	}
	public void close() 
	{
		try{
			if (iv_Reader != null){
				
				iv_Reader.close();
			}
		}catch (Throwable t)
		{
			cvLog.error("failure closing stream for file="
					+ iv_Source.getAbsolutePath());
		}

	}

	Reader iv_Reader;

	File iv_Source;
	/** Log 4j Logger Obj */
	private static final Logger cvLog = Logger.getLogger(StatisticsSubmitLogStream.class);

}
