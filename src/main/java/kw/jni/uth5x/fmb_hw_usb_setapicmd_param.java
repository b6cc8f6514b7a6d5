/*
 * Holds header bytes and one short body field. clear sets all five fields to zero.
 */
package kw.jni.uth5x;

public class fmb_hw_usb_setapicmd_param
{
	public byte sub_cmd_ID;
	public byte cmd_ID;
	public byte continuity_counter;
	public byte reserve0;
	public short body00;
	
	public void clear()
    {
		sub_cmd_ID = 0;
		cmd_ID = 0;
		continuity_counter = 0;
		reserve0 = 0;
    	body00 = 0;
    }
}
