package kw.utils;

import java.util.LinkedList;

/**
 * A first-in first-out queue of encoded frames, shared by one thread that pushes and one that
 * polls size() and pops. Frames keep the pushed array itself, not a copy.
 */
public class FrameBuffer
{
	private LinkedList<FrameData> mFrameList = new LinkedList<FrameData>();
	private Object mFrameLocker = new Object();
	
	public static class FrameData
	{
		private byte[] mData = null;
		private long mTimestampUs = 0;
		private long mDurationUs = 0;
		private boolean mSync = false;
		
		private FrameData(byte[] data, long timestampUs, long durationUs, boolean sync)
		{
			mData = data;
			mTimestampUs = timestampUs;
			mDurationUs = durationUs;
			mSync = sync;
		}
		
		public byte[] getData()
		{
			return mData;
		}
		
		public long getTimestampUs()
		{
			return mTimestampUs;
		}
		
		public long getDurationUs()
		{
			return mDurationUs;
		}
		
		public boolean isSync()
		{
			return mSync;
		}
	}
	
	public void push(byte[] data, long timestampUs, long durationUs, boolean sync)
	{
		synchronized (mFrameLocker)
		{
			mFrameList.addLast(new FrameData(data, timestampUs, durationUs, sync));
		}
	}
	
	/**
	 * Returns the oldest frame, or null when the queue is empty.
	 */
	public FrameData pop()
	{
		synchronized (mFrameLocker)
		{
			return mFrameList.pollFirst();
		}
	}
	
	public int size()
	{
		synchronized (mFrameLocker)
		{
			return mFrameList.size();
		}
	}
	
	public void clear()
	{
		synchronized (mFrameLocker)
		{
			mFrameList.clear();
		}
	}
}
