/*
 * Holds an id, a sub id, a timeout and a package-private byte array. clear zeroes the numbers and
 * drops the array reference.
 */
package kw.jni.uth5x;

public class fmb_cmd_ack_sys_info
{
    byte[]  distinct;
    public short   id;
    public short   sub_id;
    public int    timeout;

    public void clear()
    {
    	id = 0;
    	sub_id = 0;
    	timeout = 0;
    	distinct = null;
    }
}
