/*
 * Checks the client calls that work on an initialised handle without any network: version, request
 * values and tables, options, connect options and system parameters. JUnit creates a new test
 * instance for each test, so each test gets a fresh client and handle, and init runs KCBPCLI_Init
 * on them first.
 */
package com.fennovik.kcbpcli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The calls that need no server, through KCBPClient on a handle from KCBPCLI_Init.
 */
class KCBPClientLocalTest {
	KCBPClient client = new KCBPClient();
	KCBPHandle handle = new KCBPHandle();

	@BeforeEach
	void init() {
		assertEquals(0, client.KCBPCLI_Init(handle));
	}

	@Test
	void version() {
		assertEquals(1, client.KCBPCLI_GetVersion(handle));
	}

	@Test
	void buildingARequest() {
		assertEquals(0, client.KCBPCLI_BeginWrite(handle));
		// This is the length of the request with nothing written yet; setting a value must make it
		// grow.
		int nEmpty = client.KCBPCLI_GetCommLen(handle);
		assertEquals(0, client.KCBPCLI_SetValue(handle, "name", "张三&=@%"));
		assertEquals("张三&=@%", client.KCBPCLI_GetValue(handle, "name"));
		assertTrue(client.KCBPCLI_GetCommLen(handle) > nEmpty);

		// Five thousand values, followed by one 20000-character value, must all be accepted with 0
		// and read back unchanged.
		for (int i = 0; i < 5000; i++)
			assertEquals(0, client.KCBPCLI_SetValue(handle, "k" + i, "值" + i));
		assertEquals("值4999", client.KCBPCLI_GetValue(handle, "k4999"));
		assertEquals(0, client.KCBPCLI_SetValue(handle, "long", "长".repeat(20000)));
		assertEquals("长".repeat(20000), client.KCBPCLI_GetValue(handle, "long"));
	}

	@Test
	void emptyValueRefusedUnderOption10() {
		client.KCBPCLI_BeginWrite(handle);
		assertEquals(0, client.KCBPCLI_SetValue(handle, "a", ""));
		// Option 10 is set back to 1 in finally, so it ends at 1 whether or not an assertion
		// fails.
		try {
			assertEquals(0, client.KCBPCLI_SetOption(handle, 10, 0));
			KCBPInt value = new KCBPInt();
			client.KCBPCLI_GetOption(handle, 10, value);
			assertEquals(0, value.x);
			// With option 10 at 0, an empty value now returns 2, while the empty value set for "a"
			// before the change returned 0.
			assertEquals(2, client.KCBPCLI_SetValue(handle, "b", ""));
		} finally {
			client.KCBPCLI_SetOption(handle, 10, 1);
		}
	}

	@Test
	void requestTables() {
		client.KCBPCLI_BeginWrite(handle);
		assertEquals(0, client.KCBPCLI_RsCreate(handle, "t1", 2, "c1,c2"));
		assertEquals(0, client.KCBPCLI_RsAddRow(handle));
		assertEquals(0, client.KCBPCLI_RsSetCol(handle, 1, "a,b"));
		assertEquals(0, client.KCBPCLI_RsSetColByName(handle, "c2", "中文"));
		// Columns run from 1 to the table's column count, which is 2 here, so both 3 and 0 are
		// refused with 2.
		assertEquals(2, client.KCBPCLI_RsSetCol(handle, 3, "x"));
		assertEquals(2, client.KCBPCLI_RsSetCol(handle, 0, "x"));
		assertEquals(0, client.KCBPCLI_RsSaveRow(handle));
		assertEquals(0, client.KCBPCLI_RsNewTable(handle, "t2", 1, "d"));
		// RsNewTable makes t2 the current table, so column 1 is now d rather than c1.
		assertEquals("d", client.KCBPCLI_SQLGetColName(handle, 1, 0));

		// Tables are stored as ordinary values. _RS_n holds name;column count;column names
		// followed by a trailing number (1 for t1, 2 for t2), and _1 holds the saved row with its
		// cells joined by commas; the comma inside "a,b" is not escaped.
		assertEquals("t1;2;c1,c2;1", client.KCBPCLI_GetValue(handle, "_RS_1"));
		assertEquals("a,b,中文", client.KCBPCLI_GetValue(handle, "_1"));
		assertEquals("1", client.KCBPCLI_GetValue(handle, "_EORS_1"));
		assertEquals("t2;1;d;2", client.KCBPCLI_GetValue(handle, "_RS_2"));
	}

