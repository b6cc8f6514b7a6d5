/*
 * Starts worker threads and tracks them by integer index, so callers can query or stop them later.
 * CreateThread wraps each IThreadCallback in a ThreadController, which runs it on a new Thread and
 * hands it an AtomicBoolean stop flag. Stopping is cooperative: a callback must poll that flag and
 * return. Finished controllers stay in mThreadPool until GetThreadCount or CreateThread prunes
 * them. Public manager methods synchronize on the manager, and Stop waits on that same monitor,
 * which releases it while a worker winds down.
 */
package kw.utils;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("UseSparseArrays")
public class ThreadManager
{
	private static final String LOG_TAG = ThreadManager.class.getSimpleName();
	private HashMap<Integer, ThreadController> mThreadPool = new HashMap<Integer, ThreadController>();
	private int mIndex = 0;
	private AtomicBoolean mReleased = new AtomicBoolean(false);
	
	/**
	 * OnRun runs on the worker thread. The flag turns true when a stop is requested, and the
	 * thread ends only when OnRun returns.
	 */
	public interface IThreadCallback
	{
		void OnRun(AtomicBoolean stop);
	}
	
	public class ThreadController
	{
		private AtomicBoolean mStop = new AtomicBoolean(false);
		private IThreadCallback mCallback = null;
		private int mIndex = -1;
		private volatile Thread mThread = null;
		private String mName = "";
		
		public ThreadController(IThreadCallback callback, int index, String name)
		{
			mCallback = callback;
			mIndex = index;
			mName = name;
		}
		
		public void Start()
		{
			mThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						if(mCallback != null)
						{
							mCallback.OnRun(mStop);
						}
					}
					catch(Exception e)
					{
						LogManager.DumpError(LOG_TAG, "Thread Exception, Name = " + mName + ", Index = " + mIndex);
						LogManager.DumpException(e);
					}
					
					// Clearing mThread and setting the flag after the callback marks the
					// controller as finished. This ends Stop's wait loop and lets ClearThread drop
					// the controller. An exception from OnRun is logged and then takes the same
					// path.
					mThread = null;
					mStop.set(true);
				}
			};
			
			mThread.start();
		}
		
		public void SetStopFlag()
		{
			mStop.set(true);
		}
		
		/**
		 * Blocks with no time limit until the callback returns, and sets the flag again on each
		 * pass.
		 */
		public void Stop()
		{
			LogManager.DumpDebug(LOG_TAG, "Stop TM Subthread Begin");
			
			long begintime = System.currentTimeMillis();
			
			while(mThread != null)
			{
				mStop.set(true);
				
				try
				{
					// Wait for 10 ms for releasing CPU, and the manager's lock, which a caller of
					// ReleaseThread or Release holds while the thread may call the manager.
					synchronized(ThreadManager.this) { ThreadManager.this.wait(10); }
				}
				catch(InterruptedException e)
				{
					LogManager.DumpException(e);
				}
			}
			
			long endtime = System.currentTimeMillis();
			
			LogManager.DumpDebug(LOG_TAG, "Stop TM Subthread Finish: " + mName + ", UsingTime:" + (endtime - begintime) + " ms");
		}
		
		public int GetIndex()
		{
			return mIndex;
		}
	}
	
	/**
	 * Removes controllers whose thread has finished. Each removal breaks out and restarts the
	 * scan, because removing from the map while iterating its entry set would throw
	 * ConcurrentModificationException.
	 */
	private void ClearThread()
	{
		boolean hit = true;
		
		while(hit)
		{
			hit = false;
			
			for(HashMap.Entry<Integer, ThreadController> entry : mThreadPool.entrySet())
			{
				ThreadController thread = entry.getValue();
				if(thread.mThread == null)
				{
					if(thread.mStop.get() == true)
					{
						hit = true;
						mThreadPool.remove(entry.getKey());
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Get Thread count
	 * @return 0: The ThreadManager has been released.
	 */
	public synchronized int GetThreadCount()
	{
		if(mReleased.get())
		{
			return 0;
		}
		
		ClearThread();
		return mThreadPool.size();
	}
	
	/**
	 * Create a new thread.
	 * @param callback
	 * @return -1: The ThreadManager has been released.
	 */
	public synchronized int CreateThread(IThreadCallback callback)
	{
		if(mReleased.get())
		{
			return -1;
		}
		
		ClearThread();
		
		// Names the controller after the stack frame at depth 3, as class without package, method
		// and line, for example "Player.open():120". The name is used only in log messages.
		StackTraceElement callerElement = Thread.currentThread().getStackTrace()[3];
		String callerName = callerElement.getClassName();
		callerName = callerName.substring(callerName.lastIndexOf(".") + 1);
		callerName += "." + callerElement.getMethodName() + "():" + callerElement.getLineNumber();

		// Indices start at 1 and go back to 1 instead of reaching Integer.MAX_VALUE. A valid index
		// is therefore positive, and -1 stays free for the released case.
		mIndex += 1;
		if(mIndex == Integer.MAX_VALUE)
		{
			mIndex = 1;
		}
		
		ThreadController thread = new ThreadController(callback, mIndex, callerName);
		mThreadPool.put(mIndex, thread);
		thread.Start();
		
		return mIndex;
	}
	
	public synchronized boolean IsRunning(int index)
	{
		ThreadController thread = mThreadPool.get(index);
		if(thread == null)
		{
			return false;
		}
		
		return thread.mThread != null;
	}
	
	/**
	 * Release a thread by index.
	 * @param index
	 */
	public synchronized void ReleaseThread(int index)
	{
		ThreadController thread = mThreadPool.get(index);
		if(thread == null)
		{
			return;
		}
		
		Thread currentthread = Thread.currentThread();
		// If a worker called Stop on itself it would spin forever, because mThread is cleared only
		// after its own callback returns.
		if(currentthread.equals(thread.mThread))
		{
			// Child thread try to stop itself, just set the stop flag, thread will be release when it is finished.
			thread.SetStopFlag();
		}
		else
		{
			// Stop the other thread immediately.
			thread.Stop();
		}
		
		// The entry is removed even when the thread is still finishing, so IsRunning then reports
		// false for this index.
		mThreadPool.remove(index);
	}
	
	/**
	 * Release all thread controlled by ThreadManager.
	 */
	public synchronized void Release()
	{		
		// Set first, so CreateThread returns -1 and GetThreadCount returns 0 from here until
		// Reset.
		mReleased.set(true);
		
		// All flags are raised before any wait, so the workers can wind down together rather than
		// one after another.
		for(HashMap.Entry<Integer, ThreadController> entry : mThreadPool.entrySet())
		{
			ThreadController thread = entry.getValue();
			thread.SetStopFlag();
		}

		while(mThreadPool.size() > 0)
		{
			LogManager.DumpDebug(LOG_TAG, "Stop TM Subthread, None stop count: " + mThreadPool.size());

			// A fresh iterator on each pass, with removal through the map itself, means the map is
			// never changed under a live iterator.
			Iterator<HashMap.Entry<Integer, ThreadController>> iterator = mThreadPool.entrySet().iterator();
			if(iterator.hasNext() == true)
			{
				HashMap.Entry<Integer, ThreadController> entry = iterator.next();
				int key = entry.getKey();
				ThreadController thread = entry.getValue();
				thread.Stop();
				mThreadPool.remove(key);
			}
		}
	}
	
	/**
	 * Reset for next usage, after all threads released by calling Release().
	 */
	public synchronized void Reset()
	{
		mReleased.set(false);
	}
}
