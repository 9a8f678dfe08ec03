// Stand-in: replaces the KCXP queue API, outside code that cannot be had (see README).
package com.fennovik.kcxp;

/**
 * Stand-in for the KCXP queue API: put options. Bit 64 of Options asks for a new message id.
 */
public class KCXPPMO {
	public int Options;
	public int Timeout;
}
