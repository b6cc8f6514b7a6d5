/*
 * Writes a byte stream to a file while measuring wall-clock recording time and reporting it to a
 * listener. open must succeed before addTsData writes anything, and mIsRecording is the flag that
 * open, addTsData and close all check. Each write goes through a buffered stream and compares the
 * current second with the second of the previous write, firing the duration callback on a new
 * thread when the second changes. close releases the stream if recording and resets both
 * timestamps, so the next session starts timing afresh.
 */
package kw.media.recoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventListener;

import kw.utils.LogManager;

public class TsRecorder 
{
    //--- Default
	private static final String LOG_TAG = "TsRecorder";
	
	//--- Public
	
	public interface ITsRecorderEventListener extends EventListener 
	{
		void OnDurationIncreaseOneSec(long aDuration);
		void OnError();
	}
	
	public TsRecorder (ITsRecorderEventListener aLisResult)
	{
		mEventListener = aLisResult;
	}

	/**
	 * An existing file at the path is deleted first, so a new recording replaces it. Calling open
	 * while already recording returns false and, through the release below, also closes the stream
	 * currently being written.
	 */
	public boolean open (String aFullPathName)
	{
		boolean bResult = true;
		if (!mIsRecording) 
		{
			File aFile = new File(aFullPathName);
			if (aFile.exists()) {aFile.delete();}
			
			try 
			{
				mBufferedOutputStream = new BufferedOutputStream (new FileOutputStream(aFullPathName));
			} 
			catch (FileNotFoundException e) {
				LogManager.DumpException(e);
				bResult = false;
			}
			
			if (bResult)
			{
				mIsRecording = true;
			}
		}
		else
		{
			bResult = false;
		}
		
		if (!bResult)
		{
			release();
		}
		
		return bResult;
	}
	
	public boolean isRecording ()
	{
		return mIsRecording;
	}
	
	public boolean addTsData (byte [] aBuffer, int aOffset, int aSize)
	{
		if (!mIsRecording) {return false;}
		
		try 
		{
			mBufferedOutputStream.write(aBuffer, aOffset, aSize);
		} catch (IOException e) {
			LogManager.DumpException(e);
			return false;
		}
		
		long aCurrentTime = System.currentTimeMillis();
		// Zero means not started; the first successful write after construction or close sets both
		// timestamps.
		if (mBaseRecordingTime == 0)
		{
			mBaseRecordingTime = aCurrentTime;
		}
		
		if (mRecordingTime == 0)
		{
			mRecordingTime = aCurrentTime;
		}

		// The comparison is by whole seconds: writes at 1999 ms and 2001 ms fire once, while
		// writes at 2001 ms and 2998 ms do not fire.
		long aLastTimeSec = mRecordingTime / 1000;
		long aCurrentTimeSec = aCurrentTime / 1000;
		
		if (aCurrentTimeSec > aLastTimeSec)
		{
			fireOnDurationIncreaseOneSec();
		}
		
		mRecordingTime = aCurrentTime;
		
		return true;
	}
	
	public void close ()
	{	
		if (mIsRecording)
		{
			release();
		}
		
		mRecordingTime = 0;
		mBaseRecordingTime = 0;
	}
	
	//--- Private
	
	private BufferedOutputStream  mBufferedOutputStream = null;
	private ITsRecorderEventListener mEventListener = null;
	
	private boolean mIsRecording = false;
	private long mBaseRecordingTime = 0;
	private long mRecordingTime = 0;
	
	private void release ()
	{
    	mIsRecording = false;
		if (mBufferedOutputStream != null)
		{
			try {
				mBufferedOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mBufferedOutputStream = null;
		}
	}
	
	private void fireOnError ()
	{
		new Thread ()
		{
            public void run ()
            {
            	if (mEventListener != null)
                {
            		mEventListener.OnError();
                }
            	release();
            }
		}.start();
	}
	
	private void fireOnDurationIncreaseOneSec ()
	{
		new Thread ()
		{
            public void run ()
            {
            	if (mEventListener != null)
                {
            		mEventListener.OnDurationIncreaseOneSec((System.currentTimeMillis() - mBaseRecordingTime) * 1000);
                }
            }
		}.start();
	}
}
