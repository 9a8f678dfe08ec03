/*
 * Because the strings start as "" rather than null, equals can be called on any unset field of a
 * fresh option without a null check.
 */
package com.fennovik.kcbpcli;

/**
 * 服务器连接选项, 字符串初值为 "" (SetOption(7) 比较各字段)
 */
public class tagKCBPConnectOption {
	public String szServerName = "";
	public int nProtocal = 0;
	public String szAddress = "";
	public int nPort = 0;
	public String szSendQName = "";
	public String szReceiveQName = "";
	// 组名
	public String szReserved = "";
	public String username = "";
	public String password = "";
	public String szProxy = "";
	public String szSSL = "";
}
