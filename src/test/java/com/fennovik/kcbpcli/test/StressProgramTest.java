/*
 * Runs the client code end to end against a StandIn, which is started once on port 46161 before
 * all the tests and stopped after them. The first test runs a StressMission between two latches.
 * It then makes one pooled call of "test1" and checks the single echoed record. The second test
 * builds a result set through the KCBPCLI record-set calls and checks what KcxpResult.buildResult
 * reads back in mode 2. The third test checks which port each of two connections ends on, and that
 * an unknown server name fails. The tests share standIn.client, and each one takes its own handle
 * and calls KCBPCLI_Init on it before connecting.
 */
package com.fennovik.kcbpcli.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fennovik.kcbpcli.KCBPClient;
import com.fennovik.kcbpcli.KCBPHandle;
import com.fennovik.kcbpcli.StandIn;
import com.fennovik.kcbpcli.tagKCBPConnectOption;

/**
 * StressTest's path against the stand-in, with the server definitions of the test settings file
 * (src/test/resources/kcbpcli.properties: KCBP1 on a closed port, then at the stand-in on 46161).
 */
class StressProgramTest {
	static StandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn(46161);
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	@Test
	void missionAndPoolCallTest1() throws Exception {
		CountDownLatch startGate = new CountDownLatch(1);
		CountDownLatch endGate = new CountDownLatch(1);
		StressMission mission = new StressMission(startGate, endGate);
		mission.setCall_times(2);
		new Thread(mission).start();
		startGate.countDown();
		// await gives false if endGate has not reached zero within 30 seconds, which fails the
		// test; it does not stop the mission's thread.
		assertTrue(endGate.await(30, TimeUnit.SECONDS));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("funcid", "test1");
		params.put("g_sysid", 8);
		params.put("g_stationaddr", "动态获取");
		KcxpDriver driver = new KcxpPool().getKcxpDriver();
		KcxpResult result = driver.syncCall("test1", params, 0);
		// The driver is released before the assertions, so it is given back even when one of them
		// fails.
		driver.releaseDriver();
		assertEquals(0, result.getReturnCode());
		assertEquals(1, result.size());
		Map<?, ?> record = (Map<?, ?>) result.getRecordArray().get(0);
		assertEquals("test1", record.get("FUNCID"));
		// The Integer 8 put under g_sysid comes back as the text "8", under the upper-cased key.
		assertEquals("8", record.get("G_SYSID"));
		assertEquals("动态获取", record.get("G_STATIONADDR"));
	}

	@Test
	void pagingModeTwoDropsTheCountRow() {
		KCBPClient client = standIn.client;
		KCBPHandle handle = new KCBPHandle();
		client.KCBPCLI_Init(handle);
		assertEquals(0, client.KCBPCLI_ConnectServer(handle, "KCBP1", StandIn.USER, StandIn.PASSWORD));
		// Three rows are saved and the last one carries the count: size() is 57, taken from that
		// row, while the record array keeps only the two data rows.
		KcxpResult result = page(client, handle, new String[][] { { "1", "a" }, { "2", "b" }, { "57", "" } });
		assertEquals(0, result.getReturnCode());
		assertEquals(57, result.size());
		assertEquals(2, result.getRecordArray().size());
		// an empty page holds the count row alone
		result = page(client, handle, new String[][] { { "0", "" } });
		assertEquals(0, result.size());
		assertEquals(0, result.getRecordArray().size());
		client.KCBPCLI_DisConnect(handle);
	}

	/**
	 * Writes a two-column table named "page" with columns "id,name", filling each row cell by cell
	 * from column 1. It calls "test1" with commit and hands the reply to buildResult in mode 2.
	 */
	static KcxpResult page(KCBPClient client, KCBPHandle handle, String[][] rows) {
		client.KCBPCLI_BeginWrite(handle);
		client.KCBPCLI_RsCreate(handle, "page", 2, "id,name");
		for (String[] row : rows) {
			client.KCBPCLI_RsAddRow(handle);
			client.KCBPCLI_RsSetCol(handle, 1, row[0]);
			client.KCBPCLI_RsSetCol(handle, 2, row[1]);
			client.KCBPCLI_RsSaveRow(handle);
		}
		assertEquals(0, client.KCBPCLI_CallProgramAndCommit(handle, "test1"));
		return KcxpResult.buildResult(client, handle, "test1", "list", 2);
	}

	@Test
	void connectFallsBackToTheNextDefinition() {
		KCBPClient client = standIn.client;
		KCBPHandle handle = new KCBPHandle();
		client.KCBPCLI_Init(handle);
		// the first connect takes the definition after the current one, the second goes on to
		// the closed port and then back to the stand-in
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			// The lambda runs on another thread and fails once 20 seconds pass, so a connect that
			// stalls on the closed port fails the test instead of blocking it.
			for (int i = 0; i < 2; i++) {
				assertEquals(0, client.KCBPCLI_ConnectServer(handle, "KCBP1", StandIn.USER, StandIn.PASSWORD));
				tagKCBPConnectOption option = new tagKCBPConnectOption();
				client.KCBPCLI_GetConnectOption(handle, option);
				// Both rounds must end on port 46161, whichever definition each one starts from.
				assertEquals(46161, option.nPort);
				assertEquals(0, client.KCBPCLI_DisConnect(handle));
			}
			// A name with no definition gives -1.
			assertEquals(-1, client.KCBPCLI_ConnectServer(handle, "NOSUCH", StandIn.USER, StandIn.PASSWORD));
		});
	}
}
