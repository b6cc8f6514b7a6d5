/*
 * Holds an address, a length, an access mode and a 64-byte buffer for each instance. Nothing here
 * checks length against the buffer size.
 */
package kw.jni.uth5x;

public class fmb_write_i2c_info
{
	public byte   adrs;
	public short   length;
	public byte  	acs_mode;
	public byte [] 	buf  = new byte[64]; 
}
