/*
 * Buffers log entries in memory and writes them to the app's log file in batches, copying entries
 * at or above a separate level to a timed file while timed logging is on. addLog fills a 50-entry
 * queue. When the queue is full, clearCache snapshots and empties it, and a FileWriteTask writes
 * the snapshot in the background; writeCachedLogsToFile does the same on the calling thread. Both
 * paths open the shared static writers through createFileOutputStreams, close them afterwards and
 * cut the log file back to its last 1,048,576 bytes.
 */
package com.lanrilor.sdk.logger;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanrilor.sdk.LanriLorSDKConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

public class AWLogCollection
{
   private static AWLogCollection sInstance = null;
   private static Context mCtx = null;
   /**
    * MAX_RECORDS is a compile-time constant, so it is already 50 here even though it is declared
    * below.
    */
   private static Vector<AWLogEntry> logCollections = new Vector<AWLogEntry>(AWLogCollection.MAX_RECORDS);
   private static AWLogEntry [] tmpLogs = null;
   private static final int MAX_RECORDS = 50;
   private static int mTimedLogLevel = Log.DEBUG;
   public static OutputStreamWriter osWriter = null;
   public static OutputStreamWriter osTimedWriter = null;
   public static final long FILE_SIZE_IN_MB = 1024 * 1024; //1 MB
   private static boolean mFileWriteInProgress = false;
   
   protected AWLogCollection(Context ctx)
   {
       mCtx = ctx.getApplicationContext();
   }

   public static synchronized AWLogCollection getInstance(Context ctx)
   {
       if(sInstance == null)
       {
           sInstance = new AWLogCollection(ctx);
       }
       return sInstance;
   }

   public static boolean hasInstance()
   {
       return sInstance != null;
   }
   
   private void clearInstance()
   {
       sInstance = null;
   }
   
   public static void setLoggerLevel(int level)
   {
       mTimedLogLevel = level;
   }
   
   public boolean isFileWriteInProgress()
   {
       return mFileWriteInProgress;
   }
   
   /**
    * Vector.add always returns true. On a full queue the 50 held entries go to a background write
    * before the new one is added, so the 51st call starts a batch and leaves one entry queued.
    */
   public boolean addLog(AWLogEntry logEntry)
   {
       if(logCollections.size() < MAX_RECORDS)
       {    	   
           return logCollections.add(logEntry);
       }
       else
       {
    	   clearCache();
    	   
           return logCollections.add(logEntry);
       }
   }

   /**
    * Does nothing when no instance exists or the queue is empty. The task gets its own array, so
    * clearing the Vector afterwards does not change what is written.
    */
   public void clearCache()
   {
       if(AWLogCollection.hasInstance()
          && !logCollections.isEmpty())
       {
           tmpLogs = new AWLogEntry[0];
           tmpLogs = logCollections.toArray(tmpLogs);
           logCollections.clear();
           mFileWriteInProgress = true;
           sInstance.new FileWriteTask().execute(tmpLogs);
       }
   }
   
   /**
    * Opens only writers that are still null, so a writer that is already open is reused.
    */
   private static void createFileOutputStreams()
   {
	   try 
	   {
		    //Create the logging file in AppData/files, open the file for appending
		    if (osWriter == null)
		    {
	           osWriter = new OutputStreamWriter(mCtx.openFileOutput(LanriLorSDKConstants.LOG_FILENAME, Context.MODE_PRIVATE | Context.MODE_APPEND));
		    }

			if (osTimedWriter == null)
			{
				// When timed logging is on, each batch closes this writer, so the next batch
				// creates it again and replaces the timed file. When timed logging is off, the
				// writer stays open and is not recreated.
				createTimedWriter(mTimedLogLevel);
			}
	   } 
		catch(FileNotFoundException e) 
		{
			Log.e("LanriLorSDK", "Error in creating the Log file!", e);
		}
   }
   
   // Keeps only the last mNewFileSizeInMB bytes of the log file
   public static void truncateFile(long mNewFileSizeInMB) 
   {
       // Works in bytes. For a 1,300,000-byte file and a 1,048,576 limit, the start is 251,424,
       // the last 1,048,576 bytes are moved to the front and the length is set to the limit. A
       // file at or under the limit is left alone.
       String file = mCtx.getFilesDir() + File.separator + LanriLorSDKConstants.LOG_FILENAME;
       File fFile = new File(file);
       long mStartPosition = Math.max(fFile.length() - mNewFileSizeInMB, 0);
       
       if(mStartPosition > 0) 
       {
           try 
           {
               RandomAccessFile mRandomAccessFile = new RandomAccessFile(fFile, "rwd");
               
               // The 10 extra zero bytes are written along with the kept part and then cut off by
               // setLength.
               byte[] mBuffer = new byte[(int)(mNewFileSizeInMB + 10)];
               mRandomAccessFile.seek(mStartPosition);
               mRandomAccessFile.read(mBuffer, 0, (int)mNewFileSizeInMB);
               
               mRandomAccessFile.seek(0);
               mRandomAccessFile.write(mBuffer);
               mRandomAccessFile.setLength(mNewFileSizeInMB);
               mRandomAccessFile.close();
           } 
           catch (FileNotFoundException e) 
           {
               Log.e("LanriLorSDK", "Error in finding to log file!", e);
           } 
           catch (IOException e) 
           {
               Log.e("LanriLorSDK", "Error in writing to log file!", e);
           } 
           catch (IndexOutOfBoundsException e) 
           {
               Log.e("LanriLorSDK", "Error in reading the log file for truncating!", e);
           }
       }
   }   
  
