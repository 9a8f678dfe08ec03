// Stand-in: replaces the KCXP queue API, outside code that cannot be had (see README).
package com.fennovik.kcxp;

/**
 * Stand-in for the KCXP queue API (outside code that cannot be had): an int passed by reference.
 */
public class KCXPPint {
	public int x;

	public KCXPPint() {
		x = 0;
	}

	public KCXPPint(int x) {
		this.x = x;
	}
}
