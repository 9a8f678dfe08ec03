/*
 * Implements a client session that builds a request area of key/value text in a growable
 * NUL-terminated byte buffer, sends it through a CKCBPECI transport and reads replies from a
 * String copy of the reply. Session state is carried from one call to the next: the connection id,
 * the transaction serial, the destination node, the message and correlation ids, and the
 * end-of-packet flag m_nEOP. Result sets travel as "_RS_<n>" headers, "&_<row>=" rows of
 * comma-joined values and "_EORS_<n>" end markers. Writers follow BeginWrite, then SetValue or
 * RsCreate/RsAddRow/RsSetCol/RsSaveRow, then a call. Readers use GetValue or RsOpen/RsFetchRow,
 * which pull further packets until bit 0 of m_nEOP is set. A session opens with ConnectServer,
 * closes with DisConnect, and a CallProgram chain ends with Commit or RollBack.
 */
package com.fennovik.kcbpcli.implemention;

import com.fennovik.kcbpcli.KCBPInt;
import com.fennovik.kcbpcli.tagCallCtrl;
import com.fennovik.kcbpcli.tagKCBPConnectOption;
import com.fennovik.kcbpcli.util.CBase64;
import com.fennovik.kcbpcli.util.Cryption;
import com.fennovik.kcbpcli.util.Misc;
import com.fennovik.kcxp.KCXPPint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance adds itself to the static g_setKCBPCLIHandle map when constructed, and only
 * Destroy removes it again, so every instance stays referenced until Destroy is called.
 */
public class CKCBPCliBase {
	/**
	 * Sent as the "_CA" value at the start of every request area built by _BeginWrite.
	 */
	String m_szLocalCAVersion;
	String m_szCAVersion;
	/**
	 * When nonzero, _ConnectServer runs _Login and a non-forced _DisConnect runs _Logout; option
	 * 14 reads and writes it, and a successful option 18 or 19 sets it to 0.
	 */
	int m_nAuthentication;
	int m_nEndianType;
	/**
	 * Character offset in m_strComm where the previous _ReadRow search stopped; _CallECI and
	 * CallEx reset it so that a new reply is searched from its start.
	 */
	int m_nCurrentRowOffset;
	/**
	 * Milliseconds added up by CallEx around each transport call; _BeginWrite resets it, and
	 * option 11 reads or overwrites it.
	 */
	int m_nTranTotalTimeCost;

	byte[] m_pBlobBuffer = null;

	/**
	 * Is 0 until CallProgram starts a chain and 1 afterwards; only while it is 0 does CallProgram
	 * clear the serial and node, and _CallProgramAndCommit and CallEx set it back to 0.
	 */
	int m_nCallMethod;
	/**
	 * Message id of the last reply; _ReceivePacket needs it to be non-empty to ask for the next
	 * packet of that reply.
	 */
	String m_szMsgId;
	String m_szCorrelId;
	/**
	 * Node reported by the last reply, sent back with follow-up requests of the same transaction.
	 */
	int m_nDestNode;
	/**
	 * Bit 0 set means no further packet follows for the current reply; failed calls and
	 * _RsNewTable set it to 1 so that fetch loops stop.
	 */
	int m_nEOP;
	String m_szProgramName;
	String m_szServerName;
	String m_szUserName;
	String m_szPassword;
	/**
	 * Transaction serial returned by the server; while it is empty, _EndTran returns 0 without
	 * sending anything.
	 */
	String m_szKCBPSerial;
	/**
	 * Call timeout, 120 by default; a successful option 1 updates it, and GetReply and
	 * ReceivePublication swap it for the caller's expiry during their receive.
	 */
	int m_nTimeout;

	// 为 true 时写入的值先经 PB 编码
	boolean m_bForPbUse;

	// 通信区缓冲
	int m_nCommSize;
	/**
	 * Byte length of the C-string content of m_pComm; sending paths recompute it with strlen
	 * instead of trusting the stored value.
	 */
	int m_nContentSize;
	/**
	 * Request buffer; every writer appends at its first zero byte, so the bytes after the content
	 * must stay zero.
	 */
	byte[] m_pComm = null;
	/**
	 * String form of m_pComm up to its first zero byte, or of the last reply buffer; _GetValue and
	 * _ReadRow search only this string, so each change to the area is followed by rebuilding it.
	 */
	String m_strComm = "";

	byte[] m_szRow = new byte[24192];
	/**
	 * C-string list of "columns:rows;" entries, one per closed result set, appended by _RsEnd and
	 * sent as "_TL".
	 */
	byte[] m_szTableLst = new byte[1000];
	/**
	 * When its first byte is nonzero, _SetCaBeforeCall appends its content raw after an '&' at the
	 * end of the result-set trailer.
	 */
	byte[] m_szCommPad = new byte[COMMAREAPAD_SIZE];
	/**
	 * Holds the system parameter 7 as a C string of at most 32 characters plus terminator; calls
	 * send it as szReserved.
	 */
	byte[] m_szReserved = new byte[33];

	/**
	 * Set from the reply of a successful _Login or by SetSystemParam(2); _Logout resets it to 0.
	 */
	int m_nConnectionId;
	/**
	 * Row number counted across all result sets of one area, starting at 1; 0 means no row has
	 * been added or fetched yet.
	 */
	int m_nCurrentRowIndex;
	String m_szResultName;
	/**
	 * Number of the current result set, starting at 1; 0 means none is open, which _RsEnd checks
	 * before writing an end marker.
	 */
	int m_nResultSet;
	int m_nRsStartRow;
	/**
	 * Last row of the current set, or UNKNOWN_ROWS (-1) until an "_EORS_<n>" marker has been read.
	 */
	int m_nRsEndRow;
	int m_nCurrentRsColumnCount;
	/**
	 * Always equal to the length of m_pastColumn after _InitColumnInfo, and 0 after
	 * _DeleteColumnInfo.
	 */
	int m_nAllocatedColumns;
	/**
	 * Values of the current row: writers fill it before RsSaveRow and fetches fill it from the
	 * received row.
	 */
	tagColumn[] m_pastColumn;
	/**
	 * Comma-separated column names of the current set, with whitespace removed when a writer sets
	 * them.
	 */
	String m_szColNames = null;

	/**
	 * Transport that performs connect, call, option and disconnect requests for this session.
	 */
	CKCBPECI m_KCBPEci = new CKCBPECI();

	/**
	 * Concurrent map shared by all instances, keyed and valued by the instance itself.
	 */
	private static Map<Object, Object> g_setKCBPCLIHandle = new ConcurrentHashMap<Object, Object>();
	private static int g_nEncodeAtSymbol = 1;

	private static final int g_nPoolSize = 0;
	/**
	 * Default area size; _BeginWrite shrinks an area that has grown back to this size.
	 */
	private static final int BUF_SIZE = 32000;
	/**
	 * Headroom that _SetValue0 and RsSaveRow keep free at the end of the area; it is larger than
	 * the 3272-byte trailer plus '&' that _SetCaBeforeCall appends without a size check.
	 */
	private static final int ROW_SIZE = 4 * 1000;
	private static final int WARN_SIZE = BUF_SIZE - ROW_SIZE;
	private static final int BLOCK_SIZE = WARN_SIZE;
	private static final int COMMAREAPAD_SIZE = 1024;
	private static final int TABLEINFO_SIZE = 2048;
	private static final int CURSORNAME_SIZE = 32;
	private static final int COLUMN_DEFAULT_WIDTH = 256;
	private static final int KEYNAME_SIZE = 100;
	/**
	 * Returned by the column and row counters when the size is unknown, and stored as m_nRsEndRow
	 * while no end marker has been seen.
	 */
	private static final int UNKNOWN_ROWS = -1;

	public static long SQLMoreResults_timeconsumed = 0;
	public static long SQLMoreResults_calltimes = 0;
	public static long _SQLFetch_timeconsumed = 0;
	public static long _SQLFetch_calltimes = 0;

	List<ResultSet> resultsets = new ArrayList<ResultSet>();

	/**
	 * Starts with authentication on, a 120-second timeout and an empty area of BUF_SIZE bytes.
	 */
	public CKCBPCliBase() {
		m_szLocalCAVersion = "2.3";
		m_nAuthentication = 1;
		m_nEndianType = 0;
		g_nEncodeAtSymbol = 1;

		m_nTranTotalTimeCost = 0;
		m_pBlobBuffer = null;

		m_nCallMethod = 0;
		m_nDestNode = 0;
		m_nEOP = 0;
		m_nTimeout = 120;
		m_bForPbUse = false;

		m_pComm = new byte[BUF_SIZE];
		m_nCommSize = BUF_SIZE;
		if (m_pComm == null) {
			m_nCommSize = 0;
		}
		m_nContentSize = 0;
		m_nCurrentRowOffset = 0;

		// Zeroes the result-set counters and the row and table-list buffers, so the first
		// RsNewTable is set 1.
		_InitRsContext();

		m_pastColumn = null;
		m_nAllocatedColumns = 0;

		// Without a later Destroy the static map keeps this instance reachable.
		g_setKCBPCLIHandle.put(this, this);
	}

	/**
	 * Drops the column buffer and unregisters the instance; it does not disconnect, so DisConnect
	 * must be called first if a connection is open.
	 */
	public int Destroy() {
		_DeleteColumnInfo();
		g_setKCBPCLIHandle.remove(this);
		return 0;
	}

	int _GetValue0(String KeyName, String Value, int nLen) {
		return 0;
	}

	/**
	 * Appends KeyName=Value after the current C-string content. Before writing, it keeps at least
	 * ROW_SIZE bytes of headroom beyond what the pair can take: key and value in GBK, each byte
	 * escaped to up to three, plus '&', '=' and the terminator. Example: size 32000, content
	 * 27000, a 1000-byte value and a 3-byte key give 27000 + 3012 > 28000, so the area grows by
	 * 3012 with the content copied.
	 */
	int _SetValue0(String KeyName, String Value) {
		// Measuring the content from the first zero byte also covers bytes that were appended
		// without updating m_nContentSize.
		m_nContentSize = Misc.strlen(m_pComm);
		int nPairSize = (Misc.str2byte(KeyName).length + Misc.str2byte(Value).length) * 3 + 3;
		if (m_nContentSize + nPairSize > m_nCommSize - ROW_SIZE) {
			byte[] newpComm = new byte[m_nCommSize + nPairSize];
			// Only the content bytes are copied; the rest of the new array is zero, which keeps
			// the C-string end in place.
			System.arraycopy(m_pComm, 0, newpComm, 0, m_nContentSize);
			m_pComm = newpComm;
			m_nCommSize += nPairSize;
			m_strComm = Misc.byte2str_cstyle(m_pComm);
		}

		// The wrapper carries the current content length in and the new length back out.
		KCXPPint lengthWrapper = new KCXPPint(m_nContentSize);
		int result = Misc.API_SetValue(KeyName, Value, m_pComm, m_nCommSize, lengthWrapper, true);
		m_strComm = Misc.byte2str_cstyle(m_pComm);
		m_nContentSize = lengthWrapper.x;

		return result;
	}

