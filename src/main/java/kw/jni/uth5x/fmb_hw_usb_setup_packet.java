/*
 * Holds a USB control setup packet as eight separate bytes. The paired accessors join the low and
 * high bytes into 16-bit value, index and length fields, and split them back apart.
 */
package kw.jni.uth5x;

public class fmb_hw_usb_setup_packet 
{
    public byte	bmRequestType;
    public byte	bRequest;
    public byte wValueL;
    public byte wValueH;
    public byte wIndexL;
    public byte wIndexH;
    public byte wLengthL;
    public byte wLengthH;
    
    public short get_wValueLH()
    {
    	// The low byte is masked with 0xff so its sign extension cannot set the high bits.
    	// Example: wValueL = (byte)0x80 and wValueH = 0x12 give 0x1280, not 0xFF80. The cast to
    	// short drops any extended bits from the high byte.
    	return (short)((wValueL & 0xff) | (wValueH << 8));	
    }
    public void set_wValueLH(short vh)
    {
    	// Example: 0x1234 splits into 0x34 low and 0x12 high. For a negative short, >>
    	// sign-extends, but the byte cast keeps only the correct low 8 bits.
    	wValueL = (byte) (vh & 0xff);
    	wValueH = (byte) (vh >> 8);	
    }
    
    public short get_wIndexLH()
    {
    	return (short)((wIndexL & 0xff) | (wIndexH << 8));	
    }
    public void set_wIndexLH(short vh)
    {
    	wIndexL = (byte) (vh & 0xff);
    	wIndexH = (byte) (vh >> 8);	
    }
    public short get_wLengthLH()
    {
    	return (short)((wLengthL & 0xff) | (wLengthH << 8));	
    }
    public void set_wLengthLH(short vh)
    {
    	wLengthL = (byte) (vh & 0xff);
    	wLengthH = (byte) (vh >> 8);	
    }    
}
