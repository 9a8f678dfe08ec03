/*
 * Runs client calls against one KCBPServerStub that StandIn starts for the whole class, all
 * through the single KCBPClient it holds; each test opens its own handles, and stop
 * force-disconnects them before the server goes down. A request is built with BeginWrite, SetValue
 * and the Rs table calls, then sent by a call such as CallProgramAndCommit to program test1, whose
 * reply echoes the request back. The reply is read as numbered result sets: set 1 is a status
 * table with columns flag, code and msg, set 2 holds the echoed values, and sets 3 onwards hold
 * the request's tables in the order they were written.
 */
package com.fennovik.kcbpcli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calls that go to a server, each through KCBPClient against the server stand-in.
 */
class KCBPClientServerTest {
	/**
	 * Created once in start and shared by every test; it records each handle it makes so that stop
	 * can close them all.
	 */
	static StandIn standIn;
	static KCBPClient client;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
		client = standIn.client;
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	/** Begins a request holding a value and one table "t" (columns a, b) of the given rows. */
	static void writeTable(KCBPHandle handle, String[][] rows) {
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "k", "v");
		client.KCBPCLI_RsCreate(handle, "t", 2, "a,b");
		for (String[] row : rows) {
			client.KCBPCLI_RsAddRow(handle);
			client.KCBPCLI_RsSetCol(handle, 1, row[0]);
			// Column a is set by index 1 and column b by name, so every row goes through both
			// setters.
			client.KCBPCLI_RsSetColByName(handle, "b", row[1]);
			client.KCBPCLI_RsSaveRow(handle);
		}
	}

	/** Opens the reply and moves on to result set n (1: status, 2: echoed values, 3 on: tables). */
	static void openSet(KCBPHandle handle, int n) {
		// RsOpen on a fresh reply is expected to return 3 and to leave the cursor on set 1, so n
		// minus 1 RsMore calls, each returning 0, reach set n; a missing set fails the assertion.
		assertEquals(3, client.KCBPCLI_RsOpen(handle));
		for (int i = 1; i < n; i++)
			assertEquals(0, client.KCBPCLI_RsMore(handle));
	}

	@Test
	void connectAndDisconnect() {
		KCBPHandle handle = standIn.handle(StandIn.QUEUE);
		// the same option twice marks the cache valid before any connect
		client.KCBPCLI_SetConnectOption(handle, standIn.option(StandIn.QUEUE));
		assertEquals(0, client.KCBPCLI_ConnectServer(handle, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
		assertNotEquals(0, Integer.parseInt(client.KCBPCLI_GetSystemParam(handle, 2).trim()));
		assertEquals(0, client.KCBPCLI_DisConnect(handle));
		// The same handle can connect again after DisConnect, and DisConnectForce ends that second
		// connection, also returning 0.
		assertEquals(0, client.KCBPCLI_ConnectServer(handle, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
		assertEquals(0, client.KCBPCLI_DisConnectForce(handle));

		// A fresh handle with a wrong password gets a nonzero code from the connect.
		KCBPHandle wrong = standIn.handle(StandIn.QUEUE);
		assertNotEquals(0, client.KCBPCLI_ConnectServer(wrong, StandIn.SERVER, StandIn.USER, "wrong"));
	}

	@Test
	void synchronousCall() {
		KCBPHandle handle = standIn.connect();
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "name", "张三");
		// The characters that separate pairs in the request text (&, =, %, @ and the comma) must
		// come back unchanged, and so must the non-ASCII name.
		client.KCBPCLI_SetValue(handle, "memo", "a&b=c%d@e,f");
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		assertEquals("张三", client.KCBPCLI_GetValue(handle, "name"));
		assertEquals("a&b=c%d@e,f", client.KCBPCLI_GetValue(handle, "memo"));
		assertEquals(0, client.KCBPCLI_GetErrorCode(handle));
	}

	@Test
	void readingResultSets() {
		KCBPHandle handle = standIn.connect();
		// The first cell contains a comma and the second contains every separator character, so
		// splitting the reply into cells is checked on both.
		writeTable(handle, new String[][] { { "x,y", "a&b=c@d%e" }, { "中文", "2" } });
		client.KCBPCLI_RsNewTable(handle, "u", 1, "c");
		client.KCBPCLI_RsAddRow(handle);
		client.KCBPCLI_RsSetCol(handle, 1, "only");
		client.KCBPCLI_RsSaveRow(handle);
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));

		assertEquals(3, client.KCBPCLI_RsOpen(handle));
		assertEquals("status", client.KCBPCLI_RsGetCursorName(handle));
		assertEquals("flag,code,msg", client.KCBPCLI_RsGetColNames(handle));
		// RsGetColName counts columns from 0, so 1 names code, while RsGetCol counts from 1, so
		// column 2 is code and reads 0; SQLGetColName also counts from 1, as sqlStyleCalls shows
		// with 3 for msg.
		assertEquals("code", client.KCBPCLI_RsGetColName(handle, 1));
		assertEquals(1, client.KCBPCLI_RsGetRowNum(handle));
		assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		assertEquals("0", client.KCBPCLI_RsGetCol(handle, 2));
		assertEquals("success", client.KCBPCLI_RsGetColByName(handle, "msg"));
		// Column 4 of three, and byte column 0, both give null rather than an error code.
		assertNull(client.KCBPCLI_RsGetCol(handle, 4));
		assertNull(client.KCBPCLI_RsGetValBytes(handle, 0));
		// FetchRow returns 1 once the set's only row has been read.
		assertEquals(1, client.KCBPCLI_RsFetchRow(handle));

		// Two RsMore calls step from set 1 over set 2, the echoed values, to set 3, which is table
		// t.
		assertEquals(0, client.KCBPCLI_RsMore(handle));
		assertEquals(0, client.KCBPCLI_RsMore(handle));
		assertEquals("t", client.KCBPCLI_RsGetCursorName(handle));
		assertEquals(2, client.KCBPCLI_RsGetColNum(handle));
		assertEquals(2, client.KCBPCLI_RsGetRowNum(handle));
		assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		assertEquals("x,y", client.KCBPCLI_RsGetVal(handle, 1));
		assertEquals("a&b=c@d%e", client.KCBPCLI_RsGetValByName(handle, "b"));
		assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		assertEquals("中文", client.KCBPCLI_RsGetCol(handle, 1));
		assertEquals("2", client.KCBPCLI_RsGetCol(handle, 2));
		assertEquals(1, client.KCBPCLI_RsFetchRow(handle));
		// The table numbers here count from 0 over all the sets: 2 is t, the third set, with 2
		// rows and 2 columns, and 3 is u, the fourth set, with its single column.
		assertEquals(2, client.KCBPCLI_RsGetTableRowNum(handle, 2));
		assertEquals(2, client.KCBPCLI_RsGetTableColNum(handle, 2));
		assertEquals(1, client.KCBPCLI_RsGetTableColNum(handle, 3));

		assertEquals(0, client.KCBPCLI_RsMore(handle));
		assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		assertEquals("only", client.KCBPCLI_RsGetCol(handle, 1));
		// After u there is no further set, so RsMore returns 1.
		assertEquals(1, client.KCBPCLI_RsMore(handle));
		assertEquals(0, client.KCBPCLI_RsClose(handle));
	}

	@Test
	void scrolling() {
		KCBPHandle handle = standIn.connect();
		// Column 2 is empty in every row, so only column 1 (r1 to r5) tells the rows apart.
		String[][] rows = new String[5][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new String[] { "r" + (i + 1), "" };
		writeTable(handle, rows);
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		// openSet(2) followed by one RsMore reaches set 3, table t.
		openSet(handle, 2);
		assertEquals(0, client.KCBPCLI_RsMore(handle));
		// Three fetches leave the cursor on r3 before the scrolling starts.
		for (int i = 0; i < 3; i++)
			assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		// Traced from r3: type 2 gives r1 and type 3 gives r5; from r5, type 4 gives r4; type 5
		// with 2 gives r2; from r2, type 6 with 2 gives r4. Type 5 with 6 lies past row 5, and
		// from r4 type 6 with -4 lands on row 0, so both return 1; the unknown type 9 returns 2.
		assertEquals(0, client.KCBPCLI_RsFetchRowScroll(handle, 2, 0));
		assertEquals("r1", client.KCBPCLI_RsGetCol(handle, 1));
		assertEquals(0, client.KCBPCLI_RsFetchRowScroll(handle, 3, 0));
		assertEquals("r5", client.KCBPCLI_RsGetCol(handle, 1));
		assertEquals(0, client.KCBPCLI_RsFetchRowScroll(handle, 4, 0));
		assertEquals("r4", client.KCBPCLI_RsGetCol(handle, 1));
		assertEquals(0, client.KCBPCLI_RsFetchRowScroll(handle, 5, 2));
		assertEquals("r2", client.KCBPCLI_RsGetCol(handle, 1));
		assertEquals(0, client.KCBPCLI_RsFetchRowScroll(handle, 6, 2));
		assertEquals("r4", client.KCBPCLI_RsGetCol(handle, 1));
		assertEquals(1, client.KCBPCLI_RsFetchRowScroll(handle, 5, 6));
		assertEquals(1, client.KCBPCLI_RsFetchRowScroll(handle, 6, -4));
		assertEquals(2, client.KCBPCLI_RsFetchRowScroll(handle, 9, 0));

		// a second RsOpen over the same reply reads it again
		openSet(handle, 1);
		assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		assertEquals("success", client.KCBPCLI_RsGetCol(handle, 3));
	}

	@Test
	void binaryValues() {
		KCBPHandle handle = standIn.connect();
		// The cast wraps, so the 300 bytes run 0 to 255 and then 0 to 43, covering every byte
		// value, including zero and the separator characters.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// With no rows written, table t is still the current table, so the RsAddRow below adds its
		// first row.
		writeTable(handle, new String[0][]);
		client.KCBPCLI_SetVal(handle, "bin", data, data.length);
		client.KCBPCLI_RsAddRow(handle);
		client.KCBPCLI_RsSetVal(handle, 1, data, data.length);
		// A length of 3 sends only "tai" of "tail", so the length, not the array, bounds the
		// value.
		client.KCBPCLI_RsSetValByName(handle, "b", "tail".getBytes(), 3);
		client.KCBPCLI_RsSaveRow(handle);
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));

		// The read buffer is larger than the value; size.x reports the 300 bytes that were
		// actually filled.
		byte[] read = new byte[400];
		KCBPInt size = new KCBPInt();
		assertEquals(0, client.KCBPCLI_GetVal(handle, "bin", read, size));
		assertEquals(data.length, size.x);
		assertArrayEquals(data, java.util.Arrays.copyOf(read, size.x));

		// Set 3 is table t, whose single row holds the binary cells.
		openSet(handle, 3);
		assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		assertArrayEquals(data, client.KCBPCLI_RsGetValBytes(handle, 1));
		assertArrayEquals("tai".getBytes(), client.KCBPCLI_RsGetValBytes(handle, 2));
	}

	@Test
	void largeRequestAndReply() {
		// The same large round trip runs once with options 5 and 6 at 0 and once with both at 1.
		for (int nOption = 0; nOption <= 1; nOption++) {
			KCBPHandle handle = standIn.connect();
			client.KCBPCLI_SetOption(handle, 5, nOption);
			client.KCBPCLI_SetOption(handle, 6, nOption);
			// 3000 rows of separator-laden text make the request longer than 8 x 4084 bytes, the
			// bound asserted just below.
			String[][] rows = new String[3000][];
			for (int i = 0; i < rows.length; i++)
				rows[i] = new String[] { "row" + i + "@,&=%", "value " + i * 7 };
			writeTable(handle, rows);
			assertTrue(client.KCBPCLI_GetCommLen(handle) > 8 * 4084);
			assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
			openSet(handle, 3);
			for (String[] row : rows) {
				assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
				assertEquals(row[0], client.KCBPCLI_RsGetCol(handle, 1));
				assertEquals(row[1], client.KCBPCLI_RsGetCol(handle, 2));
			}
			// After all 3000 rows, FetchRow returns 1, and RsGetRowNum still reports 3000.
			assertEquals(1, client.KCBPCLI_RsFetchRow(handle));
			assertEquals(rows.length, client.KCBPCLI_RsGetRowNum(handle));
			assertEquals(0, client.KCBPCLI_RsClose(handle));
		}

		// closing with rows left unread takes the rest of the reply
		KCBPHandle handle = standIn.connect();
		writeTable(handle, fill(2000));
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		openSet(handle, 3);
		// Only the first of 2000 rows is read before the cursor is closed.
		assertEquals(0, client.KCBPCLI_RsFetchRow(handle));
		// a reply still arriving holds no serial: there is nothing to cancel or close
		assertEquals(0, client.KCBPCLI_Cancel(handle, new tagCallCtrl()));
		assertEquals(0, client.KCBPCLI_SQLCloseCursor(handle));
		assertEquals(0, client.KCBPCLI_RsClose(handle));
		// A second RsClose on the already closed reply also returns 0.
		assertEquals(0, client.KCBPCLI_RsClose(handle));
		// The next call's reply must carry its own value next, showing that the unread rows of the
		// closed reply do not take its place.
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "next", "1");
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		assertEquals("1", client.KCBPCLI_GetValue(handle, "next"));
	}

	/**
	 * Builds n rows whose cells are "cell i" and "第i行", where the rows need only be distinct.
	 */
	static String[][] fill(int n) {
		String[][] rows = new String[n][];
		for (int i = 0; i < n; i++)
			rows[i] = new String[] { "cell " + i, "第" + i + "行" };
		return rows;
	}

	@Test
	void asynchronousCalls() {
		KCBPHandle handle = standIn.connect();
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "a", "异步");
		tagCallCtrl ctrl = new tagCallCtrl();
		ctrl.nExpiry = 10;
		assertEquals(0, client.KCBPCLI_ACallProgramAndCommit(handle, "test1", ctrl));
		// GetReply on the same ctrl returns 0 with the reply, then 1 once no reply is left.
		assertEquals(0, client.KCBPCLI_GetReply(handle, ctrl));
		assertEquals("异步", client.KCBPCLI_GetValue(handle, "a"));
		assertEquals(1, client.KCBPCLI_GetReply(handle, ctrl));

		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "b", "2");
		tagCallCtrl ctrl2 = new tagCallCtrl();
		ctrl2.nExpiry = 10;
		// ACallProgram without a commit leaves a serial in system parameter 3, which the Commit
		// below then ends.
		assertEquals(0, client.KCBPCLI_ACallProgram(handle, "test1", ctrl2));
		assertEquals(0, client.KCBPCLI_GetReply(handle, ctrl2));
		assertEquals("2", client.KCBPCLI_GetValue(handle, "b"));
		assertTrue(!client.KCBPCLI_GetSystemParam(handle, 3).isEmpty());
		assertEquals(0, client.KCBPCLI_Commit(handle));

		// the id "0" takes the reply by its first packet and the handle's group
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "c", "3");
		tagCallCtrl ctrl3 = new tagCallCtrl();
		ctrl3.nExpiry = 10;
		assertEquals(0, client.KCBPCLI_ACallProgramAndCommit(handle, "test1", ctrl3));
		// The ctrl's ids are overwritten with "0" only after the call has been sent.
		ctrl3.szMsgId = "0";
		ctrl3.szCorrId = "0";
		assertEquals(0, client.KCBPCLI_GetReply(handle, ctrl3));
		assertEquals("3", client.KCBPCLI_GetValue(handle, "c"));
	}

	@Test
	void transactions() {
		KCBPHandle handle = standIn.connect();
		client.KCBPCLI_BeginWrite(handle);
		// A call that commits leaves system parameter 3 empty, and a Commit with no serial still
		// returns 0.
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		assertEquals("", client.KCBPCLI_GetSystemParam(handle, 3));
		assertEquals(0, client.KCBPCLI_Commit(handle));

		// nEnd 0, 1 and 2 end the transaction with Commit, RollBack and SQLEndTran in turn; only
		// nEnd 2 reaches SQLEndTran, with 7 + 2 = 9.
		for (int nEnd = 0; nEnd < 3; nEnd++) {
			client.KCBPCLI_BeginWrite(handle);
			assertEquals(0, client.KCBPCLI_CallProgram(handle, "test1"));
			String serial = client.KCBPCLI_GetSystemParam(handle, 3);
			// The serial must be non-empty and unpadded, and a second CallProgram inside the same
			// transaction must keep it unchanged.
			assertTrue(!serial.isEmpty() && serial.equals(serial.trim()), "[" + serial + "]");
			client.KCBPCLI_BeginWrite(handle);
			assertEquals(0, client.KCBPCLI_CallProgram(handle, "test1"));
			assertEquals(serial, client.KCBPCLI_GetSystemParam(handle, 3));
			int nRet = nEnd == 0 ? client.KCBPCLI_Commit(handle)
					: nEnd == 1 ? client.KCBPCLI_RollBack(handle) : client.KCBPCLI_SQLEndTran(handle, 7 + nEnd);
			assertEquals(0, nRet);
			// Each of the three endings clears the serial.
			assertEquals("", client.KCBPCLI_GetSystemParam(handle, 3));
		}

		// a serial the server does not know is refused
		client.KCBPCLI_SetSystemParam(handle, 3, "NOSUCH");
		assertNotEquals(0, client.KCBPCLI_Commit(handle));
	}

	@Test
	void unknownProgram() {
		KCBPHandle handle = standIn.connect();
		client.KCBPCLI_BeginWrite(handle);
		// A program the server lacks fails the call, leaves a nonzero error code, and gives an
		// error message that names the program.
		assertNotEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "nosuch"));
		assertNotEquals(0, client.KCBPCLI_GetErrorCode(handle));
		assertTrue(client.KCBPCLI_GetErrorMsg(handle).contains("nosuch"));
	}

	@Test
	void callEx() {
		KCBPHandle handle = standIn.connect();
		Charset gbk = Charset.forName("GBK");
		// The input is raw request text in GBK, in the key=value& form the client builds; CallEx
		// puts the reply bytes in output[0], with len.x as their length.
		byte[] input = "_CA=2.3&raw=字节".getBytes(gbk);
		Object[] output = new Object[1];
		KCBPInt len = new KCBPInt();
		assertEquals(0, client.KCBPCLI_CallEx(handle, "test1", 0, input, input.length, output, len));
		String reply = new String((byte[]) output[0], 0, len.x, gbk);
		// The reply starts with _CA= and keeps raw=字节 as one of its pairs.
		assertTrue(reply.startsWith("_CA=") && reply.contains("&raw=字节&"), reply);

		// As in timeOut, with option 14 at 0 and a queue that nothing reads, the call goes
		// unanswered, so the 1-second client timeout makes CallEx fail.
		KCBPHandle unserved = standIn.handle("nobody");
		client.KCBPCLI_SetOption(unserved, 14, 0);
		client.KCBPCLI_ConnectServer(unserved, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD);
		client.KCBPCLI_SetCliTimeOut(unserved, 1);
		assertNotEquals(0, client.KCBPCLI_CallEx(unserved, "test1", 0, input, input.length, output, len));
	}

	@Test
	void sqlStyleCalls() {
		KCBPHandle handle = standIn.handle(StandIn.QUEUE);
		assertEquals(0, client.KCBPCLI_SQLConnect(handle, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_SetValue(handle, "k", "v");
		assertEquals(0, client.KCBPCLI_SQLExecute(handle, "test1"));
		// The reply is entered by a first SQLMoreResults, which lands on set 1, the status table,
		// with 3 columns.
		assertEquals(0, client.KCBPCLI_SQLMoreResults(handle));
		assertEquals(3, client.KCBPCLI_SQLNumResultCols(handle));
		assertEquals("status", client.KCBPCLI_SQLGetCursorName(handle));
		assertEquals("flag,code,msg", client.KCBPCLI_SQLGetColNames(handle));
		assertEquals("msg", client.KCBPCLI_SQLGetColName(handle, 3, 0));
		assertEquals(0, client.KCBPCLI_SQLFetch(handle));
		assertEquals(1, client.KCBPCLI_SQLFetch(handle));
		assertEquals(0, client.KCBPCLI_SQLMoreResults(handle));
		assertEquals("k", client.KCBPCLI_SQLGetColNames(handle));
		assertEquals(0, client.KCBPCLI_SQLFetch(handle));
		// RsGetCol reads from the row that SQLFetch moved to.
		assertEquals("v", client.KCBPCLI_RsGetCol(handle, 1));
		// No tables were written, so there is no set 3, and SQLMoreResults returns 1.
		assertEquals(1, client.KCBPCLI_SQLMoreResults(handle));
		assertEquals(0, client.KCBPCLI_SQLCloseCursor(handle));
		assertEquals(0, client.KCBPCLI_SQLDisconnect(handle));
	}

	@Test
	void timeOut() {
		KCBPHandle handle = standIn.handle("nobody");
		client.KCBPCLI_SetOption(handle, 14, 0);
		assertEquals(0, client.KCBPCLI_ConnectServer(handle, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
		client.KCBPCLI_SetCliTimeOut(handle, 1);
		client.KCBPCLI_BeginWrite(handle);
		long tStart = System.currentTimeMillis();
		assertNotEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		// Nothing answers on queue nobody, so the call fails at the 1-second client timeout; the
		// 900 ms lower bound shows it waited rather than failing at once.
		long nElapsed = System.currentTimeMillis() - tStart;
		assertTrue(nElapsed >= 900 && nElapsed < 5000, "elapsed " + nElapsed);
	}

	/** A connection that can't be built, or can't be built again, fails the calls after it. */
	@Test
	void callsAfterAFailedConnection() throws Exception {
		// An empty send queue name makes the connect fail, and a call on that handle then fails as
		// well.
		KCBPHandle noQueue = standIn.handle("");
		assertNotEquals(0, client.KCBPCLI_ConnectServer(noQueue, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
		client.KCBPCLI_BeginWrite(noQueue);
		assertNotEquals(0, client.KCBPCLI_CallProgramAndCommit(noQueue, "test1"));

		// a reconnect whose send queue can't be opened
		KCBPHandle reopened = standIn.connect();
		// After a good connect and DisConnect, the option is swapped for one with an empty send
		// queue, so the reconnect made by the next call cannot open its queue.
		assertEquals(0, client.KCBPCLI_DisConnect(reopened));
		client.KCBPCLI_SetConnectOption(reopened, standIn.option(""));
		assertTwoCallsFail(reopened);

		// a reconnect to a server that is down
		StandIn down = new StandIn();
		KCBPHandle handle = new KCBPHandle();
		client.KCBPCLI_Init(handle);
		client.KCBPCLI_SetConnectOption(handle, down.option(StandIn.QUEUE));
		assertEquals(0, client.KCBPCLI_ConnectServer(handle, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
		down.stop();
		assertTwoCallsFail(handle);
	}

	/** The first call fails on the reconnect, the second on the handles that one left. */
	static void assertTwoCallsFail(KCBPHandle handle) {
		for (int i = 0; i < 2; i++) {
			client.KCBPCLI_BeginWrite(handle);
			assertNotEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		}
	}

	/** Option 8 at 0: a separate receive connection; option 9 at 0: no confirm. */
	@Test
	void separateReceiveConnectionAndConfirmOff() {
		// Each option gets a fresh handle with only that option at 0, so the two are checked
		// separately; the call must still echo k and then disconnect with 0.
		for (int nOption = 8; nOption <= 9; nOption++) {
			KCBPHandle handle = standIn.handle(StandIn.QUEUE);
			client.KCBPCLI_SetOption(handle, nOption, 0);
			assertEquals(0, client.KCBPCLI_ConnectServer(handle, StandIn.SERVER, StandIn.USER, StandIn.PASSWORD));
			client.KCBPCLI_BeginWrite(handle);
			client.KCBPCLI_SetValue(handle, "k", "v");
			assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
			assertEquals("v", client.KCBPCLI_GetValue(handle, "k"));
			assertEquals(0, client.KCBPCLI_DisConnect(handle));
		}
	}

	/**
	 * The stand-in ends its first group of eight packets (8 x 3958 bytes) right after the header of
	 * set 1, so the set's only row comes in the next group. Group 1 holds "_CA=2.3&_ERRNO=0&_ERRMSG="
	 * (25), "&big=" and the value, "&_RC=2&_CC=1&_TL=3:1;1:1;" (25) and
	 * "&_RS_1=status;3;flag,code,msg;1" (31); "&_1=0,0,success" (15) no longer fits.
	 */
	@Test
	void setHeaderInAnEarlierGroupThanItsRows() {
		KCBPHandle handle = standIn.connect();
		client.KCBPCLI_BeginWrite(handle);
		// 8 x 3958 = 31664, and taking away 25, 5, 25 and 31 leaves 31578; taking away 8 more
		// gives a 31570-character value, so group 1 ends 8 bytes short, too little for the 15-byte
		// row.
		client.KCBPCLI_SetValue(handle, "big", "x".repeat(8 * 3958 - 25 - 5 - 25 - 31 - 8));
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		// SQLMoreResults opens set 1 from its header in group 1, and SQLFetch must then take the
		// row from the next group.
		assertEquals(0, client.KCBPCLI_SQLMoreResults(handle));
		assertEquals(0, client.KCBPCLI_SQLFetch(handle));
		assertEquals("success", client.KCBPCLI_RsGetCol(handle, 3));
		assertEquals(1, client.KCBPCLI_SQLFetch(handle));
	}
}
