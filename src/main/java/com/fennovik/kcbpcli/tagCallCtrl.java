/*
 * Every field starts at zero or the empty string rather than null.
 */
package com.fennovik.kcbpcli;

/**
 * 异步调用及发布订阅的调用控制信息
 */
public class tagCallCtrl {
	public int nExpiry = 0;
	public int nFlags = 0;
	public int nPriority = 0;
	// 时间戳(毫秒)
	public long tTimeStamp = 0;
	public String szMsgId = "";
	public String szCorrId = "";
	public String szId = "";
}