	@Test
	void sqlGetColNameIsOneBased() {
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_RsCreate(handle, "t", 3, "a,b,c");
		assertEquals("a", client.KCBPCLI_SQLGetColName(handle, 1, 0));
		assertEquals("c", client.KCBPCLI_SQLGetColName(handle, 3, 0));
		// Index 0 and index 4, one past the three columns, both return null rather than a code.
		assertEquals(null, client.KCBPCLI_SQLGetColName(handle, 0, 0));
		assertEquals(null, client.KCBPCLI_SQLGetColName(handle, 4, 0));
	}

	@Test
	void connectAndOptionRoundTrips() {
		tagKCBPConnectOption option = new tagKCBPConnectOption();
		option.szServerName = "S1";
		option.szAddress = "127.0.0.1";
		option.nPort = 1234;
		option.szSendQName = "q1";
		option.szReceiveQName = "q2";
		assertEquals(0, client.KCBPCLI_SetConnectOption(handle, option));
		tagKCBPConnectOption read = new tagKCBPConnectOption();
		client.KCBPCLI_GetConnectOption(handle, read);
		assertEquals("S1", read.szServerName);
		assertEquals(1234, read.nPort);
		assertEquals("q2", read.szReceiveQName);

		// Option 5 reads back as set. Option 21 takes a string, and GetOption copies it into a
		// byte array, so trim removes the zero bytes left in the unused tail.
		assertEquals(0, client.KCBPCLI_SetOption(handle, 5, 1));
		KCBPInt parity = new KCBPInt();
		client.KCBPCLI_GetOption(handle, 5, parity);
		assertEquals(1, parity.x);

		assertEquals(0, client.KCBPCLI_SetOption(handle, 21, "/var/log/kcbp"));
		byte[] dir = new byte[64];
		client.KCBPCLI_GetOption(handle, 21, dir);
		assertEquals("/var/log/kcbp", new String(dir).trim());
	}

	@Test
	void systemParams() {
		// The shorter value must replace the longer one completely: reading back "xy", not
		// "xydef", shows that nothing of "abcdef" is left behind.
		client.KCBPCLI_SetSystemParam(handle, 7, "abcdef");
		client.KCBPCLI_SetSystemParam(handle, 7, "xy");
		assertEquals("xy", client.KCBPCLI_GetSystemParam(handle, 7));
		// These two calls go to the base object to see its return code: parameter 7 refuses 33
		// characters with 1 and accepts 32 with 0.
		assertEquals(1, base().SetSystemParam(7, "x".repeat(33)));
		assertEquals(0, base().SetSystemParam(7, "x".repeat(32)));

		// Parameter 2 is read back as text and trimmed before it is parsed.
		client.KCBPCLI_SetSystemParam(handle, 2, "42");
		assertEquals(42, Integer.parseInt(client.KCBPCLI_GetSystemParam(handle, 2).trim()));
		client.KCBPCLI_SetSystemParam(handle, 3, "SER");
		assertEquals("SER", client.KCBPCLI_GetSystemParam(handle, 3));
		// An unknown parameter number is refused with 2.
		assertEquals(2, base().SetSystemParam(99, "1"));
	}

	/**
	 * Returns the CKCBPCliBase that KCBPCLI_Init stored on the handle, so tests can call the base
	 * directly.
	 */
	private com.fennovik.kcbpcli.implemention.CKCBPCliBase base() {
		return ((com.fennovik.kcbpcli.implemention.CKCBPCli) handle.getX()).m_pKCBPCliBase;
	}
}