	int _SetValue0_(String KeyName, String Value) {
		return 0;
	}

	/**
	 * Writes the pair into a caller buffer instead of the area; _SetCaBeforeCall builds its
	 * trailer this way before appending it.
	 */
	int _SetValueX(String KeyName, String Value, byte[] pBuf, int nBufSize) {
		return Misc.API_SetValue(KeyName, Value, pBuf, nBufSize, 1);
	}

	int _SetValueX_(String KeyName, String Value, String pBuf, int nBufLen) {
		return 0;
	}

	int _SetValue_(String KeyName, String Value) {
		return 0;
	}

	int _SetValueOOB(String KeyName, String Value) {
		return 0;
	}

	/**
	 * When rows were written (m_nCurrentRowIndex > 0), closes the open set and appends "&" plus
	 * "_RC" (total rows), "_CC" (column count of the last set), "_TL" and the pad to the area.
	 * Example: a 3-column set with rows 1–2 and a 4-column set with rows 3–7 give _RC=7, _CC=4 and
	 * _TL "3:2;4:5;". The context is then reset so that a second call adds no second trailer;
	 * m_strComm is rebuilt in every case.
	 */
	void _SetCaBeforeCall() {
		byte[] szTmp = new byte[3272];
		szTmp[0] = 0;

		if (m_nCurrentRowIndex > 0) {

			// Closing the last set here adds its "_EORS_<n>" marker and its table-list entry
			// before the counts are taken.
			_RsEnd();

			String s = String.valueOf(m_nCurrentRowIndex);
			_SetValueX("_RC", s, szTmp, szTmp.length);

			s = String.valueOf(m_nCurrentRsColumnCount);
			_SetValueX("_CC", s, szTmp, szTmp.length);

			if (m_szTableLst[0] != 0) {
				_SetValueX("_TL", Misc.byte2str_cstyle(m_szTableLst), szTmp, szTmp.length);
			}
			if (m_szCommPad[0] != 0) {
				// The pad is appended raw after an '&', without being encoded by _SetValueX.
				Misc.strcat(szTmp, "&".getBytes());
				Misc.strcat(szTmp, m_szCommPad);
			}

			// The '&' separates the trailer from the pairs and rows that are already in the area.
			int nOffset = Misc.strlen(m_pComm);
			Misc.strcat(m_pComm, "&".getBytes(), nOffset);
			nOffset++;
			Misc.strcat(m_pComm, szTmp, nOffset);

			// Resetting the context and the pad makes a repeated call before the next write leave
			// the area unchanged.
			_InitRsContext();
			m_szCommPad[0] = 0;
			m_szReserved[0] = 0;
		}
		m_strComm = Misc.byte2str_cstyle(m_pComm);
	}

	/**
	 * Clears only the counters and the row and table-list buffers; the column buffer and the
	 * result name are kept.
	 */
	void _InitRsContext() {
		m_nResultSet = 0;
		m_nCurrentRowIndex = 0;
		m_nRsStartRow = 0;
		m_nRsEndRow = 0;
		m_nCurrentRsColumnCount = 0;
		for (int i = 0; i < m_szRow.length; i++) {
			m_szRow[i] = 0;
		}

		for (int i = 0; i < m_szTableLst.length; i++) {
			m_szTableLst[i] = 0;
		}
	}

	/**
	 * For an open set, writes "_EORS_<n>" = the last global row, and appends "columns:rows;" with
	 * rows = current − start + 1. Example: set 2 with 4 columns from row 3 to row 7 writes
	 * _EORS_2=7 and "4:5;". Does nothing while m_nResultSet is 0.
	 */
	int _RsEnd() {
		if (m_nResultSet > 0) {
			String szName = "_EORS_" + String.valueOf(m_nResultSet);
			String szValue = String.valueOf(m_nCurrentRowIndex);
			_SetValue(szName, szValue);

			// 追加 "列数:行数;" 到表清单
			String columnstr = String.valueOf(m_nCurrentRsColumnCount) + ":"
					+ String.valueOf(m_nCurrentRowIndex - m_nRsStartRow + 1) + ";";
			int offset = Misc.strlen(m_szTableLst);
			System.arraycopy(columnstr.getBytes(), 0, m_szTableLst, offset, columnstr.getBytes().length);
		}

		return 0;
	}

	/**
	 * Sends request type 0 with the current area content; the connection id is cleared first and,
	 * on success, taken from the reply.
	 */
	int _Login() {
		tagKCBPCallPara stKCBPCallPara = new tagKCBPCallPara();

		m_nConnectionId = 0;

		stKCBPCallPara.nVersion = 1;
		stKCBPCallPara.nCallType = 0;
		stKCBPCallPara.nReqType = 0;
		stKCBPCallPara.szServerName = m_szServerName;
		stKCBPCallPara.szProgramName = "";
		stKCBPCallPara.szUserName = m_szUserName;
		stKCBPCallPara.szPassword = m_szPassword;
		stKCBPCallPara.pSendBuffer = m_pComm;
		m_nContentSize = Misc.strlen(m_pComm);
		stKCBPCallPara.nSendBufferSize = m_nContentSize;

		stKCBPCallPara.nTimeout = m_nTimeout;
		stKCBPCallPara.nTransId = 0;
		stKCBPCallPara.nExtend = 0;
		stKCBPCallPara.nFlag = 0;
		stKCBPCallPara.nKCBPNode = 0;
		stKCBPCallPara.szKCBPSerial = "";
		stKCBPCallPara.szMsgId = "";
		stKCBPCallPara.szCorrelId = "";
		stKCBPCallPara.nConnectionId = m_nConnectionId;
		stKCBPCallPara.nReturnCode = 0;
		stKCBPCallPara.nReserved = 0;
		stKCBPCallPara.szReserved = "";

		int nRet = _CallECI(stKCBPCallPara);
		if (nRet == 0) {
			m_nConnectionId = stKCBPCallPara.nConnectionId;
		}
		return nRet;
	}

	/**
	 * Sends request type 1 without a body; the connection id is cleared even when the logout
	 * fails.
	 */
	int _Logout() {
		tagKCBPCallPara stKCBPCallPara = new tagKCBPCallPara();

		stKCBPCallPara.nVersion = 1;
		stKCBPCallPara.nCallType = 0;
		stKCBPCallPara.nReqType = 1;
		stKCBPCallPara.szServerName = m_szServerName;
		stKCBPCallPara.szProgramName = "";
		stKCBPCallPara.szUserName = m_szUserName;
		stKCBPCallPara.szPassword = m_szPassword;
		stKCBPCallPara.pSendBuffer = null;
		stKCBPCallPara.nSendBufferSize = 0;
		stKCBPCallPara.nTimeout = m_nTimeout;
		stKCBPCallPara.nTransId = 0;
		stKCBPCallPara.nExtend = 0;
		stKCBPCallPara.nFlag = 0;
		stKCBPCallPara.nKCBPNode = m_nDestNode;
		stKCBPCallPara.szKCBPSerial = "";
		stKCBPCallPara.szMsgId = "";
		stKCBPCallPara.szCorrelId = "";
		stKCBPCallPara.nConnectionId = m_nConnectionId;
		stKCBPCallPara.nReturnCode = 0;
		stKCBPCallPara.nReserved = 0;
		stKCBPCallPara.szReserved = "";

		int nRet = _CallECI(stKCBPCallPara);

		m_nConnectionId = 0;

		return nRet;
	}