   /**
    * Runs on the calling thread, unlike clearCache. It snapshots and empties the queue, writes
    * each entry, closes the writers and truncates the file.
    */
   public void writeCachedLogsToFile()
   {
       if(hasInstance()
               && !logCollections.isEmpty())
           {
               AWLogEntry [] logEntries = new AWLogEntry[0];
               logEntries = (AWLogEntry[])logCollections.toArray(logEntries);
               logCollections.clear();
               mFileWriteInProgress = true;
               try
               {
            	   createFileOutputStreams();
                   for(AWLogEntry logEntry: logEntries)
                   {
                       osWriter.write(logEntry.toString());
                       osWriter.flush();

                       if (AWLog.isTimedLogging())
                       {
                           // With mTimedLogLevel at WARN (5), an ERROR (6) entry is copied and an
                           // INFO (4) entry is not.
                           if (mTimedLogLevel <= logEntry.getLevel())
                           {
                               osTimedWriter.write(logEntry.toString());
                               osTimedWriter.flush();
                           }
                       }
                   }
                   osWriter.close();
                   osWriter = null;
                   if (AWLog.isTimedLogging())
                   {
                       osTimedWriter.close();
                       osTimedWriter = null;
                   }

                   truncateFile(FILE_SIZE_IN_MB);
               }
               catch(IOException e)
               {
            	   Log.e("LanriLorSDK", "writeCachedLogsToFile : Error in writing to log file!", e);
               }
               mFileWriteInProgress = false;
           }
	}
   
   /**
    * Returns without opening anything until getInstance has set mCtx. The level is stored before
    * the file is opened, so it holds even when opening fails.
    */
   public static void createTimedWriter(int level) 
   {
	   if (mCtx == null)
	   {
		   return;
	   }

	   //Create the timed logging file in AppData/files, replacing any earlier one
	   try
	   {
           setLoggerLevel(level);

		   FileOutputStream fOutTimed = mCtx.openFileOutput("awlog_timed.txt", Context.MODE_PRIVATE);
		   osTimedWriter = new OutputStreamWriter(fOutTimed);
	   }
	   catch (FileNotFoundException e)
	   {
		   Log.e("LanriLorSDK", "Error in creating the Log file!", e);
	   }
   }
   
   /**
    * doInBackground writes the snapshot off the main thread. onPostExecute, which AsyncTask runs
    * on the main thread, closes the writers and truncates the file. A null result means an
    * IOException was logged while writing.
    */
   private class FileWriteTask extends AsyncTask<AWLogEntry, Void, String>
   {
        @Override
        protected String doInBackground(AWLogEntry... params)
        {
			try
			{
                mFileWriteInProgress = true;
                createFileOutputStreams();

                for(AWLogEntry logEntry: params)
                {
                    osWriter.write(logEntry.toString());
                    osWriter.flush();

                    if (AWLog.isTimedLogging())
                    {
                        if (mTimedLogLevel <= logEntry.getLevel())
                        {
                            osTimedWriter.write(logEntry.toString());
                            osTimedWriter.flush();
                        }
                    }
                }
                return "SUCCESS";
			}
			catch(IOException e)
			{
			    Log.e("LanriLorSDK", "Error in writing to log file!", e);
			}
            return null;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
        	try
        	{
        		osWriter.flush();
        		osWriter.close();
        		osWriter = null;
        		if (AWLog.isTimedLogging())
        		{
        			osTimedWriter.flush();
        			osTimedWriter.close();
        			osTimedWriter = null;
        		}

                truncateFile(FILE_SIZE_IN_MB);
        	}
        	catch (IOException e)
        	{
                Log.e("LanriLorSDK", "Error in writing to log file!", e);        		
        	}
            mFileWriteInProgress = false;
            
        	if(result == null)
        	{
        	    Log.e("LanriLorSDK", "Error in writing to log file!");
        	}
        }
   }
}
