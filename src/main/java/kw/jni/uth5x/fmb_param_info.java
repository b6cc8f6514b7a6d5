/*
 * A plain holder of an int offset and four short fields: mask, bit position, bit length and value.
 * It has no logic.
 */
package kw.jni.uth5x;

public class fmb_param_info 
{
   public int   offset;
   public short mask;
   public short bit_pos;
   public short bit_len;
   public short value;
};
