/*
 * A public static array of 234912 bytes, zero-filled when the class loads. Every piece of code
 * that uses the rom field shares this one array.
 */
package kw.jni.uth5x;

public class uth5xrom {
	private static final int uth5x_rom_length = 234912;
	public static byte rom[] = new byte[uth5x_rom_length];
}
