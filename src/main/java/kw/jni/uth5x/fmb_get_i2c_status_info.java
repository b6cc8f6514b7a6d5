/*
 * Holds a one-byte address and a two-byte buffer allocated for each instance.
 */
package kw.jni.uth5x;

public class fmb_get_i2c_status_info
{
	public byte  	adrs;
	public byte [] 	buf = new byte[2];
}
