/*
 * A public static array of 872704 bytes, zero-filled when the class loads. Every piece of code
 * that uses the rom field shares this one array.
 */
package kw.jni.uth5x;

public class uth5xencrom {
	private static final int uth5xenc_rom_length = 872704;
	public static byte rom[] = new byte[uth5xenc_rom_length];
}
