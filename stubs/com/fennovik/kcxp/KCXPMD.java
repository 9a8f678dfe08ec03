// Stand-in: replaces the KCXP queue API, outside code that cannot be had (see README).
package com.fennovik.kcxp;

/**
 * Stand-in for the KCXP queue API: the message descriptor that travels with a message.
 */
public class KCXPMD {
	public String strMsgId = "";
	public String strCorrelId = "";
	public String strGroupId = "";
	public String strReplyToQ = "";
	public byte cbMsgType;
	public byte cbPersistence;
	public byte cbEncryptMode;
	public byte cbCompMode;
	public int iPriority;
	// lifetime in milliseconds, 0 or less: no expiry
	public int iLifeTime;
	public int iDataLength;
}
