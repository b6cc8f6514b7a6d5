/*
 * Holds an offset, a count and a short array that stays null until assigned. Nothing here checks
 * reg_num against the array length.
 */
package kw.jni.uth5x;

public class fmb_reg_info 
{
   public int 			offset;
   public int  		reg_num;
   public short [] prm_data ;       
}