	/**
	 * Bit 0 of m_nEOP decides it; the other bits are ignored.
	 */
	boolean _EndOfTran() {
		if ((m_nEOP & 0x0001) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ends the transaction named by m_szKCBPSerial with the given request type (Commit passes 9,
	 * RollBack 10, Cancel 11, SQLCloseCursor 4). On success the serial and node are cleared, so
	 * the next CallProgram starts with nExtend 1.
	 */
	int _EndTran(int nType) {
		tagKCBPCallPara stKCBPCallPara = new tagKCBPCallPara();

		if (m_szKCBPSerial == null || m_szKCBPSerial.isEmpty()) {
			return 0;
		}

		// Emptying the area puts any trailer from _SetCaBeforeCall at its start; the area itself
		// is not sent, as pSendBuffer is null.
		m_pComm[0] = 0;
		m_nEOP = 0;
		m_szMsgId = "";
		m_szCorrelId = "";

		_SetCaBeforeCall();

		stKCBPCallPara.nVersion = 1;
		stKCBPCallPara.nCallType = 0;
		stKCBPCallPara.nReqType = nType;
		stKCBPCallPara.szServerName = m_szServerName;
		stKCBPCallPara.szProgramName = "";
		stKCBPCallPara.szUserName = m_szUserName;
		stKCBPCallPara.szPassword = m_szPassword;
		stKCBPCallPara.pSendBuffer = null;
		stKCBPCallPara.nSendBufferSize = 0;
		stKCBPCallPara.nTimeout = m_nTimeout;
		stKCBPCallPara.nTransId = 0;
		stKCBPCallPara.nExtend = 4;
		stKCBPCallPara.nFlag = 0;
		stKCBPCallPara.nKCBPNode = m_nDestNode;
		stKCBPCallPara.szKCBPSerial = m_szKCBPSerial;
		stKCBPCallPara.szMsgId = "";
		stKCBPCallPara.szCorrelId = "";
		stKCBPCallPara.nConnectionId = m_nConnectionId;
		stKCBPCallPara.nReturnCode = 0;
		stKCBPCallPara.nReserved = 0;
		stKCBPCallPara.szReserved = new String(m_szReserved);

		int nRet = _CallECI(stKCBPCallPara);
		if (nRet == 0) {
			m_szKCBPSerial = "";
			m_nDestNode = 0;
		}
		return nRet;
	}

	/**
	 * Returns 1 when the reply is already complete and 2 when no message id is known; otherwise
	 * asks with call type 5 for the next packet of that reply. Serial, node and EOP are taken from
	 * the reply only on success, while the message and correlation ids are copied back in every
	 * case. The new packet replaces m_strComm, so later reads see only it.
	 */
	int _ReceivePacket() {
		if (_EndOfTran()) {
			return 1;
		}

		tagKCBPCallPara stKCBPCallPara = new tagKCBPCallPara();

		if (m_szMsgId == null || m_szMsgId.isEmpty()) {
			return 2;
		}

		m_nEOP = 0;

		stKCBPCallPara.nVersion = 1;
		stKCBPCallPara.nCallType = 5;
		stKCBPCallPara.nReqType = 0;
		stKCBPCallPara.szServerName = m_szServerName;
		stKCBPCallPara.szProgramName = "";
		stKCBPCallPara.szUserName = m_szUserName;
		stKCBPCallPara.szPassword = m_szPassword;
		stKCBPCallPara.pSendBuffer = m_pComm;
		stKCBPCallPara.nSendBufferSize = Misc.strlen(m_pComm);
		stKCBPCallPara.nTimeout = m_nTimeout;
		stKCBPCallPara.nTransId = 0;
		stKCBPCallPara.nExtend = 0;
		stKCBPCallPara.nFlag = 0;
		stKCBPCallPara.nKCBPNode = m_nDestNode;
		stKCBPCallPara.szKCBPSerial = m_szKCBPSerial;
		stKCBPCallPara.szMsgId = m_szMsgId;
		stKCBPCallPara.szCorrelId = m_szCorrelId;
		stKCBPCallPara.nConnectionId = m_nConnectionId;
		stKCBPCallPara.nReturnCode = 0;
		stKCBPCallPara.nReserved = 0;
		stKCBPCallPara.szReserved = new String(m_szReserved);

		int nRet = _CallECI(stKCBPCallPara);
		if (nRet == 0) {
			m_szKCBPSerial = stKCBPCallPara.szKCBPSerial;
			m_nDestNode = stKCBPCallPara.nKCBPNode;
			m_nEOP = stKCBPCallPara.nReserved;
		}

		m_szMsgId = stKCBPCallPara.szMsgId;
		m_szCorrelId = stKCBPCallPara.szCorrelId;
		return nRet;
	}

	/**
	 * Returns 1 for nColumns < 1 or a null list. Otherwise it rebuilds one column per name taken
	 * from the comma-separated list, trimmed, with an empty value. The list must hold at least
	 * nColumns names; extra names are ignored.
	 */
	int _InitColumnInfo(int nColumns, String szColumnNameList) {
		if (nColumns < 1 || szColumnNameList == null) {
			return 1;
		}

		_DeleteColumnInfo();

		m_pastColumn = new tagColumn[nColumns];
		if (m_pastColumn == null) {
			return 2;
		}
		m_nAllocatedColumns = nColumns;

		String[] columnnames = szColumnNameList.split(",");

		for (int i = 0; i < m_nAllocatedColumns; i++) {
			m_pastColumn[i] = new tagColumn();
			m_pastColumn[i].nIndex = i;
			m_pastColumn[i].szName = columnnames[i].trim();
			m_pastColumn[i].pValue = "";
		}

		return 0;
	}

	void _DeleteColumnInfo() {
		m_pastColumn = null;
		m_nAllocatedColumns = 0;
	}

	/**
	 * Returns the 1-based position of the first column whose name matches exactly and
	 * case-sensitively, or 0 when the name is null, empty or not found.
	 */
	int _GetColIndexByName(String Name) {
		if (Name == null || Name.isEmpty()) {
			return 0;
		}

		for (int i = 0; i < m_nAllocatedColumns; i++) {
			if (m_pastColumn[i].szName.compareTo(Name) == 0) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Copies m_nCommSize old bytes, so nLen must not be smaller; each caller here either passes a
	 * larger size or has set m_pComm to null before.
	 */
	int _ReallocCommArea(int nLen) {
		byte[] newpComm = new byte[nLen];
		Misc.memset(newpComm, 0, nLen);
		if (m_pComm != null && m_nCommSize > 0) {
			System.arraycopy(m_pComm, 0, newpComm, 0, m_nCommSize);
		}
		m_pComm = newpComm;
		m_nCommSize = nLen;
		m_strComm = Misc.byte2str_cstyle(m_pComm);
		return 0;
	}

	/**
	 * Runs one transport call and fits the area to the reply. A reply longer than the area
	 * replaces it with a zeroed buffer of reply size + 1 (area 32000, reply 50000 → 50001); the
	 * old content is dropped. With no reply at all the area is zeroed. A reply buffer is turned
	 * into m_strComm, which is what _GetValue and _ReadRow read.
	 */
	int _CallECI(tagKCBPCallPara pKCBPCallPara) {
		m_nCurrentRowOffset = 0;

		int nRet = m_KCBPEci.KCBPCall(pKCBPCallPara);

		if (m_nCommSize < pKCBPCallPara.nReceiveBufferSize + 1) {
			byte[] newpComm = new byte[pKCBPCallPara.nReceiveBufferSize + 1];
			m_pComm = newpComm;
			m_nCommSize = pKCBPCallPara.nReceiveBufferSize + 1;

			Misc.memset(m_pComm, 0, m_nCommSize);
			m_strComm = "";
		}

		if (pKCBPCallPara.nReceiveBufferSize == 0 && pKCBPCallPara.pReceiveBuffer == null) {
			Misc.memset(m_pComm, 0, m_nCommSize);
			m_nContentSize = 0;
		}
		if (pKCBPCallPara.pReceiveBuffer != null) {
			updateStrComm(pKCBPCallPara.pReceiveBuffer);
		}

		return nRet;
	}

	int updateStrComm(byte[] pComm) {
		m_strComm = Misc.byte2str_cstyle(pComm);
		return 0;
	}

	/**
	 * Options 14 and 11 are kept locally and never reach the transport. Other options are
	 * forwarded; on success option 1 also becomes m_nTimeout, and option 18 or 19 turns
	 * authentication off.
	 */
	int _SetOption(int nIndex, Object pValue, int nLen) {
		int nRet = 0;

		if (nIndex == 14) {
			m_nAuthentication = (int) pValue;
			return 0;
		}

		if (nIndex == 11) {
			m_nTranTotalTimeCost = (int) pValue;
			return 0;
		}

		nRet = m_KCBPEci.SetOption(nIndex, pValue, nLen);

		if (nRet == 0) {
			if (nIndex == 1) {
				m_nTimeout = (int) pValue;
			} else if (nIndex == 18 || nIndex == 19) {
				m_nAuthentication = 0;
			}
		}

		return nRet;
	}

	/**
	 * Option 14 reports m_nAuthentication; other options are read from the transport using the
	 * type string that the transport gives for that index.
	 */
	int _GetOption(int nIndex, Object pValue, int nLen) {

		if (nIndex == 14) {
			KCBPInt kcbpint = (KCBPInt) pValue;
			kcbpint.x = m_nAuthentication;
			return 0;
		}

		if (nIndex == 11) {
			KCBPInt kcbpint = (KCBPInt) pValue;
			return 0;
		}

		String type = m_KCBPEci.GetOptionType(nIndex);
		return m_KCBPEci.GetOption(nIndex, pValue, type);
	}

	/**
	 * Clears the transaction state and stores the credentials, which every later request and
	 * Subscribe use. It then connects the transport and logs in when authentication is on. A
	 * failed connect or login disconnects the transport again and returns that code.
	 */
	int _ConnectServer(String ServerName, String UserName, String Password) {
		m_nDestNode = 0;
		m_nEOP = 0;
		m_szKCBPSerial = "";
		m_szMsgId = "";
		m_szCorrelId = "";

		m_szServerName = ServerName;
		m_szUserName = UserName;
		m_szPassword = Password;

		int nRet = m_KCBPEci.Connect(ServerName, UserName, Password);
		if (nRet != 0) {
			m_KCBPEci.DisConnect();
			return nRet;
		}

		if (m_nAuthentication != 0) {
			nRet = _Login();
			if (nRet != 0) {
				m_KCBPEci.DisConnect();
				return nRet;
			}
		}

		return 0;
	}

	/**
	 * A forced disconnect skips the logout; a failed logout returns its code and leaves the
	 * transport connected.
	 */
	int _DisConnect(boolean bForce) {
		int nRet = 0;

		m_nDestNode = 0;
		m_nEOP = 0;
		m_szKCBPSerial = "";
		m_szMsgId = "";
		m_szCorrelId = "";

		if (!bForce && m_nAuthentication != 0) {
			nRet = _Logout();
			if (nRet != 0) {
				return nRet;
			}
		}

		nRet = m_KCBPEci.DisConnect();
		return nRet;
	}

	/**
	 * Starts a new request area. It resets the result-set context, the pad, the reserved bytes and
	 * the time cost, and replaces an area that has grown with a fresh BUF_SIZE one. It zeroes the
	 * area and writes "_CA" and "_ENDIAN" first. Subscribe and the other publish/subscribe calls
	 * call it, so any pending content is discarded.
	 */
	int _BeginWrite() {
		m_nTranTotalTimeCost = 0;
		_InitRsContext();
		for (int i = 0; i < m_szCommPad.length; i++) {
			m_szCommPad[i] = 0;
		}
		for (int i = 0; i < m_szReserved.length; i++) {
			m_szReserved[i] = 0;
		}

		// Any area whose size is not BUF_SIZE is dropped here, so that the reallocation below
		// makes a new one.
		if (m_pComm != null && m_nCommSize != BUF_SIZE) {
			m_pComm = null;
			m_nCommSize = 0;
			m_nContentSize = 0;
			m_strComm = "";
		}
		if (m_pComm == null && _ReallocCommArea(BUF_SIZE) != 0) {
			return 1;
		}
		Misc.memset(m_pComm, 0, m_nCommSize);
		m_strComm = "";
		m_nContentSize = 0;
		_SetValue0("_CA", m_szLocalCAVersion);
		_SetValue0("_ENDIAN", "1");
		return 0;
	}

	/**
	 * Runs one program as a complete call: the chain flag, serial and node are cleared before
	 * sending, so no open CallProgram transaction is continued. A null control gives a synchronous
	 * call (type 0) and a control gives an asynchronous one (type 1). A failure sets m_nEOP to 1,
	 * which stops later fetches.
	 */
	int _CallProgramAndCommit(String ProgramName, tagCallCtrl ptagCallCtrl) {
		tagKCBPCallPara stKCBPCallPara = new tagKCBPCallPara();

		m_nCallMethod = 0;
		m_nDestNode = 0;
		m_nEOP = 0;
		m_szKCBPSerial = "";
		m_szMsgId = "";
		m_szCorrelId = "";

		_SetCaBeforeCall();

		stKCBPCallPara.nVersion = 1;
		if (ptagCallCtrl == null) {
			stKCBPCallPara.nCallType = 0;
		} else {
			stKCBPCallPara.nCallType = 1;
		}

		stKCBPCallPara.nReqType = 2;
		stKCBPCallPara.szServerName = m_szServerName;
		stKCBPCallPara.szProgramName = ProgramName;
		stKCBPCallPara.szUserName = m_szUserName;
		stKCBPCallPara.szPassword = m_szPassword;
		stKCBPCallPara.pSendBuffer = m_pComm;
		m_nContentSize = Misc.strlen(m_pComm);
		stKCBPCallPara.nSendBufferSize = m_nContentSize;

		// A nonzero expiry replaces the session timeout, and values below -1 become -1: expiry 30
		// → 30, −5 → −1, 0 → m_nTimeout.
		stKCBPCallPara.nTimeout = ptagCallCtrl == null ? m_nTimeout
				: (ptagCallCtrl.nExpiry != 0 ? max(ptagCallCtrl.nExpiry, -1) : m_nTimeout);
		stKCBPCallPara.nTransId = 0;
		stKCBPCallPara.nExtend = 0;
		stKCBPCallPara.nFlag = 0;
		stKCBPCallPara.nKCBPNode = 0;
		stKCBPCallPara.szKCBPSerial = "";
		if (ptagCallCtrl == null) {
			stKCBPCallPara.szMsgId = "";
			stKCBPCallPara.szCorrelId = "";
		} else {
			stKCBPCallPara.szMsgId = ptagCallCtrl.szMsgId;
			stKCBPCallPara.szCorrelId = ptagCallCtrl.szCorrId;
		}
		stKCBPCallPara.nConnectionId = m_nConnectionId;
		stKCBPCallPara.nReturnCode = 0;
		stKCBPCallPara.nReserved = 0;
		stKCBPCallPara.szReserved = Misc.byte2str_cstyle(m_szReserved);

		m_szProgramName = ProgramName;

		int nRet = _CallECI(stKCBPCallPara);
		if (nRet == 0) {
			if (ptagCallCtrl == null) {
				m_nEOP = stKCBPCallPara.nReserved;
				m_szMsgId = stKCBPCallPara.szMsgId;
				m_szCorrelId = stKCBPCallPara.szCorrelId;
				m_szKCBPSerial = stKCBPCallPara.szKCBPSerial;
				m_nDestNode = stKCBPCallPara.nKCBPNode;
			} else {
				// For an asynchronous call the control gets the reply ids, a millisecond timestamp
				// and the connected server name from option 7; GetReply later checks szId against
				// that name.
				tagKCBPConnectOption stConnectionInfo = new tagKCBPConnectOption();

				m_KCBPEci.GetOption(7, stConnectionInfo, "object");

				ptagCallCtrl.szMsgId = stKCBPCallPara.szMsgId;
				ptagCallCtrl.szCorrId = stKCBPCallPara.szCorrelId;
				ptagCallCtrl.tTimeStamp = System.currentTimeMillis();
				ptagCallCtrl.szId = stConnectionInfo.szServerName;

				m_szMsgId = stKCBPCallPara.szMsgId;
				m_szCorrelId = stKCBPCallPara.szCorrelId;
				m_szKCBPSerial = stKCBPCallPara.szKCBPSerial;
				m_nDestNode = stKCBPCallPara.nKCBPNode;
				m_szProgramName = stKCBPCallPara.szProgramName;
			}
		} else {
			m_nEOP = 1;
		}
		return nRet;
	}

	int max(int a, int b) {
		return a > b ? a : b;
	}

	int _SQLEndTran(int nType) {
		return _EndTran(nType);
	}

	/**
	 * Closes the previous set first, even when the arguments are invalid and 1 is returned. The
	 * new set starts at the next global row and gets the header "_RS_<n>" =
	 * "name;cols;names;start". Example: after rows 1–2, RsNewTable("t2", 3, "a,b,c") writes _RS_2
	 * = "t2;3;a,b,c;3". SQLMoreResults splits this header on ';', so neither the name nor the
	 * names may contain ';'.
	 */
	int _RsNewTable(String pszName, int nColNum, String pszColInfo) {
		String szTableInfo = "";
		_RsEnd();

		if (nColNum <= 0 || pszColInfo == null || pszName == null) {
			return 1;
		}

		// Marking the reply as complete keeps fetches on this area from asking the server for more
		// packets.
		m_nEOP = 1;
		m_nResultSet++;
		m_nRsStartRow = m_nCurrentRowIndex + 1;
		m_nCurrentRsColumnCount = nColNum;
		m_szResultName = pszName;

		String s = "_RS_" + String.valueOf(m_nResultSet);

		// 表信息格式: 名称;列数;列名清单;起始行
		szTableInfo = pszName + ";" + String.valueOf(nColNum) + ";" + pszColInfo + ";" + String.valueOf(m_nRsStartRow);

		_SetValue(s, szTableInfo);

		if (_RsSetColNameList(nColNum, pszColInfo) != 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * Rebuilds the column buffer, then keeps the list with spaces, tabs and line breaks removed as
	 * m_szColNames.
	 */
	int _RsSetColNameList(int nColumns, String szColumnNameList) {
		if (szColumnNameList == null) {
			return 1;
		}

		if (_InitColumnInfo(nColumns, szColumnNameList) != 0) {
			return 1;
		}

		szColumnNameList = szColumnNameList.replace(" ", "");
		szColumnNameList = szColumnNameList.replace("\t", "");
		szColumnNameList = szColumnNameList.replace("\n", "");
		szColumnNameList = szColumnNameList.replace("\r", "");
		m_szColNames = szColumnNameList;

		return 0;
	}

	/**
	 * While no set is open (column count 0) it loads the next set through SQLMoreResults and
	 * returns UNKNOWN_ROWS if that fails; otherwise it returns the current column count.
	 */
	int _SQLNumResultCols() {
		int nresultcols = UNKNOWN_ROWS;
		if (m_nCurrentRsColumnCount == 0) {
			if (SQLMoreResults() != 0) {
				return UNKNOWN_ROWS;
			} else {
				nresultcols = m_nCurrentRsColumnCount;
			}
		} else {
			nresultcols = m_nCurrentRsColumnCount;
		}

		return nresultcols;
	}

	/**
	 * Returns 1 when the current row equals the end row. With an unknown end (−1) reading goes on
	 * until a row is missing and the reply is complete. A row missing from this packet makes it
	 * fetch the next packet (2 on failure), refresh the end row from "_EORS_<n>" and try again. A
	 * row that is found clears all columns, advances the index and fills columns from the
	 * comma-split text, decoding each value twice with str_Decode. A row with fewer fields leaves
	 * the remaining columns empty.
	 */
	public int SQLFetch() {
		m_szRow[0] = 0;

		int col;
		if (m_nCurrentRowIndex == m_nRsEndRow) {
			return 1;
		}
		String rowdata = _ReadRow(m_nCurrentRowIndex + 1);

		if (rowdata == null) {
			if (_EndOfTran()) {
				return 1;
			}
			if (_ReceivePacket() != 0) {
				return 2;
			}

			// A new packet may carry this set's end marker. If it has none, the end row stays
			// unknown (-1).
			String s = "_EORS_" + String.valueOf(m_nResultSet);
			String eors = _GetValue(s);
			if (eors == null) {
				m_nRsEndRow = UNKNOWN_ROWS;
			} else {
				m_nRsEndRow = Integer.valueOf(eors);
			}
			return SQLFetch();
		}
		for (col = 0; col < m_pastColumn.length; col++) {
			m_pastColumn[col].pValue = "";
			m_pastColumn[col].nSize = 0;
		}
		m_nCurrentRowIndex++;

		String[] columns = rowdata.split(",");
		for (col = 0; col < columns.length; col++) {
			m_pastColumn[col].pValue = Misc.str_Decode(Misc.str_Decode(columns[col]));
			m_pastColumn[col].nSize = m_pastColumn[col].pValue.length();
		}
		return 0;
	}

	/**
	 * Copies len bytes, turning '@' plus two hex digits into '%', '&', '=', '@' or ','; any other
	 * '@' is copied unchanged. Example: "a@2Cb" becomes "a,b". The output is never longer than the
	 * input, and the i < len − 2 test makes sure both digit bytes exist.
	 */
	public void _Decode(byte[] str, byte[] decodeStr, int len) {
		Misc.memset(decodeStr, 0, decodeStr.length);
		int i = 0;
		int j = 0;
		while (i < len) {
			if (str[i] == 0x40 && i < len - 2) {
				boolean bdecode = true;
				if (str[i + 1] == 0x32 && str[i + 2] == 0x35) {
					// @25
					decodeStr[j] = 0x25;
				} else if (str[i + 1] == 0x32 && str[i + 2] == 0x36) {
					// @26
					decodeStr[j] = 0x26;
				} else if (str[i + 1] == 0x33 && str[i + 2] == 0x44) {
					// @3D
					decodeStr[j] = 0x3D;
				} else if (str[i + 1] == 0x34 && str[i + 2] == 0x30) {
					// @40
					decodeStr[j] = 0x40;
				} else if (str[i + 1] == 0x32 && str[i + 2] == 0x43) {
					// @2C
					decodeStr[j] = 0x2C;
				} else {
					// plain @
					bdecode = false;
				}
				if (bdecode) {
					j++;
					i += 3;
				} else {
					decodeStr[j] = str[i];
					j++;
					i++;
				}
			} else {
				decodeStr[j] = str[i];
				j++;
				i++;
			}
		}
	}

	/**
	 * Finds "&_<n>=" in m_strComm and returns the text up to the next '&' or the end, or null. The
	 * trailing '=' keeps row 1 from matching "&_10=". The search starts at m_nCurrentRowOffset,
	 * which then moves to that '&'. Example: "&_1=a,b&_2=c" gives "a,b" for row 1 with offset 7,
	 * then "c" for row 2 with offset 11.
	 */
	String _ReadRow(int nRecno) {

		String strresult = null;

		String szRowId = "&_" + String.valueOf(nRecno) + "=";

		// A new reply can be shorter than the old offset; the offset is then reset to the start.
		if (m_nCurrentRowOffset >= m_strComm.length()) {
			m_nCurrentRowOffset = 0;
		}
		String row_start = m_strComm;
		if (m_nCurrentRowOffset > 0) {
			row_start = m_strComm.substring(m_nCurrentRowOffset);
		}

		int p1_offset = row_start.indexOf(szRowId);
		// A row behind the offset, for example after scrolling back, is searched from the start.
		if (p1_offset < 0 && m_nCurrentRowOffset > 0) {
			m_nCurrentRowOffset = 0;
			row_start = m_strComm;
			p1_offset = row_start.indexOf(szRowId);
		}
		if (p1_offset >= 0) {
			p1_offset += szRowId.length();
			String row_end = row_start.substring(p1_offset);
			int p2_offset = row_end.indexOf("&");

			int nRowLen = 0;
			if (p2_offset != -1) {
				nRowLen = p2_offset + 1;
				m_nCurrentRowOffset = m_nCurrentRowOffset + p1_offset + p2_offset;
			} else {
				nRowLen = row_end.length() + 1;
				m_nCurrentRowOffset += p1_offset;
			}
			strresult = row_end.substring(0, nRowLen - 1);
		}
		return strresult;
	}

	/**
	 * Works only on a complete reply and returns 101 otherwise, 1 when the move leaves the set, 2
	 * for an unknown orientation and 5 when the row text is missing. For a set with rows 6–10,
	 * absolute 3 gives row 8 and absolute 6 fails; relative −3 from row 8 gives 5 < 6 and fails.
	 * Unlike SQLFetch, the columns are not cleared first.
	 */
	int _SQLFetchScroll(int nOrientation, int nOffset) {
		m_szRow[0] = 0;
		if (!_EndOfTran()) {
			return 101;
		}

		switch (nOrientation) {
		case 1: // next
			if (m_nCurrentRowIndex == m_nRsEndRow) {
				return 1;
			}
			m_nCurrentRowIndex++;
			break;

		case 2: // first
			m_nCurrentRowIndex = m_nRsStartRow;
			break;

		case 3: // last
			m_nCurrentRowIndex = m_nRsEndRow;
			break;

		case 4: // prior
			if (m_nCurrentRowIndex == m_nRsStartRow) {
				return 1;
			}
			m_nCurrentRowIndex--;
			break;

		case 5: // absolute
			if (nOffset < 1 || m_nRsStartRow + nOffset - 1 > m_nRsEndRow) {
				return 1;
			}
			m_nCurrentRowIndex = m_nRsStartRow + nOffset - 1;
			break;

		case 6: // relative
			if (m_nCurrentRowIndex + nOffset < m_nRsStartRow || m_nCurrentRowIndex + nOffset > m_nRsEndRow) {
				return 1;
			}
			m_nCurrentRowIndex += nOffset;
			break;

		default:
			return 2;
		}

		String szRow = _ReadRow(m_nCurrentRowIndex);
		if (szRow == null) {
			return 5;
		}

		String[] columns = szRow.split(",");

		for (int col = 0; col < columns.length; col++) {
			m_pastColumn[col].pValue = Misc.str_Decode(Misc.str_Decode(columns[col]));
			m_pastColumn[col].nSize = m_pastColumn[col].pValue.length();
		}
		return 0;
	}

	byte[] szTmp = new byte[8192];

	/**
	 * Looks in the current packet for the header of the next set. If it is found, the header is
	 * parsed, the row index is set to start − 1 so that the next SQLFetch reads the start row, the
	 * end row is read from "_EORS_<n>", and the columns are rebuilt (7 on failure). If not, it
	 * returns 1 on a complete reply and 3 when receiving fails; otherwise it fetches a packet and
	 * recurses once per packet.
	 */
	public int SQLMoreResults() {
		String rowData;

		Misc.memset(szTmp, 0, szTmp.length);

		String s = "_RS_" + String.valueOf(m_nResultSet + 1);

		rowData = _GetValue(s);
		if (rowData != null) {
			m_nResultSet++;
			String[] cols = rowData.split(";");
			m_szResultName = cols[0];
			m_nCurrentRsColumnCount = Integer.valueOf(cols[1]);
			m_szColNames = cols[2];

			// A column count larger than the number of names is cut down to it: a count of 3 with
			// "a,b" gives 2.
			if (m_nCurrentRsColumnCount > m_szColNames.split(",").length) {
				m_nCurrentRsColumnCount = m_szColNames.split(",").length;
			}

			m_nRsStartRow = Integer.valueOf(cols[3]);
			m_nCurrentRowIndex = m_nRsStartRow - 1;
			s = "_EORS_" + String.valueOf(m_nResultSet);
			Misc.memset(szTmp, 0, szTmp.length);
			String endrowdata = _GetValue(s);
			if (endrowdata != null) {
				m_nRsEndRow = Integer.valueOf(endrowdata);
			} else {
				// The end row stays unknown until a packet supplies "_EORS_<n>".
				m_nRsEndRow = UNKNOWN_ROWS;
			}
			if (_InitColumnInfo(m_nCurrentRsColumnCount, m_szColNames) != 0) {
				return 7;
			}
			return 0;
		}
		if (_EndOfTran()) {
			return 1;
		}
		if (_ReceivePacket() != 0) {
			return 3;
		}

		return SQLMoreResults();
	}

	String _SQLGetCursorName() {
		return m_szResultName;
	}

	/**
	 * Parses the "_ERRNO" value of the reply and returns 1 when it is absent; the public
	 * GetErrorCode returns 0 in that case.
	 */
	int _GetErrorCode() {

		int nErrno = 1;
		String strErrno = _GetValue("_ERRNO");
		if (strErrno != null) {
			nErrno = Integer.valueOf(strErrno);
		}
		return nErrno;
	}

	/**
	 * Decodes the Base64 text stored under "_BASE64_<key>" into a new array twice the text's byte
	 * length, which is more than the decoded data needs; pSize receives the decoded length, and
	 * callers must copy only that many bytes. Returns null when the key is absent.
	 */
	byte[] _GetVal(String szKeyName, KCBPInt pSize) {

		String szBase64KeyName = "_BASE64_" + szKeyName;

		String blobvalue = _GetValue(szBase64KeyName);

		if (blobvalue != null) {

			byte[] szSrc = Misc.str2byte(blobvalue);
			byte[] pValue = new byte[szSrc.length * 2];
			Misc.memset(pValue, 0, szSrc.length * 2);

			CBase64.Decode(szSrc, szSrc.length, pValue, pSize);
			return pValue;
		}

		return null;
	}

	/**
	 * Decodes into the caller's buffer, which must hold the decoded data; returns −1 when the key
	 * is absent.
	 */
	int _GetVal(String szKeyName, byte[] pValue, KCBPInt pSize) {
		String szBase64KeyName = "_BASE64_" + szKeyName;
		String blobvalue = _GetValue(szBase64KeyName);
		if (blobvalue != null) {

			byte[] szSrc = Misc.str2byte(blobvalue);

			CBase64.Decode(szSrc, szSrc.length, pValue, pSize);
			return 0;
		}
		return -1;
	}

	/**
	 * With nSize ≤ 0, pValue is stored as a C string under the key. Otherwise the key gets
	 * "_BASE64_<key>" as its value, and that name gets the Base64 text. Example: key "img" with 3
	 * bytes writes img=_BASE64_img and _BASE64_img with 4 Base64 characters. Returns 11 for null
	 * arguments and 13 when the first write fails.
	 */
	int _SetVal(String szKeyName, byte[] pValue, long nSize) {
		int nRet = 0;
		if (szKeyName == null || pValue == null) {
			return 11;
		}
		if (nSize <= 0) {
			String strvalue = Misc.byte2str_cstyle(pValue);
			nRet = _SetValue(szKeyName, strvalue);
		} else {
			String szBase64KeyName = "_BASE64_" + szKeyName;
			if (_SetValue(szKeyName, szBase64KeyName) != 0) {
				return 13;
			}

			int encodelen = CBase64.EncodeGetRequiredLength((int) nSize);
			byte[] dest = new byte[encodelen];
			Misc.memset(dest, 0, encodelen);
			CBase64.Encode(pValue, (int) nSize, dest, encodelen);

			String base64value = Misc.byte2str_cstyle(dest);
			nRet = _SetValue(szBase64KeyName, base64value);
		}
		return nRet;
	}

	/**
	 * Reads only from m_strComm, so a value is visible only after the string has been rebuilt from
	 * the area or the reply.
	 */
	String _GetValue(String KeyName) {
		return Misc.API_GetValueN(KeyName, m_strComm);
	}

	/**
	 * While m_bForPbUse is set, the value passes through Misc.API_PbEncode before it is written.
	 */
	int _SetValue(String KeyName, String Value) {

		int nRet;

		if (!m_bForPbUse) {
			nRet = _SetValue0(KeyName, Value);
		} else {
			nRet = _SetValue0(KeyName, Misc.API_PbEncode(Value));
		}

		return nRet;
	}

	int _SetValue(String KeyName, int nValue) {
		return _SetValue(KeyName, String.valueOf(nValue));
	}

	int _SetValue(String KeyName, float fValue) {
		return 0;
	}

	/**
	 * Stores the value in the current row buffer for 1-based Col within the set's column count;
	 * nothing reaches the area until RsSaveRow. Returns 1 for a null value and 2 for a column out
	 * of range.
	 */
	int _RsSetCol(int Col, String Value) {
		if (Value == null) {
			return 1;
		}
		if (Col > m_nCurrentRsColumnCount || Col < 1) {
			return 2;
		}

		tagColumn pstColumn;
		int nLen = Value.length();

		pstColumn = m_pastColumn[Col - 1];

		pstColumn.pValue = Value;
		pstColumn.nLength = nLen;
		return 0;
	}

	int _RsSetCol(String Name, String Vlu) {
		int Col;

		if ((Col = _GetColIndexByName(Name)) == 0) {
			return 1;
		}
		return _RsSetCol(Col, Vlu);
	}

	/**
	 * With nSize ≤ 0 the bytes are stored as a C string. Otherwise the column gets the id
	 * "_BLOB_<row>_<col>" (row 4, column 2 → "_BLOB_4_2") and the bytes go through _SetVal under
	 * that id, ending up under "_BASE64__BLOB_4_2". The row in the id is the current index, so
	 * this must follow RsAddRow. Returns 20 when the column cannot be set.
	 */
	int _RsSetVal(int nColumnIndex, byte[] pValue, long nSize) {
		if (pValue == null) {
			return -1;
		}
		int nRet;
		if (nSize <= 0) {
			nRet = _RsSetCol(nColumnIndex, Misc.byte2str_cstyle(pValue));
		} else {
			String szBlobId = String.format("_BLOB_%d_%d", m_nCurrentRowIndex, nColumnIndex);
			if (_RsSetCol(nColumnIndex, szBlobId) != 0) {
				return 20;
			}
			nRet = _SetVal(szBlobId, pValue, nSize);
		}
		return nRet;
	}

	int _RsSetVal(String szColumnName, String pValue, long nSize) {
		return 0;
	}

	/**
	 * Returns the trimmed value of 1-based Col, or null when out of range. Blob ids are resolved
	 * through _GetVal and turned into a string up to the first zero byte ("" when the blob is
	 * missing). A value that still contains '@' is decoded once more.
	 */
	String _RsGetCol(int Col) {
		String result = null;
		if (Col >= 1 && Col <= m_nAllocatedColumns) {
			result = m_pastColumn[Col - 1].pValue;
		} else {
			return null;
		}

		result = result.trim();

		if (result.startsWith("_BLOB_")) {
			KCBPInt pSize = new KCBPInt();
			pSize.x = 0;
			byte[] pdata = _GetVal(result, pSize);
			byte[] pblob = new byte[pSize.x];
			if (pdata != null && pblob != null) {
				System.arraycopy(pdata, 0, pblob, 0, pSize.x);
				return Misc.byte2str_cstyle(pblob);
			} else {
				return "";
			}
		} else if (result.indexOf("@") >= 0) {
			result = Misc.str_Decode(result);
		}

		return result;
	}

	/**
	 * Same lookup as _RsGetCol but returns raw bytes: decoded blob bytes, or the value's bytes in
	 * the platform default charset.
	 */
	public byte[] RsGetColBytes(int Col) {

		String result = null;
		if (Col >= 1 && Col <= m_nAllocatedColumns) {
			result = m_pastColumn[Col - 1].pValue;
		} else {
			return null;
		}
		result = result.trim();

		if (result.startsWith("_BLOB_")) {
			KCBPInt pSize = new KCBPInt();
			pSize.x = 0;
			byte[] pdata = _GetVal(result, pSize);
			byte[] pblob = new byte[pSize.x];
			System.arraycopy(pdata, 0, pblob, 0, pSize.x);
			return pblob;
		} else {
			return result.getBytes();
		}
	}

	String _RsGetCol(String KeyName) {
		int index = _GetColIndexByName(KeyName);
		if (index == 0) {
			return null;
		}

		return _RsGetCol(index);
	}

	/**
	 * Takes a 0-based index, unlike _RsGetCol, and returns the character length that the last
	 * fetch stored; 0 when out of range.
	 */
	int _RsGetColValueLen(int nColumnIndex) {
		int nLen = 0;

		if (nColumnIndex >= 0 && nColumnIndex < m_nAllocatedColumns) {
			nLen = m_pastColumn[nColumnIndex].nSize;
		}
		return nLen;
	}

	String _RsGetVal(int nColumnIndex) {
		return _RsGetCol(nColumnIndex);
	}

	String _RsGetVal(String szColumnName) {
		int nColumnIndex;

		if ((nColumnIndex = _GetColIndexByName(szColumnName)) == 0) {
			return null;
		}
		return _RsGetVal(nColumnIndex);
	}

	public int GetVersion(KCBPInt nVersion) {
		return m_KCBPEci.GetVersion(nVersion);
	}

	public int ConnectServer(String ServerName, String UserName, String Password) {
		return _ConnectServer(ServerName, UserName, Password);
	}
	
	public int BeginWrite() {
		return _BeginWrite();
	}
	
	public int DisConnect(boolean bForce)
	{
		return _DisConnect(bForce);
	}

	public int CallProgramAndCommit(String ProgramName, tagCallCtrl ptagCallCtrl) {
		return _CallProgramAndCommit(ProgramName, ptagCallCtrl);
	}

	/**
	 * 调用服务程序但不自动提交，事务由后续的 Commit 或 RollBack 结束。
	 * 
	 * @param ProgramName 程序名
	 * @param ptagCallCtrl 为 null 时同步调用，否则异步调用
	 * @return 0 表示成功
	 */
	public int CallProgram(String ProgramName, tagCallCtrl ptagCallCtrl) {
		tagKCBPCallPara stKCBPCallPara = new tagKCBPCallPara();

		m_nEOP = 0;
		m_szMsgId = "";
		m_szCorrelId = "";
		// Only the first call of a chain clears the serial and node; later calls keep the serial
		// until Commit or RollBack clears it.
		if (m_nCallMethod == 0) {
			m_szKCBPSerial = "";
			m_nDestNode = 0;
			m_nCallMethod = 1;
		}

		_SetCaBeforeCall();

		stKCBPCallPara.nVersion = 1;
		if (ptagCallCtrl == null) {
			stKCBPCallPara.nCallType = 0;
		} else {
			stKCBPCallPara.nCallType = 1;
		}
		stKCBPCallPara.nReqType = 2;
		stKCBPCallPara.szServerName = m_szServerName;
		stKCBPCallPara.szProgramName = ProgramName;
		stKCBPCallPara.szUserName = m_szUserName;
		stKCBPCallPara.szPassword = m_szPassword;
		stKCBPCallPara.pSendBuffer = m_pComm;
		stKCBPCallPara.nSendBufferSize = Misc.strlen(m_pComm);

		stKCBPCallPara.nTimeout = ptagCallCtrl == null ? m_nTimeout
				: (ptagCallCtrl.nExpiry != 0 ? max(ptagCallCtrl.nExpiry, -1) : m_nTimeout);
		stKCBPCallPara.nTransId = 0;
		// nExtend is 1 while no serial is held and 2 once one is, so the first call and later
		// calls of a chain are told apart.
		if (m_szKCBPSerial.isEmpty()) {
			stKCBPCallPara.nExtend = 1;
		} else {
			stKCBPCallPara.nExtend = 2;
		}
		stKCBPCallPara.nFlag = 0;
		stKCBPCallPara.nKCBPNode = m_nDestNode;
		stKCBPCallPara.szKCBPSerial = m_szKCBPSerial;
		stKCBPCallPara.szMsgId = "";
		stKCBPCallPara.szCorrelId = "";
		stKCBPCallPara.nConnectionId = m_nConnectionId;
		stKCBPCallPara.nReturnCode = 0;
		stKCBPCallPara.nReserved = 0;
		stKCBPCallPara.szReserved = new String(m_szReserved);

		int nRet = _CallECI(stKCBPCallPara);
		if (nRet == 0) {
			if (ptagCallCtrl == null) {
				m_nEOP = stKCBPCallPara.nReserved;
				m_szMsgId = stKCBPCallPara.szMsgId;
				m_szCorrelId = stKCBPCallPara.szCorrelId;
				m_szKCBPSerial = stKCBPCallPara.szKCBPSerial;
				m_nDestNode = stKCBPCallPara.nKCBPNode;
			} else {
				// The asynchronous branch fills the control but, unlike _CallProgramAndCommit,
				// leaves the session's message ids, serial and node unchanged.
				tagKCBPConnectOption stConnectionInfo = new tagKCBPConnectOption();

				m_KCBPEci.GetOption(7, stConnectionInfo, "object");

				ptagCallCtrl.szMsgId = stKCBPCallPara.szMsgId;
				ptagCallCtrl.szCorrId = stKCBPCallPara.szCorrelId;
				ptagCallCtrl.tTimeStamp = System.currentTimeMillis();
				ptagCallCtrl.szId = stConnectionInfo.szServerName;
			}
		} else {
			m_nEOP = 1;
		}
		return nRet;
	}

	/**
	 * Sends the caller's bytes (pInput must be a byte[]) instead of the area, as a standalone
	 * synchronous call, and adds the elapsed milliseconds to m_nTranTotalTimeCost. On success the
	 * reply buffer and its length go to pOutput[0] and pOutputLen, and the area is left as it was.
	 * On failure the reply becomes m_strComm, so GetErrorCode and GetErrorMsg can read it.
	 */
	public int CallEx(String ProgramName, int nFlag, Object pInput, int nInputLen, Object[] pOutput,
			KCBPInt pOutputLen) {
		tagKCBPCallPara stKCBPCallPara = new tagKCBPCallPara();

		m_nCallMethod = 0;
		m_nDestNode = 0;
		m_nEOP = 0;
		m_szKCBPSerial = "";
		m_szMsgId = "";
		m_szCorrelId = "";

		stKCBPCallPara.nVersion = 1;
		stKCBPCallPara.nCallType = 0;
		stKCBPCallPara.nReqType = 2;
		stKCBPCallPara.szServerName = m_szServerName;
		stKCBPCallPara.szProgramName = ProgramName;
		stKCBPCallPara.szUserName = m_szUserName;
		stKCBPCallPara.szPassword = m_szPassword;
		stKCBPCallPara.pSendBuffer = (byte[]) pInput;
		stKCBPCallPara.nSendBufferSize = nInputLen;
		stKCBPCallPara.nTimeout = m_nTimeout;
		stKCBPCallPara.nTransId = 0;
		stKCBPCallPara.nExtend = 0;
		stKCBPCallPara.nFlag = 0;
		stKCBPCallPara.nKCBPNode = 0;
		stKCBPCallPara.szKCBPSerial = "";
		stKCBPCallPara.szMsgId = "";
		stKCBPCallPara.szCorrelId = "";
		stKCBPCallPara.nConnectionId = m_nConnectionId;
		stKCBPCallPara.nReturnCode = 0;
		stKCBPCallPara.nReserved = 0;
		stKCBPCallPara.szReserved = new String(m_szReserved);

		long t = System.currentTimeMillis();

		m_nCurrentRowOffset = 0;

		int nRet = m_KCBPEci.KCBPCall(stKCBPCallPara);

		m_nTranTotalTimeCost += System.currentTimeMillis() - t;

		if (nRet == 0) {
			pOutput[0] = stKCBPCallPara.pReceiveBuffer;
			pOutputLen.x = stKCBPCallPara.nReceiveBufferSize;

			m_nEOP = stKCBPCallPara.nReserved;
			m_szMsgId = stKCBPCallPara.szMsgId;
			m_szCorrelId = stKCBPCallPara.szCorrelId;
			m_szKCBPSerial = stKCBPCallPara.szKCBPSerial;
			m_nDestNode = stKCBPCallPara.nKCBPNode;
		} else {
			m_nEOP = 1;
			if (m_nCommSize < stKCBPCallPara.nReceiveBufferSize + 1) {
				if (_ReallocCommArea(stKCBPCallPara.nReceiveBufferSize + 1) != 0) {
					return 1;
				}
			}
			if (stKCBPCallPara.pReceiveBuffer != null) {
				updateStrComm(stKCBPCallPara.pReceiveBuffer);
			}
		}

		return nRet;
	}

	public int Commit() {
		return _EndTran(9);
	}

	public int RollBack() {
		return _EndTran(10);
	}

	/**
	 * The control must come from an asynchronous call on the connected server (else 50), and bit 0
	 * of its flags set means the reply is already complete (1). Timeout, EOP and ids are swapped
	 * for the control's values around one _ReceivePacket, and the new EOP is ORed into the
	 * control's flags. The timeout is always restored. The other values are restored only on
	 * failure, so after a success the session reads from the received reply.
	 */
	public int GetReply(tagCallCtrl ptagCallCtrl) {
		tagKCBPConnectOption stConnectionInfo = new tagKCBPConnectOption();

		m_KCBPEci.GetOption(7, stConnectionInfo, "object");

		if (ptagCallCtrl.szId.compareTo(stConnectionInfo.szServerName) != 0) {
			return 50;
		}

		if ((ptagCallCtrl.nFlags & 1) != 0) {
			return 1;
		}

		int nTimeout = m_nTimeout;
		int nEOP = m_nEOP;
		String szMsgId = m_szMsgId;
		String szCorrelId = m_szCorrelId;

		m_nTimeout = ptagCallCtrl.nExpiry;
		m_nEOP = 0;
		m_szMsgId = ptagCallCtrl.szMsgId;
		m_szCorrelId = ptagCallCtrl.szCorrId;

		int nRet = _ReceivePacket();

		ptagCallCtrl.nFlags |= m_nEOP;
		m_nTimeout = nTimeout;
		ptagCallCtrl.szMsgId = m_szMsgId;
		ptagCallCtrl.szCorrId = m_szCorrelId;

		if (nRet != 0) {
			m_nEOP = nEOP;
			m_szMsgId = szMsgId;
			m_szCorrelId = szCorrelId;
		}

		return nRet;
	}

	/**
	 * Does nothing when the reply is complete or authentication is off; otherwise ends the
	 * transaction with request type 11.
	 */
	public int Cancel(tagCallCtrl ptagCallCtrl) {
		if ((m_nEOP & 0x0001) != 0) {
			return 0;
		}
		if (m_nAuthentication == 0) {
			return 0;
		}
		return _SQLEndTran(11);
	}

	public int Convert(String szType, int nSrcByteOrder, String pSrcBuf, long nSrcBufSize, int nDstByteOrder,
			String pDstBuf, long nDstBufSize, int nFlag) {
		return 0;
	}

	public int GetVal(String szKeyName, byte[] pValue, KCBPInt pSize) {
		return _GetVal(szKeyName, pValue, pSize);
	}
	
	public int SetVal(String szKeyName, byte[] pValue, long nSize) {
		return _SetVal(szKeyName, pValue, nSize);
	}

	public String GetValue(String KeyName) {
		return _GetValue(KeyName);
	}

	public int SetValue(String KeyName, String Value) {
		return _SetValue(KeyName, Value);
	}

	public int SetValue(String KeyName, int nValue) {
		return 0;
	}

	public int SetValue(String KeyName, float fValue) {
		return 0;
	}

	public int GetErr(int ErrCode, String ErrMsg) {
		return 0;
	}

	/**
	 * Returns 0 when the reply has no "_ERRNO".
	 */
	public int GetErrorCode() {
		int errcode = 0;
		String strerrcode = _GetValue("_ERRNO");
		if (strerrcode != null) {
			errcode = Integer.valueOf(strerrcode);
		}

		return errcode;
	}

	public String GetErrorMsg() {
		String strerrmsg = _GetValue("_ERRMSG");
		return strerrmsg;
	}

	/**
	 * Resets the result-set context so that set and row numbering start again at 1; RsNewTable
	 * adds a further set without this reset.
	 */
	public int RsCreate(String pszName, int nColNum, String pszColInfo) {
		_InitRsContext();
		return _RsNewTable(pszName, nColNum, pszColInfo);
	}

	public int RsNewTable(String pszName, int nColNum, String pszColInfo) {
		return _RsNewTable(pszName, nColNum, pszColInfo);
	}

	/**
	 * Each added row becomes the set's end row. Column values are not cleared, so columns that are
	 * not set again repeat the previous row's values.
	 */
	public int RsAddRow() {
		m_nRsEndRow = ++m_nCurrentRowIndex;
		m_szRow[0] = 0;
		return 0;
	}

	/**
	 * Appends "&_<row>=" and the str_Encode'd values, comma-joined, at the end of the content;
	 * call it after RsAddRow and RsSetCol. When less than ROW_SIZE headroom would remain, the area
	 * grows by max(row bytes, BUF_SIZE) + 1. Example: size 32000, content 27500 and a 600-byte row
	 * give 28100 > 28000, so the new size is 64001.
	 */
	public int RsSaveRow() {
		tagColumn pstColumn = null;
		StringBuilder valuebuffer;
		String rowhead = "&_" + String.valueOf(m_nCurrentRowIndex) + "=";

		valuebuffer = new StringBuilder();

		valuebuffer.append(rowhead);

		for (int i = 0; i < m_nAllocatedColumns; i++) {
			pstColumn = m_pastColumn[i];
			String encode_value = Misc.str_Encode(pstColumn.pValue);

			valuebuffer.append(encode_value);
			if (i < m_nAllocatedColumns - 1) {
				valuebuffer.append(",");
			}
		}

		byte[] bytesvalue = Misc.str2byte(valuebuffer.toString());
		int nRowLen = bytesvalue.length;
		int nOffset = Misc.strlen(m_pComm);
		if (nOffset + nRowLen > m_nCommSize - ROW_SIZE) {
			if (_ReallocCommArea(m_nCommSize + (nRowLen > BUF_SIZE ? nRowLen : BUF_SIZE) + 1) != 0) {
				return 1;
			}
		}

		System.arraycopy(bytesvalue, 0, m_pComm, nOffset, nRowLen);
		m_strComm = Misc.byte2str_cstyle(m_pComm);

		return 0;
	}

	public int RsFetchRow() {
		return SQLFetch();
	}

	public int RsFetchRowScroll(int nOrientation, int nOffset) {
		return _SQLFetchScroll(nOrientation, nOffset);
	}

	/**
	 * Resetting the context sets the column count to 0, so _SQLNumResultCols loads "_RS_1" and
	 * returns its column count.
	 */
	public int RsOpen() {
		_InitRsContext();

		return _SQLNumResultCols();
	}

	public int RsMore() {
		return SQLMoreResults();
	}

	/**
	 * Returns 0 at once when the last row has been read; otherwise it drains packets until the
	 * reply is complete, and returns 1 when a receive fails.
	 */
	public int RsClose() {
		if (m_nCurrentRowIndex == m_nRsEndRow) {
			return 0;
		}
		while (!_EndOfTran()) {
			if (_ReceivePacket() != 0) {
				return 1;
			}
		}

		return 0;
	}

	public String RsGetColNames() {
		return m_szColNames;
	}

	/**
	 * Takes a 0-based index, while SQLGetColName takes a 1-based one.
	 */
	public String RsGetColName(int nCol) {

		String result = null;
		if (nCol < m_pastColumn.length && nCol >= 0) {
			result = m_pastColumn[nCol].szName;
		}
		return result;
	}

	public String RsGetCursorName() {
		return _SQLGetCursorName();
	}

	public int RsSetCol(int Col, String Value) {
		return _RsSetCol(Col, Value);
	}

	public int RsSetColByName(String Name, String Value) {
		return _RsSetCol(Name, Value);
	}

	public int RsSetVal(int nColumnIndex, byte[] pValue, long nSize) {

		return _RsSetVal(nColumnIndex, pValue, nSize);

	}

	public int RsSetVal(String szColumnName, byte[] pValue, long nSize) {

		int nColumnIndex = 0;
		if ((nColumnIndex = _GetColIndexByName(szColumnName)) == 0) {
			return 1;
		}
		return _RsSetVal(nColumnIndex, pValue, nSize);

	}

	public String RsGetCol(int Col) {
		return _RsGetCol(Col);
	}

	public String RsGetCol(String ColName) {
		return _RsGetCol(ColName);
	}

	public String RsGetVal(int nColumnIndex) {
		return _RsGetVal(nColumnIndex);
	}

	public String RsGetVal(String szColumnName) {
		return _RsGetVal(szColumnName);
	}

	public int RsSetColNameList(int nColNum, String ColName) {
		return 0;
	}

	/**
	 * Set with rows 3–7 → 5; an end row of 0 or −1 gives UNKNOWN_ROWS.
	 */
	public int RsGetRowNum() {
		int nRows = 0;
		if (m_nRsEndRow > 0) {
			nRows = m_nRsEndRow - m_nRsStartRow + 1;
		} else {
			nRows = UNKNOWN_ROWS;
		}
		return nRows;
	}

	public int RsGetColNum() {
		return m_nCurrentRsColumnCount;
	}

	/**
	 * Reads the "columns:rows;" list "_TL" of the received area by 0-based table index: "3:2;4:5;"
	 * with nt 1 gives 4. Returns −1 when the list, the entry or its two fields are missing.
	 */
	public int RsGetTableColNum(int nt) {
		int colnum = -1;
		String strcolnum = null;
		String tablesinfo = _GetValue("_TL");
		if (tablesinfo != null) {
			String[] tables = tablesinfo.split(";");
			if (nt >= 0 && nt < tables.length) {
				String onetable = tables[nt];
				String[] fields = onetable.split(":");
				if (fields.length == 2) {
					strcolnum = fields[0];
				}
			}
		}

		if (strcolnum != null) {
			colnum = Integer.valueOf(strcolnum);
		}
		return colnum;
	}

	/**
	 * Same parsing as RsGetTableColNum but takes the rows field: "3:2;4:5;" with nt 1 gives 5.
	 */
	public int RsGetTableRowNum(int nt) {
		int rownum = -1;

		String strrownum = null;
		String tablesinfo = _GetValue("_TL");
		if (tablesinfo != null) {
			String[] tables = tablesinfo.split(";");
			if (nt >= 0 && nt < tables.length) {
				String onetable = tables[nt];
				String[] fields = onetable.split(":");
				if (fields.length == 2) {
					strrownum = fields[1];
				}
			}
		}

		if (strrownum != null) {
			rownum = Integer.valueOf(strrownum);
		}
		return rownum;
	}

	/**
	 * Measures m_pComm up to its first zero byte, not the m_strComm string that readers use.
	 */
	public int GetCommLen() {

		int nCommLen = 0;

		nCommLen = Misc.strlen(m_pComm);

		return nCommLen;
	}

	public int GetCommArea(Object p) {
		return 0;
	}

	public int SetCommArea(String new_ca) {

		return 0;
	}

	/**
	 * Goes through _SetOption, so a successful option 1 also updates m_nTimeout.
	 */
	public int SetCliTimeOut(int TimeOut) {
		return _SetOption(1, TimeOut, 0);
	}

	/**
	 * Handles options 14 and 11 locally; other options are forwarded with the length that the
	 * transport reports for that index.
	 */
	public int SetOption(int nIndex, Object pValue) {

		if (nIndex == 14) {
			m_nAuthentication = (int) pValue;
			return 0;
		}

		if (nIndex == 11) {
			m_nTranTotalTimeCost = (int) pValue;
			return 0;
		}

		int nLen = m_KCBPEci.GetOptionLength(nIndex);

		return _SetOption(nIndex, pValue, nLen);
	}

	/**
	 * Option 11 reports the time cost that CallEx has added up; option 14 reports the
	 * authentication flag.
	 */
	public int GetOption(int nIndex, Object pValue) {

		if (nIndex == 14) {
			KCBPInt kcbpint = (KCBPInt) pValue;
			kcbpint.x = m_nAuthentication;
			return 0;
		}

		if (nIndex == 11) {
			KCBPInt kcbpint = (KCBPInt) pValue;
			kcbpint.x = m_nTranTotalTimeCost;
			return 0;
		}

		int nLen = m_KCBPEci.GetOptionLength(nIndex);

		return _GetOption(nIndex, pValue, nLen);
	}

	public int SetOption(int nIndex, Object pValue, int nOptionLen) {
		return 0;
	}

	public int GetOption(int nIndex, Object pValue, int nOptionLen) {
		return 0;
	}

	/**
	 * Index 7 stores up to 32 characters with a terminator (1 when longer); 2, 8 and 3 set the
	 * connection id, node and serial. Any other index returns 2, and a null value returns −1.
	 */
	public int SetSystemParam(int nIndex, String szValue) {
		int nRet = 0;

		if (szValue == null) {
			return -1;
		}
		int nLen = szValue.length();
		switch (nIndex) {
		case 7:
			if (nLen >= m_szReserved.length) {
				nRet = 1;
			} else {
				System.arraycopy(szValue.getBytes(), 0, m_szReserved, 0, nLen);
				m_szReserved[nLen] = 0;
			}
			break;
		case 2:
			m_nConnectionId = Integer.valueOf(szValue);
			break;
		case 8:
			m_nDestNode = Integer.valueOf(szValue);
			break;
		case 3:
			m_szKCBPSerial = szValue;
			break;
		default:
			nRet = 2;
			break;
		}
		return nRet;
	}

	/**
	 * Ids are right-aligned with spaces to widths 10 and 5 (node 12 → "   12"); an unknown index
	 * gives null.
	 */
	public String GetSystemParam(int nIndex) {
		String result = null;

		switch (nIndex) {
		case 7:
			result = Misc.byte2str_cstyle(m_szReserved);
			break;
		case 2:

			result = String.format("%10d", m_nConnectionId);
			break;
		case 6:
			result = m_szProgramName;

			break;
		case 8:
			result = String.format("%5d", m_nDestNode);
			break;
		case 9:
			result = m_szMsgId;
			break;
		case 3:
			result = m_szKCBPSerial;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * SQL 风格接口：连接服务器
	 */
	public int SQLConnect(String ServerName, String UserName, String Password) {
		return _ConnectServer(ServerName, UserName, Password);
	}

	public int SQLDisconnect(boolean bForce) {
		return _DisConnect(bForce);
	}

	public int SQLExecute(String szProgramName) {
		return _CallProgramAndCommit(szProgramName, null);
	}

	public int SQLNumResultCols() {
		return _SQLNumResultCols();
	}

	public String SQLGetCursorName() {
		return _SQLGetCursorName();
	}

	public String SQLGetColNames() {
		return m_szColNames;
	}

	/**
	 * 1-based; returns null outside 1..column count.
	 */
	public String SQLGetColName(int nCol) {
		String result = null;

		if (nCol <= m_pastColumn.length && nCol > 0) {
			result = m_pastColumn[nCol - 1].szName;
		}

		return result;
	}

	public int SQLFetchScroll(int nOrientation, int nOffset) {
		return 0;
	}

	/**
	 * Ends the transaction with request type 4 unless the reply is complete or authentication is
	 * off.
	 */
	public int SQLCloseCursor() {
		if ((m_nEOP & 0x0001) != 0) {
			return 0;
		} else {
			if (m_nAuthentication == 0) {
				return 0;
			}
		}

		return _SQLEndTran(4);
	}

	public int SQLEndTran(int nType) {
		return _SQLEndTran(nType);
	}

	/**
	 * KCBP 订阅主题
	 */
	public int Subscribe(tagCallCtrl pstPSCtl, String pszTopicExpr, String pszFilterExpr) {
		tagKCBPConnectOption stConnectionInfo = new tagKCBPConnectOption();

		if (pszTopicExpr == null || pszTopicExpr.isEmpty()) {
			return 1;
		}

		_BeginWrite();

		_SetValue("function", "subscribe");
		_SetValue("expiry", pstPSCtl.nExpiry);
		_SetValue("flags", pstPSCtl.nFlags);
		_SetValue("msgid", pstPSCtl.szMsgId);

		byte[] szCipherPassword = new byte[33];
		Misc.memset(szCipherPassword, 0, szCipherPassword.length);
		Cryption.EncryptPassword(m_szUserName.getBytes(), m_szPassword.getBytes(), szCipherPassword,
				szCipherPassword.length);

		String szCipherPasswordStr = Misc.byte2str_cstyle(szCipherPassword);

		m_KCBPEci.GetOption(7, stConnectionInfo, "object");

		String szTmp = stConnectionInfo.szAddress + "," + stConnectionInfo.nPort + "," + m_szUserName + ","
				+ szCipherPasswordStr + "," + stConnectionInfo.szReceiveQName;
		_SetValue("initstring", szTmp);
		_SetValue("topic", pszTopicExpr);
		_SetValue("filter", pszFilterExpr);
		_SetValue("trigger", "");

		int nRet = _CallProgramAndCommit("system", null);
		if (nRet == 0) {
			pstPSCtl.tTimeStamp = System.currentTimeMillis();
			pstPSCtl.szCorrId = stConnectionInfo.szServerName;
			pstPSCtl.szMsgId = m_szMsgId;
			pstPSCtl.szId = _GetValue("id");
			nRet = _GetErrorCode();
		}
		return nRet;
	}

	/**
	 * KCBP 取消订阅
	 */
	public int Unsubscribe(tagCallCtrl pstPSCtl) {
		_BeginWrite();
		_SetValue("function", "unsubscribe");
		_SetValue("id", pstPSCtl.szId);

		int nRet = _CallProgramAndCommit("system", null);
		if (nRet == 0) {
			nRet = _GetErrorCode();
		}
		return nRet;
	}

	/**
	 * KCBP 接收发布的消息
	 */
	public String ReceivePublication(tagCallCtrl pstPSCtl) {
		tagKCBPConnectOption stConnectionInfo = new tagKCBPConnectOption();

		int nRet;
		int nTimeout;
		int nEOP;
		String pszData = null;

		m_KCBPEci.GetOption(7, stConnectionInfo, "object");

		if (pstPSCtl.szCorrId.compareTo(stConnectionInfo.szServerName) != 0) {
			return null;
		}

		nTimeout = m_nTimeout;
		m_nTimeout = pstPSCtl.nExpiry;
		nEOP = m_nEOP;
		m_nEOP = 0;
		String szMsgId = m_szMsgId;
		String szCorrelId = m_szCorrelId;
		m_szMsgId = pstPSCtl.szMsgId;
		// 发布的消息是其消息的第 0 个数据包
		m_szCorrelId = "0";

		nRet = _ReceivePacket();
		if (nRet == 0) {
			pszData = _GetValue("message");
		}
		m_szMsgId = szMsgId;
		m_szCorrelId = szCorrelId;
		m_nEOP = nEOP;
		m_nTimeout = nTimeout;
		return pszData;
	}

	/**
	 * KCBP 注册发布者
	 */
	public int RegisterPublisher(tagCallCtrl pstPSCtl, String pszTopicExpr) {

		_BeginWrite();

		_SetValue("function", "registerpublisher");
		_SetValue("topic", pszTopicExpr);
		_SetValue("expiry", pstPSCtl.nExpiry);
		_SetValue("flags", pstPSCtl.nFlags);
		_SetValue("msgid", pstPSCtl.szMsgId);

		int nRet = _CallProgramAndCommit("system", null);
		if (nRet == 0) {
			pstPSCtl.szMsgId = m_szMsgId;
			pstPSCtl.szId = _GetValue("id");

			nRet = _GetErrorCode();
		}
		return nRet;
	}

	/**
	 * KCBP 注销发布者
	 */
	public int DeregisterPublisher(tagCallCtrl pstPSCtl) {

		_BeginWrite();

		_SetValue("function", "deregisterpublisher");
		_SetValue("expiry", pstPSCtl.nExpiry);
		_SetValue("flags", pstPSCtl.nFlags);
		_SetValue("id", pstPSCtl.szId);
		_SetValue("msgid", pstPSCtl.szMsgId);

		int nRet = _CallProgramAndCommit("system", null);
		if (nRet == 0) {
			nRet = _GetErrorCode();
		}
		return nRet;
	}

	/**
	 * KCBP 发布消息
	 */
	public int Publish(tagCallCtrl pstPSCtl, String pszTopicExpr, String pszData) {
		if (pszTopicExpr == null || pszTopicExpr.isEmpty()) {
			return 1;
		}

		_BeginWrite();
		_SetValue("function", "publish");
		_SetValue("expiry", pstPSCtl.nExpiry);
		_SetValue("flags", pstPSCtl.nFlags);
		_SetValue("msgid", pstPSCtl.szMsgId);
		_SetValue("priority", pstPSCtl.nPriority);
		_SetValue("topic", pszTopicExpr);
		_SetValue("length", String.valueOf(pszData.length()));

		int nRet = _SetValue("message", pszData);
		if (nRet == 0) {
			nRet = _CallProgramAndCommit("system", null);
			if (nRet == 0) {
				nRet = _GetErrorCode();
			}
		}
		return nRet;
	}

	/**
	 * Column name and current-row value; fetches set nSize to the decoded length, while _RsSetCol
	 * sets nLength.
	 */
	private class tagColumn {
		public int nIndex = 0;
		public String szName;
		public int nType = 0;
		public String pValue = null;
		public int nSize = 0;
		public int nPrecision = 0;
		public int nScale = 0;
		public int nLength = 0;

		public tagColumn() {

		}
	}

	private class ResultSet {

		public String m_szResultName;
		public int m_nCurrentRsColumnCount;
		public List<String> m_szColNames = new ArrayList<String>();
		public int m_nRsStartRow = -1;
		public int m_nCurrentRowIndex = -1;
		public int m_nRsEndRow = -1;

		public List<ResultRow> rows = new ArrayList<ResultRow>();

	}

	private class ResultRow {
		public Map<String, String> row = new HashMap<String, String>();

		public String getValue(String colname) {
			return row.get(colname);
		}

		public void setValue(String colname, String colvalue) {
			row.put(colname, colvalue);
		}
	}
}
