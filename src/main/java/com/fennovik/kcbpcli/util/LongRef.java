/*
 * Mutable long holder letting readPartialLong pass two values out through arguments.
 */
package com.fennovik.kcbpcli.util;

class LongRef {
	public long l;
	public LongRef(long lvalue) {
		l = lvalue;
	}
}
