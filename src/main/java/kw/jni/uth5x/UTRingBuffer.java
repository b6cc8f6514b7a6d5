/*
 * Fixed-size byte ring buffer with all-or-nothing reads and writes. Each call either copies the
 * whole length, splitting it at the array end, or copies nothing and returns 0. One slot always
 * stays unused so that equal positions mean empty, which means a buffer of size n holds at most
 * n-1 bytes. The lock is static, so calls on different buffers also block each other.
 */
package kw.jni.uth5x;

public class UTRingBuffer 
{
    private int     m_write_pos;
    private int     m_read_pos;
    private byte []   m_buffer;
    private int     m_size;
    /**
     * Static, so one lock is shared by every UTRingBuffer instance, not one per buffer.
     */
    protected static Object m_UserMutex = new Object();
    
    public UTRingBuffer(int size)
    {
        m_size = size;
        m_buffer = new byte[size];
        m_write_pos = 0;
        m_read_pos = 0;
    }

    public void clear()
    {
        synchronized (m_UserMutex)
        {
            /* just reset the positions */
            m_write_pos = 0;
            m_read_pos = 0;
        }
    }
    
    /**
     * This helper takes no lock itself; it is only called from inside the synchronized blocks.
     */
    private int free()
    {
        // Example with size 8, read position 2 and write position 5: 2-5 = -3, plus 8 gives 5,
        // minus the reserved slot gives 4. An empty buffer (equal positions) gives 8-1 = 7.
        int freeSize =  m_read_pos - m_write_pos;
        if (freeSize <= 0) {
        	freeSize += m_size;
        }
        freeSize--;
        
        return freeSize;
    }

    private int avail()
    {
        // Example with size 8, write position 1 and read position 6: 1-6 = -5, plus 8 gives 3
        // bytes ready to read.
        int availSize = m_write_pos - m_read_pos;
        if (availSize < 0) {
        	availSize += m_size;
        }
      
        return availSize;
    }
    
    public int write(byte[] buffer, int length)
    {
    	synchronized (m_UserMutex) {
    	    if (length <= 0) {
    	        return 0;
    	    }
            int bytesWrapped;
    	    int bytesToEnd = m_size - m_write_pos;
    	
            // If the free space is too small, nothing is written and 0 is returned. A partial
            // write never happens.
            if(free() < length)
                return 0;
            
            // Example with size 8, write position 6 and length 5: 2 bytes go to 6..7, then 3 bytes
            // go to 0..2, and the write position becomes 3. When length equals bytesToEnd,
            // bytesWrapped is 0, so the second copy is skipped and the position wraps to 0.
            if (length >= bytesToEnd) {
            	System.arraycopy(buffer, 0, m_buffer, m_write_pos, bytesToEnd);
            	bytesWrapped = length - bytesToEnd;
            	if (bytesWrapped != 0) {
            		System.arraycopy(buffer, bytesToEnd, m_buffer, 0, bytesWrapped);
            	}
            	m_write_pos = bytesWrapped;
            }
            else
            {
            	System.arraycopy(buffer, 0, m_buffer, m_write_pos, length);            		
            	m_write_pos += length;
            }
    
            return length;
		}
    }

    public int read(byte[] buffer, int length)
    {
    	synchronized (m_UserMutex) {
    	    if (length <= 0) {
    	        return 0;
    	    }
            int bytesWrapped;
    	    int bytesToEnd = m_size - m_read_pos;
    	
            if(avail() < length)
                return 0;
    	    
            // The strict < sends a read that ends exactly at the array end into the else branch,
            // which wraps the read position to 0. This matches the write side, so the two
            // positions never sit at m_size.
            if (length < bytesToEnd) {
            	System.arraycopy(m_buffer, m_read_pos, buffer, 0, length);
            	m_read_pos += length;
            }
            else
            {
            	System.arraycopy(m_buffer, m_read_pos, buffer, 0, bytesToEnd);
            	bytesWrapped = length - bytesToEnd;
            	if (bytesWrapped != 0) {
            		System.arraycopy(m_buffer, 0, buffer, bytesToEnd, bytesWrapped);
            	}
            	m_read_pos = bytesWrapped;
            }
    
            return length;
		}
    }
}
