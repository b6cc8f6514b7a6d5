/*
 * A public static array of 981568 bytes, zero-filled when the class loads. Every piece of code
 * that uses the rom field shares this one array.
 */
package kw.jni.uth5x;

public class uth5xtrcrom {
	private static final int uth5xtrc_rom_length = 981568;
	public static byte rom[] = new byte[uth5xtrc_rom_length];
}
