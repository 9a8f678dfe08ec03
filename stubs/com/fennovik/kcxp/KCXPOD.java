// Stand-in: replaces the KCXP queue API, outside code that cannot be had (see README).
package com.fennovik.kcxp;

/**
 * Stand-in for the KCXP queue API: the object descriptor of a queue to open.
 */
public class KCXPOD {
	public int iObjectType;
	public String strObjectName = "";
}
