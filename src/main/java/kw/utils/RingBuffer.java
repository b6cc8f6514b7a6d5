/*
 * Fixed-size circular byte queue. writeData copies bytes in at mWritePos and readData copies them
 * out at mReadPos, and each wraps to index 0 at the end of the array. Both positions and all
 * copying are guarded by mBufferLocker, so one thread can write while another reads. Transfers are
 * all-or-nothing: a call that cannot move its full length moves nothing and returns 0.
 */
package kw.utils;

public class RingBuffer
{
	private int mReadPos = 0;
	private int mWritePos = 0;
	private int mSize = 0;
	private byte[] mBuffer = null;
	private Object mBufferLocker = new Object();
	
	/**
	 * Returns null for a non-positive size instead of throwing.
	 */
	public static RingBuffer create(int size)
	{
		if(size <= 0)
		{
			return null;
		}
		
		return new RingBuffer(size);
	}
	
	private RingBuffer(int size)
	{
		mSize = size;
		mBuffer = new byte[size];
	}
	
	/**
	 * Discards any unread bytes by moving both positions back to the start.
	 */
	public void releaseUsedSpace()
	{
		synchronized (mBufferLocker)
		{
			mReadPos = 0;
			mWritePos = 0;
		}
	}
	
	public int getAvailableSize()
	{
		synchronized (mBufferLocker)
		{
			return available();
		}
	}
		
	public int getUsedSize()
	{
		synchronized (mBufferLocker)
		{
			return used();
		}
	}

	/**
	 * One slot always stays empty, so equal positions mean empty and never full. Example with size
	 * 8: read 0 and write 0 give 0 + 8 - 1 = 7 free bytes. After writing 7 bytes, write is 7, and
	 * 0 - 7 + 8 - 1 = 0 free.
	 */
	private int available()
	{
		int count = mReadPos - mWritePos;
		
		if(count <= 0)
		{
			count += mSize;
		}
		
		count--;	// Reserve 1 byte for used tag.
		
		return count;
	}
	
	private int used()
	{
		int count = mWritePos - mReadPos;
		if(count < 0)
		{
			count += mSize;
		}
		
		return count;
	}
	
	public int writeData(byte[] data, int len)
	{
		synchronized (mBufferLocker)
		{
			if(len <= 0)
			{
				return 0;
			}
			
			int firstwritelen = mSize - mWritePos;
			if(available() < len)
			{
				return 0;
			}

			// Data reaching the array end fills the tail up to mSize, and the rest starts at index
			// 0. With size 8, write 6 and len 3, two bytes go to 6..7 and one to 0, leaving write
			// at 1. A len equal to firstwritelen leaves write at 0.
			if(len >= firstwritelen)
			{
				System.arraycopy(data, 0, mBuffer, mWritePos, firstwritelen);
				
				int secondwritelen = len - firstwritelen;
				if(secondwritelen != 0)
				{
					System.arraycopy(data, firstwritelen, mBuffer, 0, secondwritelen);
				}
				
				mWritePos = secondwritelen;
			}
			else
			{
				System.arraycopy(data, 0, mBuffer, mWritePos, len);
				mWritePos += len;
			}
			
			return len;
		}
	}
	
	public int readData(byte[] data, int len)
	{
		synchronized (mBufferLocker)
		{
			if(len <= 0)
			{
				return 0;
			}
			
			int lastreadlen = mSize - mReadPos;
			if(used() < len)
			{
				return 0;
			}

			// Mirrors writeData: a read that reaches the array end takes lastreadlen bytes from
			// the tail and the rest from index 0.
			if(len < lastreadlen)
			{
				System.arraycopy(mBuffer, mReadPos, data, 0, len);
				mReadPos += len;
			}
			else
			{
				System.arraycopy(mBuffer, mReadPos, data, 0, lastreadlen);
				
				int firstreadlen = len - lastreadlen;
				if(firstreadlen != 0)
				{
					System.arraycopy(mBuffer, 0, data, lastreadlen, firstreadlen);
				}
				
				mReadPos = firstreadlen;
			}
			
			return len;
		}
	}
}
