/*
 * Holds mask, status, result and data fields. Nothing here ties size to the length of data.
 */
package kw.jni.uth5x;

public class fmb_fact_info
{
    public int en_mask;
    public int status;
    public int cret;
    public byte[] data;
    public int size;
};
