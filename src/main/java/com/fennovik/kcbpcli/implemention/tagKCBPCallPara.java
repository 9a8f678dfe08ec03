/*
 * A plain holder with public fields and no methods, so every value is whatever its writer last
 * stored; the int fields start at 0 and the strings and buffers at null until one side fills them.
 */
package com.fennovik.kcbpcli.implemention;

/**
 * 调用参数块: CKCBPCliBase 填写请求, CKCBPECI 读取并填回应答
 */
public class tagKCBPCallPara {
	public int nVersion;
	// 0 同步调用, 1 异步发送, 5 接收后续应答
	public int nCallType;
	public int nReqType;
	public String szServerName;
	public String szProgramName;
	public String szUserName;
	public String szPassword;
	public byte[] pSendBuffer;
	public int nSendBufferSize;
	public byte[] pReceiveBuffer;
	public int nReceiveBufferSize;
	public int nTimeout;
	public int nTransId;
	public int nExtend;
	public int nFlag;
	public int nKCBPNode;
	public String szKCBPSerial;
	public String szMsgId;
	public String szCorrelId;
	public int nConnectionId;
	public int nReturnCode;
	// 应答时为最后一个数据包的 EOP
	public int nReserved;
	public String szReserved;
}
