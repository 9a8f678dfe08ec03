/*
 * Holds the 54 sixteen-bit subkey words of one IDEA key schedule.
 */
package com.fennovik.kcbpcli.util;

class IDEA_KEY_SCHEDULE	{
	public int[] data = new int[(Cryption.IDEA_BLOCK + 1)*6];
}
