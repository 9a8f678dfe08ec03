// Stand-in: replaces the KCXP queue API, outside code that cannot be had (see README).
package com.fennovik.kcxp;

/**
 * Stand-in for the KCXP queue API: get options. WaitInterval is in seconds (-1 waits without
 * limit); MatchOptions bit 1 matches the message id, bit 2 the correlation id, bit 4 the group id.
 */
public class KCXPGMO {
	public int Options;
	public int WaitInterval;
	public int MatchOptions;
}
