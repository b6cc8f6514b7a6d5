/*
 * A plain holder of four short fields and a package-private byte array, with no behavior.
 */
package kw.jni.uth5x;

public class fmb_cmd_sys_info
{
    byte[] distinct;
    public short   id;
    public short   sub_id;
    public short   body;
    public short   sync;
};
